/*
 * Creates two default, finalized forms for a company, one per message-key prefix, building each
 * from I18n text as upgrade step 63. For each prefix it reads the form's name, settings JSON,
 * highest field index, template name and workflow name. It takes the English name and description
 * from the settings and looks up the workflow and the template by name. It then builds one FieldVo
 * for each indexed field key whose type text is not blank. The form and its fields go to
 * FormService.create in a single call. Validation errors are only logged at debug level, and the
 * next prefix is still processed.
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

  /**
   * Version 63 is what getUpgradeVersion reports.
   */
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
    return uv;
  }

  @Override
  public void upgrade(Long companyId, UpgradeVersion mv) {

    // Looked up from the bean container on each run instead of being injected.
    final I18n i18n = BeanCreator.getBean(I18n.class);
    ArrayList<String> templatePrefix = new ArrayList<>();
    templatePrefix.add("com.lantetia.apps.forms.employee.onboarding.");
    templatePrefix.add("com.lantetia.apps.forms.project.feedback.template.");

    templatePrefix.forEach(prefix -> {
      // Stays null when the max.field.id text is blank, and NumberUtils.toInt turns unparseable
      // text into 0. The field loop below unboxes this value, so the key must be present for each
      // prefix.
      Integer fieldCount = null;
      Long status = FormStatusEnum.FORM_DRAFT.getStatus();
      String formName = i18n.getText(prefix + "name");
      String settings = i18n.getText(prefix + "settings");
      String fieldCountStr = i18n.getText(prefix + "max.field.id");
      String templateName = i18n.getText(prefix + "form.template.name");
      String workflowName = i18n.getText(prefix + "workflow.name");
      if (!StringUtils.isBlank(fieldCountStr)) {
        fieldCount = NumberUtils.toInt(fieldCountStr);
      }
      JsonObject settingsJson = null;
      JsonObject settingsData = null;
      JsonParser jsonParser = new JsonParser();
      String description = "";
      // The en block of the settings supplies the description and then the name. If parsing fails
      // or a key is missing, whatever was set before the failure is kept; for example, a missing
      // name leaves the i18n name together with the parsed description.
      try {
        settingsJson = (JsonObject) jsonParser.parse(settings);
        settingsData = settingsJson.getAsJsonObject("en");
        description = settingsData.get("description").getAsString();
        formName = settingsData.get("name").getAsString();
      } catch (Exception e) {
        logger.error("Json Exception in FormAction.doSaveForm() ", e);
      }
      String createdBy = "System";
      String modifiedBy = "System";
      // Every form created here is saved with the finalized status and with System as both creator
      // and modifier.
      status = FormStatusEnum.FORM_FINALIZED.getStatus();
      Workflow workflow = workflowService.findByName(companyId, workflowName);
      FormTemplate formTemplate = formTemplateService.getTemplateByName(companyId, templateName);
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
      Set<Field> fields = new HashSet<>();
      // Field indexes run from 2 through fieldCount inclusive. With a max.field.id of 5, the keys
      // fields[2] to fields[5] are read, and a fieldCount of 0 or 1 yields no fields.
      for (int i = 2; i <= fieldCount; i++) {
        if (!StringUtils.isBlank(i18n.getText(prefix + "fields[" + i + "].type"))) {
          Long sequence = null;
          String sequenceStr = i18n.getText(prefix + "fields[" + i + "].sequence");
          // NumberUtils turns a blank or non-numeric sequence, section or group text into 0.
          sequence = NumberUtils.toLong(sequenceStr);

          Integer section = NumberUtils.toInt(i18n.getText(prefix + "fields[" + i + "].section"));
          Integer group = NumberUtils.toInt(i18n.getText(prefix + "fields[" + i + "].group"));
          String fieldSettings = i18n.getText(prefix + "fields[" + i + "].settings");
          // The group number is written into the en block of the field settings as groupId;
          // settings without an en block are re-serialized unchanged.
          try {
            JsonObject json = (JsonObject) jsonParser.parse(fieldSettings);
            if (json.has("en")) {
              json.getAsJsonObject("en").addProperty("groupId", group);
            }
            fieldSettings = json.toString();
          } catch (Exception e) {
            // Keep the raw settings when they are not valid JSON
          }

          FieldVo fieldVo = new FieldVo();
          fieldVo.setId(0L);
          fieldVo.setCompanyId(companyId);
          fieldVo.setName(i18n.getText(prefix + "fields[" + i + "].name"));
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

      ServiceResponse<Form> saveResponse = formService.create(companyId, formVo);
      // A failed create is neither retried nor rethrown.
      if (saveResponse.hasAnyErrors()) {
        logger.debug("Upgrade VERSION_63 failed for {}", formVo.getName() + " errors :" + CustomObjectMapper.getJson(saveResponse.getValidationResult()).toString());
      } else {
        logger.debug("Upgrade VERSION_63 executed for {}", formVo.getName());
      }
    });

  }
}
