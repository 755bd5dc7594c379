/*
 * Manages form templates for a company. Creating, updating and looking up templates by name go
 * straight to the DAO inside a transaction. Listing the default templates adds a permission gate
 * and enriches each result. For the listing, one page of default templates is read and each is
 * converted to a value object. Any workflow ids stored in a template's JSON settings text are
 * resolved through the workflow service into workflow value objects attached to that template.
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
public class FormTemplateServiceImpl implements FormTemplateService {
    private final FormTemplateDao<FormTemplate> dao;
    private final WorkflowService workflowService;

    @Inject
    public FormTemplateServiceImpl(FormTemplateDao<FormTemplate> dao, WorkflowService workflowService) {
        this.dao = dao;
        this.workflowService = workflowService;
    }

    @Override
    @Transactional
    public FormTemplate createTemplate(Long companyId, FormTemplateVo formTemplateVo) {
        return dao.create(companyId, formTemplateVo);
    }

    @Override
    public List<FormTemplateVo> findAllDefault(Long companyId, User loggedIn, PageRequest req) {
        // Without view permission the caller gets an empty list rather than an error, so an empty
        // result can mean either no templates or no access.
        if (!FormPermission.hasViewTemlatePermission(loggedIn)) {
            return new ArrayList<FormTemplateVo>();
        }
        // Only the requested page is converted; its total count and paging details are not carried
        // into the returned list.
        Page<FormTemplate> list = dao.findDefault(companyId, req);
        List<FormTemplateVo> result = new ArrayList<FormTemplateVo>();
        if (list.hasContent()) {
            for (FormTemplate formTemplate : list) {
                FormTemplateVo formTemplateVo = FormTemplateVo.populate(formTemplate);
                // JSON Parser
                if (formTemplate.getSettingText() != null) {
                    JsonParser parser = new JsonParser();
                    // The settings text must be a JSON object, because a top-level array or
                    // primitive fails this cast with a ClassCastException.
                    JsonObject json = (JsonObject) parser.parse(formTemplate.getSettingText());
                    // Map Workflow
                    JsonElement ele1 = json.get("workflowIds");
                    List<WorkflowVo> supportedWorkflows = new ArrayList<>();
                    if (ele1 != null && !ele1.isJsonNull() && ele1.isJsonArray()) {
                        for (JsonElement e : ele1.getAsJsonArray()) {
                            if (!e.isJsonNull()) {
                                // Each non-null id is looked up with company id 0 rather than the
                                // method's companyId, and ids with no workflow are dropped; for
                                // example, workflowIds [5, null, 9] with no workflow 9 yields one
                                // entry, for 5.
                                Workflow workflow = workflowService.findById(0L, e.getAsLong());
                                if (workflow != null) {
                                    WorkflowVo workflowVo = WorkflowVo.populate(workflow);
                                    supportedWorkflows.add(workflowVo);
                                }
                            }
                        }
                    }
                    // This is set only when settings text exists; a template without settings text
                    // keeps whatever populate assigned.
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
        Optional<FormTemplate> optFormTemplate = dao.findByName(companyId, templateName);
        // Returns null rather than an empty Optional when no template has that name.
        return optFormTemplate.orElse(null);
    }

    @Override
    @Transactional
    public FormTemplate updateTemplate(Long companyId, FormTemplateVo formTemplateVo) {
        return dao.update(companyId, formTemplateVo);
    }
}
