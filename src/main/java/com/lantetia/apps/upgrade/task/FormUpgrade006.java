/*
 * Creates two default, finalized forms per company, as upgrade step version 63, from definitions
 * held in i18n message texts. For each of two key prefixes it reads the form name, settings JSON,
 * highest field index, template name and workflow name. It looks up the workflow and form template
 * by name and builds a FormVo from them. Field entries are read from the same texts by index,
 * turned into FieldVo objects and attached. The form is then passed to formService.create, and the
 * validation result is only logged.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.enums.FormStatusEnum;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.service.FormTemplateService;
import com.lantetia.apps.service.WorkflowService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.FieldVo;
import com.lantetia.apps.vo.FormVo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormUpgrade006 extends UpgradeTask {
	private UpgradeVersion uv = UpgradeVersion.valueOf(63);
	private static final Logger logger = LoggerFactory.getLogger(FormUpgrade006.class);
	private final UserService userService;
	private final JiraService jiraService;
	private final WorkflowService workflowService;
	private final FormTemplateService formTemplateService;
	private final FormService formService;

	@Inject
	public FormUpgrade006(UserService userService, JiraService jiraService, WorkflowService workflowService,
			FormTemplateService formTemplateService, FormService formService) {
		this.userService = userService;
		this.jiraService = jiraService;
		this.workflowService = workflowService;
		this.formTemplateService = formTemplateService;
		this.formService = formService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {

		// I18n is fetched from the bean container at call time instead of being injected; every
		// text below is read through it.
		I18n i18n = BeanCreator.getBean(I18n.class);

		// Each prefix names one form definition; keys are built by appending suffixes such as
		// name, settings or fields[i].type.
		ArrayList<String> templatePrefix = new ArrayList<String>();
		templatePrefix.add("com.lantetia.apps.forms.employee.onboarding.");
		templatePrefix.add("com.lantetia.apps.forms.project.feedback.template.");

		templatePrefix.forEach(prefix -> {
			Integer fieldCount = null;
			Long status = FormStatusEnum.FORM_DRAFT.getStatus();
			String formName = i18n.getText(prefix + "name");
			String settings = i18n.getText(prefix + "settings");
			String fieldCountStr = i18n.getText(prefix + "max.field.id");
			String templateName = i18n.getText(prefix + "form.template.name");
			String workflowName = i18n.getText(prefix + "workflow.name");


			// NumberUtils.toInt yields 0 for text that is not a number, and with fieldCount at 0
			// the field loop below runs no times.
			if (!StringUtils.isBlank(fieldCountStr)) {
				fieldCount = NumberUtils.toInt(fieldCountStr);
			}

			JsonObject settingsJson = null, settingsData = null;
			JsonParser jsonParser = new JsonParser();
			String description ="";
			// The settings text must be a JSON object with an en member holding description and
			// name; when it parses, that name replaces the i18n name. Any failure is logged and
			// the values read so far are kept, so the form may end up with the i18n name and an
			// empty description.
			try {
				settingsJson = (JsonObject) jsonParser.parse(settings);
				settingsData = settingsJson.getAsJsonObject("en");
				description = settingsData.get("description").getAsString();
				formName = settingsData.get("name").getAsString();
			} catch (Exception e) {
				logger.error("Json Exception in FormAction.doSaveForm() ", e);
			}

			String createdBy ="System";
			String modifiedBy="System";
			status = FormStatusEnum.FORM_FINALIZED.getStatus();

			// The workflow and the template are looked up by name within the company, and the
			// results are put on the form exactly as returned.
			Workflow workflow= workflowService.findByName(companyId, workflowName);
			FormTemplate formTemplate =formTemplateService.getTemplateByName(companyId, templateName);
			FormVo formVo = new FormVo();
			formVo.setCompanyId(companyId);
			formVo.setIsDefault(true);
			formVo.setName(formName);
			formVo.setDescription(description);
			formVo.setStatus(status);
			formVo.setSettings(settings);
			formVo.setDeleted(false);
			formVo.setWorkflow(workflow);
			formVo.setFormTemplate(formTemplate);
			formVo.setCreatedBy(createdBy);
			formVo.setModifiedBy(modifiedBy);
			formVo.setId(0L);

			Set<Field> fields= new HashSet<>();
			// Field indexes run from 2 up to and including fieldCount, and an index whose type
			// text is blank is skipped, so the numbering may have gaps. For example, a
			// max.field.id of 5 reads indexes 2, 3, 4 and 5.
			for (int i = 2; i <= fieldCount; i++) {

				if (!StringUtils.isBlank(i18n.getText(prefix + "fields[" + i + "].type"))) {
					Long sequence = null;
					String sequenceStr = i18n.getText(prefix + "fields[" + i + "].sequence");
					// A missing or non-numeric sequence, section or group text becomes 0 through
					// NumberUtils.
					sequence = NumberUtils.toLong(sequenceStr);
					Integer section = NumberUtils.toInt(i18n.getText(prefix + "fields[" + i + "].section") );
					Integer group = NumberUtils.toInt(i18n.getText(prefix + "fields[" + i + "].group") );

					String fieldSettings = i18n.getText(prefix + "fields[" + i + "].settings");
					// The group number is stored as groupId inside the en object of the field
					// settings, not on the field itself. Settings without en are re-serialized
					// unchanged, and text that is not a JSON object is kept as read.
					try {
						JsonObject json = (JsonObject) jsonParser.parse(fieldSettings);
						if(json.has("en"))
							json.getAsJsonObject("en").addProperty("groupId", group);
						fieldSettings = json.toString();
					}catch (Exception e) {
						// settings that are not a JSON object are kept unchanged
					}
					FieldVo fieldVo= new FieldVo();
					fieldVo.setId(0l);
					fieldVo.setCompanyId(companyId);
					fieldVo.setName(i18n.getText(prefix + "fields[" + i + "].name") );
					fieldVo.setSettings(fieldSettings);
					fieldVo.setSequence(sequence);
					fieldVo.setType(i18n.getText(prefix + "fields[" + i + "].type"));
					fieldVo.setSection(section);
					fieldVo.setCreatedBy(createdBy);
					fieldVo.setModifiedBy(modifiedBy);

					fields.add(fieldVo);
				}
			}
			formVo.setFields(fields);

			// A failed save is only logged at debug level, and the loop still goes on to the next
			// prefix.
			ServiceResponse<Form> saveResponse = formService.create(companyId, formVo);
			if (saveResponse.hasAnyErrors()) {
				logger.debug("Upgrade VERSION_63 failed for {}", formVo.getName() + " errors :" + CustomObjectMapper
						.getJson(saveResponse.getValidationResult()).toString());
			} else {
				logger.debug("Upgrade VERSION_63 executed for {}", formVo.getName());
			}
		});
	}
}
