/*
 * Service for form templates. Create, update and lookup by name delegate to the DAO.
 * findAllDefault turns one page of default templates into value objects and resolves the workflow
 * ids stored in each template's JSON setting text into WorkflowVo entries. A user without template
 * view permission gets an empty list, and no DAO call is made.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.persistence.dao.form.FormTemplateDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.service.FormTemplateService;
import com.lantetia.apps.service.WorkflowService;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.vo.FormTemplateVo;
import com.lantetia.apps.vo.WorkflowVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FormTemplateServiceImpl implements FormTemplateService{

	private final FormTemplateDao<FormTemplate> dao;
	private final WorkflowService workflowService;
	
	@Inject
	public FormTemplateServiceImpl (FormTemplateDao<FormTemplate>dao,WorkflowService workflowService){
		this.dao =dao;
		this.workflowService = workflowService;
	}
	
	@Override
	@Transactional
	public FormTemplate createTemplate(Long companyId, FormTemplateVo formTemplateVo) {
		
		return dao.create(companyId, formTemplateVo);
	}
	
	@Override
	public List<FormTemplateVo> findAllDefault(Long companyId,User loggedIn, PageRequest req) {
		if (!FormPermission.hasViewTemlatePermission(loggedIn))
			return new ArrayList<>();
		Page<FormTemplate> list= dao.findDefault(companyId, req);
		List<FormTemplateVo> result = new ArrayList<>();
		if(list.hasContent()) {
			for(FormTemplate formTemplate : list) {
				FormTemplateVo formTemplateVo = FormTemplateVo.populate(formTemplate);
				// A template without setting text gets no supportedWorkflows set at all, while
				// every other template gets a list, which may be empty.
				if(formTemplate.getSettingText() != null) {
					JsonParser parser = new JsonParser();
					// The setting text must parse to a JSON object, because the parse result is
					// cast to JsonObject.
					JsonObject json = (JsonObject) parser.parse(formTemplate.getSettingText());
					JsonElement ele1 = json.get("workflowIds");
					List<WorkflowVo> supportedWorkflows = new ArrayList<>();
					// A missing, null or non-array workflowIds value yields an empty list. For
					// example, {"workflowIds":[3,null,7]} skips the null and looks up 3 and 7,
					// keeping only those that are found.
					if(ele1 != null && !ele1.isJsonNull()) {
						if(ele1.isJsonArray()) {
							JsonArray array = ele1.getAsJsonArray();
							for(JsonElement e : array) {
								if(!e.isJsonNull()) {
									Long workflowId = e.getAsLong();
									// The lookup passes 0L as the company id, not this method's
									// companyId. An id with no workflow is dropped, because
									// findById returns null in that case.
									Workflow workflow = workflowService.findById(0L, workflowId);
									if(workflow != null) {
										WorkflowVo workflowVo = WorkflowVo.populate(workflow);
										supportedWorkflows.add(workflowVo);
									}
								}
							}
						}
					}
					formTemplateVo.setSupportedWorkflows(supportedWorkflows);
				}
				result.add(formTemplateVo);
			}
		}
		return result;
	}
	
	@Override
	@Transactional
	public FormTemplate getTemplateByName(Long companyId, String templateName) {
		Optional<FormTemplate> optFormTemplate =dao.findByName(companyId, templateName);
		// An absent template comes back as null rather than as an empty Optional.
		return optFormTemplate.orElse(null);
	}
	
	@Override
	@Transactional
	public FormTemplate updateTemplate(Long companyId, FormTemplateVo formTemplateVo) {
		return dao.update(companyId, formTemplateVo);
	}
}
