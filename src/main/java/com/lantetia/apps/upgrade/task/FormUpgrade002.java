/*
 * Registers a form-review workflow under the PERFORM_REVI_ONE_ON_ONE key when no workflow with
 * that key exists, building it from an OSWorkflow XML descriptor embedded as a string, and then
 * rewrites the settings of one company's REVIEW_SELF_AND_MANAGER form template so they list the
 * PERFORMANCE_REVIEW_SELF_FIRST workflow and the new one. upgrade drives the whole path. It makes
 * two lookups through WorkflowService and one create call. It then gathers section and workflow
 * ids, which createFormTemplateSettingsJson serialises with formatArray into the setting text
 * saved through FormTemplateService. The presence of the PERFORM_REVI_ONE_ON_ONE workflow is the
 * only state checked, so a run that finds it changes nothing and only logs. The descriptor moves a
 * distributed form from an optional objectives-import stage through reviewee and reviewer drafts,
 * submissions and sign-offs to a completed step, and getUpgradeVersion reports the fixed version
 * 23.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.FormTemplateType;
import com.lantetia.apps.enums.WorkFlowEnum;
import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.service.FormTemplateService;
import com.lantetia.apps.service.WorkflowService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.vo.FormTemplateVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring picks the class up as a bean through component scanning and builds it with the
 * constructor below. As an UpgradeTask subclass it supplies its version through getUpgradeVersion
 * and its work through upgrade. No field is reassigned after construction, so repeated upgrade
 * calls on one instance all see the same services, version and logger.
 */
@Component
public class FormUpgrade002 extends UpgradeTask {

    /**
     * Fixed version 23, created once per instance and never reassigned in this class.
     * getUpgradeVersion hands back this same object on every call, and the closing log line in
     * upgrade names the same number.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(23);

    /**
     * Serves both lookups by workflow key and the creation of the missing workflow. All three of
     * those calls pass null as their first argument rather than companyId, unlike the two template
     * calls, which take the company id.
     */
    private final WorkflowService workflowService;

    /**
     * Reads the company's REVIEW_SELF_AND_MANAGER template and saves it back with the new settings
     * text. Both calls are scoped by companyId.
     */
    private final FormTemplateService formTemplateService;

    /**
     * Written to only once, by the completion line at the end of upgrade.
     */
    private Logger logger = LoggerFactory.getLogger(FormUpgrade002.class);

    /**
     * Constructor injection: both services are required and are stored in final fields, so the
     * task cannot be built without them and never swaps them afterwards.
     */
    @Inject
    public FormUpgrade002(WorkflowService workflowService, FormTemplateService formTemplateService) {
        this.workflowService = workflowService;
        this.formTemplateService = formTemplateService;
    }

    /**
     * Returns the uv instance unchanged; nothing in this class varies it by company or by the
     * version passed into upgrade.
     */
    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    /**
     * Runs the upgrade for one company. Only the template read and write receive companyId; the
     * workflow lookups and creation do not. When PERFORM_REVI_ONE_ON_ONE already exists, or
     * creation returns null or a non-positive id, no template is touched. Otherwise the template
     * is loaded, converted to a FormTemplateVo, given freshly built settings JSON and saved. No
     * exception is caught here, so a failing service call propagates to the caller and the final
     * log line is then not reached.
     */
    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // OSWorkflow 2.8 descriptor. Actions 2 to 5 save or submit the reviewee (ABOUT_ONLY) and
        // reviewer (REVIEWER_ONLY) answers, and each also requires IS_NOT_IN_IMPORT_OBJECTIVES.
        // Results are tried in order: the first whose conditions pass wins, else the
        // unconditional-result applies. Example: the reviewee submits with action 3, which
        // validates sections 1,2, while the reviewer has not, so the form goes to step 3. The
        // reviewer then runs action 5, HAS_ABOUT_SUBMITTED passes, and the form reaches step 5
        // Shared. Sign-offs 6 and 7 lead to step 6 or 7, and the second sign-off reaches step 8.
        String workflowDescriptor = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE workflow PUBLIC \"-//OpenSymphony Group//DTD OSWorkflow 2.8//EN\" \"http://www.opensymphony.com/osworkflow/workflow_2_8.dtd\">\r\n" +
                "<workflow>\r\n" +
                "\t<initial-actions>\r\n" +
                "\t\t<action id=\"1\" name=\"Distribute\">\r\n" +
                "            <meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.distribute</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.distribute</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.distribute</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.dist.user.status.id\">1</meta>\r\n" +
                "\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t<arg name=\"permission\">HAS_HR_ROLE</arg>\r\n" +
                "\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t</conditions>\r\n" +
                "\t\t\t</restrict-to>\r\n" +
                "\t\t\t<results>\r\n" +
                "\t\t\t\t<result old-status=\"null\" status=\"Import Objectives\" step=\"1\">\r\n" +
                "\t\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"type\">IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.ImportObjectivesCondition</arg>\r\n" +
                "\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"isImportObjectives\">true</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.DistributeForm</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.AssignToReviewer</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "                        <function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">13</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"mail.action\">13</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</result>\r\n" +
                "\t\t\t\t<unconditional-result old-status=\"null\" status=\"Open\" step=\"1\">\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.DistributeForm</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.AssignToAbout</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"mail.action\">5</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t</results>\r\n" +
                "\t\t</action>\r\n" +
                "\t</initial-actions>\r\n" +
                "\t<common-actions>\r\n" +
                "     <action id=\"21\" name=\"Distribution Close\">\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.distribution.user.close</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.distribution.user.close</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.distribution.user.close</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.user.action\">false</meta>\t\t\t\r\n" +
                "\t\t\t<results>\r\n" +
                "\t\t\t\t<unconditional-result old-status=\"Open\" status=\"close\" step=\"-1\">\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.DistributionUserClose</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">3</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t</results>\r\n" +
                "\t\t</action>\r\n" +
                "\r\n" +
                "\t\t<action id=\"22\" name=\"Distribution Open\">\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.distribution.user.open</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.distribution.user.open</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.distribution.user.open</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.user.action\">false</meta>\t\t\t\r\n" +
                "\t\t\t<results>\r\n" +
                "\t\t\t\t<unconditional-result old-status=\"close\" status=\"open\"  step=\"-1\" >\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.DistributionUserOpen</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">1</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t</results>\r\n" +
                "\t\t</action>\r\n" +
                "\t\t<action id=\"2\" name=\"Save Self Appraisal Draft\">\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.draft</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.draft.title</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t<arg name=\"permission\">ABOUT_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t</conditions>\r\n" +
                "\t\t\t</restrict-to>\r\n" +
                "\t\t\t<results>\r\n" +
                "\t\t\t\t<result old-status=\"Open\" status=\"In Progress\" step=\"2\">\r\n" +
                "\t\t\t\t\t<conditions type=\"OR\">\r\n" +
                "\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"permission\">HAS_REVIEWER_STARTED</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"permission\">HAS_REVIEWER_SUBMITTED</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateAboutUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">14</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">17</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</result>\r\n" +
                "\t\t\t\t<unconditional-result old-status=\"Open\"\r\n" +
                "\t\t\t\t\tstatus=\"Team Member Started\" step=\"2\">\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateAboutUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">14</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">14</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t</results>\r\n" +
                "\t\t</action>\r\n" +
                "\t\t<action id=\"3\" name=\"Submit Self Appraisal\" view=\"submit_form_view\">\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.submit.self.appraisal</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.response.submit.self.appraisal.desc</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.submit.self.appraisal.title</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t<meta name=\"upraise.action.key\">execute</meta>\r\n" +
                "\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t<arg name=\"permission\">ABOUT_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t</conditions>\r\n" +
                "\t\t\t</restrict-to>\r\n" +
                "\t\t\t<validators>\r\n" +
                "\t\t\t\t<validator name=\"ValidateForm\" type=\"class\">\r\n" +
                "\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.validator.FormValidator</arg>\r\n" +
                "\t\t\t\t\t<arg name=\"validate.section\">1,2</arg>\r\n" +
                "\t\t\t\t</validator>\r\n" +
                "\t\t\t</validators>\r\n" +
                "\t\t\t<results>\r\n" +
                "\t\t\t\t<result old-status=\"Open\" status=\"Shared\" step=\"5\">\r\n" +
                "\t\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"permission\">HAS_REVIEWER_SUBMITTED</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">16</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateAboutUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">18</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.ShareWithReviewer</arg>\t\t\t\t\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"mail.action\">6</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</result>\r\n" +
                "\t\t\t\t<unconditional-result old-status=\"Open\"\r\n" +
                "\t\t\t\t\tstatus=\"Team Member Shared\" step=\"3\">\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">18</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateAboutUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">18</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.ShareWithReviewer</arg>\t\t\t\t\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"mail.action\">6</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t</results>\r\n" +
                "\t\t</action>\r\n" +
                "\t\t<action id=\"4\" name=\"Save Manager Appraisal Draft\">\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.draft</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.draft.title</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.response.draft.title</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t<arg name=\"permission\">REVIEWER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t</conditions>\r\n" +
                "\t\t\t</restrict-to>\r\n" +
                "\t\t\t<results>\r\n" +
                "\t\t\t\t<result old-status=\"Open\" status=\"In Progress\" step=\"2\">\r\n" +
                "\t\t\t\t\t<conditions type=\"OR\">\r\n" +
                "\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"permission\">HAS_ABOUT_STARTED</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"permission\">HAS_ABOUT_SUBMITTED</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateReviewerStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">15</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">17</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</result>\r\n" +
                "\t\t\t\t<unconditional-result old-status=\"Open\" status=\"In Progress\" step=\"2\">\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateReviewerStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">15</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">15</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t</results>\r\n" +
                "\t\t</action>\r\n" +
                "\t\t<action id=\"5\" name=\"Submit Manager Appraisal\" view=\"submit_form_view\">\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.submit.manager.appraisal</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.response.submit.manager.appraisal.desc</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.submit.manager.appraisal.title</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t<meta name=\"upraise.action.key\">execute</meta>\r\n" +
                "\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t<arg name=\"permission\">REVIEWER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t</conditions>\r\n" +
                "\t\t\t</restrict-to>\r\n" +
                "\t\t\t<validators>\r\n" +
                "\t\t\t\t<validator name=\"ValidateForm\" type=\"class\">\r\n" +
                "\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.validator.FormValidator</arg>\r\n" +
                "\t\t\t\t\t<arg name=\"validate.section\">1,3</arg>\r\n" +
                "\t\t\t\t</validator>\r\n" +
                "\t\t\t</validators>\r\n" +
                "\t\t\t<results>\r\n" +
                "\t\t\t\t<result old-status=\"Open\" status=\"Shared\" step=\"5\">\r\n" +
                "\t\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"permission\">HAS_ABOUT_SUBMITTED</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">16</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateReviewerStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">19</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.ShareWithAboutToUser</arg>\t\t\t\t\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"mail.action\">7</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</result>\r\n" +
                "\t\t\t\t<unconditional-result old-status=\"Open\"\r\n" +
                "\t\t\t\t\tstatus=\"Reviewer Shared\" step=\"4\">\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">19</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateReviewerStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">19</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.ShareWithAboutToUser</arg>\t\t\t\t\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"mail.action\">7</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t</results>\r\n" +
                "\t\t</action>\r\n" +
                "\t\t<action id=\"6\" name=\"Reviewee sign off\">\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.reviewee.sign.off</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.response.reviewee.sign.off.desc</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.reviewee.sign.off.title</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t<meta name=\"upraise.action.key\">execute</meta>\r\n" +
                "\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t<arg name=\"permission\">ABOUT_USER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t</conditions>\r\n" +
                "\t\t\t</restrict-to>\r\n" +
                "\t\t\t<validators>\r\n" +
                "\t\t\t\t<validator name=\"ValidateForm\" type=\"class\">\r\n" +
                "\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.validator.FormValidator</arg>\r\n" +
                "\t\t\t\t\t<arg name=\"validate.section\">1,2</arg>\r\n" +
                "\t\t\t\t</validator>\r\n" +
                "\t\t\t</validators>\r\n" +
                "\t\t\t<results>\r\n" +
                "\t\t\t\t<result old-status=\"Shared\" status=\"Complete\" step=\"8\">\r\n" +
                "\t\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"permission\">HAS_REVIEWER_COMPLETED</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">3</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateAboutUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">10</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"mail.action\">2</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</result>\r\n" +
                "\t\t\t\t<unconditional-result old-status=\"Shared\"\r\n" +
                "\t\t\t\t\tstatus=\"Reviewee Signed Off\" step=\"6\">\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">10</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateAboutUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">10</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"mail.action\">8</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t</results>\r\n" +
                "\t\t</action>\r\n" +
                "\t\t<action id=\"7\" name=\"Reviewer sign off\">\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.reviewer.sign.off</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.reviewer.sign.off.title</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.response.reviewer.sign.off.desc</meta>\r\n" +
                "\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t<meta name=\"upraise.action.key\">execute</meta>\r\n" +
                "\t\t\t<restrict-to>   \r\n" +
                "\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t<arg name=\"permission\">REVIEWER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t</conditions>\r\n" +
                "\t\t\t</restrict-to>\r\n" +
                "\t\t\t<validators>\r\n" +
                "\t\t\t\t<validator name=\"ValidateForm\" type=\"class\">\r\n" +
                "\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.validator.FormValidator</arg>\r\n" +
                "\t\t\t\t\t<arg name=\"validate.section\">1,3</arg>\r\n" +
                "\t\t\t\t</validator>\r\n" +
                "\t\t\t</validators>\r\n" +
                "\t\t\t<results>\r\n" +
                "\t\t\t\t<result old-status=\"Shared\" status=\"Complete\" step=\"8\">\r\n" +
                "\t\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"permission\">HAS_ABOUT_COMPLETED</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">3</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateReviewerStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">11</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"mail.action\">2</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</result>\r\n" +
                "\t\t\t\t<unconditional-result old-status=\"Shared\"\r\n" +
                "\t\t\t\t\tstatus=\"Reviewer Signed Off\" step=\"7\">\r\n" +
                "\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">11</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateReviewerStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"status\">11</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"mail.action\">9</arg>\r\n" +
                "\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t</results>\r\n" +
                "\t\t</action>\r\n" +
                "\t</common-actions>\r\n" +
                "\t<steps>\r\n" +
                "\t\t<step id=\"1\" name=\"Open\">\r\n" +
                "\t\t\t<actions>\r\n" +
                "\t\t\t\t<common-action id=\"2\" />\r\n" +
                "\t\t\t\t<common-action id=\"3\" />\r\n" +
                "\t\t\t\t<common-action id=\"4\" />\r\n" +
                "\t\t\t\t<common-action id=\"5\" />\r\n" +
                "                <common-action id=\"21\" />\r\n" +
                "\t\t\t\t<common-action id=\"22\" />\r\n" +
                "\t\t\t\t<action id=\"11\" name=\"Import Objectives\" view=\"import_objectives_view\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.submit.import.objectives</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.title.import.objectives</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.response.title.import.objectives</meta>\t\t\t\t\t\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.key\">importObjectives</meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">ASSIGNED_REVIEWER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<result old-status=\"Import Objectives\" status=\"Complete\"\r\n" +
                "\t\t\t\t\t\t\tstep=\"8\">\r\n" +
                "\t\t\t\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"type\">IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.ImportObjectivesCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"status\">3</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateAboutUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"status\">10</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateReviewerStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"status\">11</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</result>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Import Objectives\"\r\n" +
                "\t\t\t\t\t\t\tstatus=\"Open\" step=\"1\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.AssignToAbout</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"status\">1</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"mail.action\">5</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t\t<action id=\"24\" name=\"Skip\" view=\"skip_import_objectives_view\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.submit.skip.objectives</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.title.skip.objectives</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.response.skip.confirmation.message</meta>\t\t\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.key\">execute</meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">ASSIGNED_REVIEWER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<result old-status=\"Import Objectives\" status=\"Complete\" step=\"8\">\r\n" +
                "\t\t\t\t\t\t\t<conditions>\r\n" +
                "\t\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.SkipObjectivesCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"status\">3</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</result>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Import Objectives\" status=\"Open\" step=\"1\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.AssignToAbout</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.UpdateDistributionUserStatus</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"status\">1</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t</actions>\r\n" +
                "\t\t</step>\r\n" +
                "\t\t<step id=\"2\" name=\"In Progress\">\r\n" +
                "\t\t\t<actions>\r\n" +
                "\t\t\t\t<common-action id=\"2\" />\r\n" +
                "\t\t\t\t<common-action id=\"3\" />\r\n" +
                "\t\t\t\t<common-action id=\"4\" />\r\n" +
                "\t\t\t\t<common-action id=\"5\" />\r\n" +
                "                <common-action id=\"21\" />\r\n" +
                "\t\t\t\t<common-action id=\"22\" />\r\n" +
                "\t\t\t</actions>\r\n" +
                "\t\t</step>\r\n" +
                "\t\t<step id=\"3\" name=\"Team Member Shared\">\r\n" +
                "\t\t\t<actions>\r\n" +
                "\t\t\t\t<common-action id=\"5\" />\r\n" +
                "                <common-action id=\"21\" />\r\n" +
                "\t\t\t\t<common-action id=\"22\" />\r\n" +
                "\t\t\t\t<action id=\"12\" name=\"Save Self Appraisal\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">ABOUT_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<validators>\r\n" +
                "\t\t\t\t\t\t<validator name=\"ValidateForm\" type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.validator.FormValidator</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"validate.section\">1,3</arg>\r\n" +
                "\t\t\t\t\t\t</validator>\r\n" +
                "\t\t\t\t\t</validators>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Team Member Shared\"\r\n" +
                "\t\t\t\t\t\t\tstatus=\"Team Member Started\" step=\"3\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"mail.action\">14</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"responder\">REVIEWEE</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t\t<action id=\"16\" name=\"Save Manager Appraisal Draft\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.draft</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.draft.title</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">REVIEWER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Team Member Shared\" status=\"Team Member Shared\"\r\n" +
                "\t\t\t\t\t\t\tstep=\"3\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t</actions>\r\n" +
                "\t\t</step>\r\n" +
                "\t\t<step id=\"4\" name=\"Reviewer Shared\">\r\n" +
                "\t\t\t<actions>\r\n" +
                "\t\t\t\t<common-action id=\"3\" />\r\n" +
                "                <common-action id=\"21\" />\r\n" +
                "\t\t\t\t<common-action id=\"22\" />\r\n" +
                "\t\t\t\t<action id=\"13\" name=\"Save Self Appraisal Draft\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.draft</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.draft.title</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">ABOUT_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Reviewer Shared\"\r\n" +
                "\t\t\t\t\t\t\tstatus=\"Reviewer Shared\" step=\"4\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t\t<action id=\"17\" name=\"Save Manager Appraisal\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">REVIEWER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<validators>\r\n" +
                "\t\t\t\t\t\t<validator name=\"ValidateForm\" type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.validator.FormValidator</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"validate.section\">1</arg>\r\n" +
                "\t\t\t\t\t\t</validator>\r\n" +
                "\t\t\t\t\t</validators>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Reviewer Shared\" status=\"Reviewer Shared\"\tstep=\"4\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"mail.action\">14</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"responder\">REVIEWER</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t</actions>\r\n" +
                "\t\t</step>\r\n" +
                "\t\t<step id=\"5\" name=\"Shared\">\r\n" +
                "\t\t\t<actions>\r\n" +
                "\t\t\t\t<common-action id=\"6\" />\r\n" +
                "\t\t\t\t<common-action id=\"7\" />\r\n" +
                "                <common-action id=\"21\" />\r\n" +
                "\t\t\t\t<common-action id=\"22\" />\r\n" +
                "\t\t\t\t<action id=\"14\" name=\"Save Self Appraisal\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">ABOUT_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<validators>\r\n" +
                "\t\t\t\t\t\t<validator name=\"ValidateForm\" type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.validator.FormValidator</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"validate.section\">1,2</arg>\r\n" +
                "\t\t\t\t\t\t</validator>\r\n" +
                "\t\t\t\t\t</validators>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Shared\"\r\n" +
                "\t\t\t\t\t\t\tstatus=\"Shared\" step=\"5\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"mail.action\">14</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"responder\">REVIEWEE</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t\t<action id=\"18\" name=\"Save Manager Appraisal\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">REVIEWER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<validators>\r\n" +
                "\t\t\t\t\t\t<validator name=\"ValidateForm\" type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.validator.FormValidator</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"validate.section\">1,3</arg>\r\n" +
                "\t\t\t\t\t\t</validator>\r\n" +
                "\t\t\t\t\t</validators>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Shared\" status=\"Shared\" step=\"5\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"mail.action\">14</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"responder\">REVIEWER</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t</actions>\r\n" +
                "\t\t</step>\r\n" +
                "\t\t<step id=\"6\" name=\"Reviewee Signed Off\">\r\n" +
                "\t\t\t<actions>\r\n" +
                "\t\t\t\t<common-action id=\"7\" />\r\n" +
                "                <common-action id=\"21\" />\r\n" +
                "\t\t\t\t<common-action id=\"22\" />\r\n" +
                "\t\t\t\t<action id=\"19\" name=\"Save Manager Appraisal\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">REVIEWER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Reviewee Signed Off\" status=\"Reviewee Signed Off\"\r\n" +
                "\t\t\t\t\t\t\tstep=\"6\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"mail.action\">14</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"responder\">REVIEWER</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t\t<action id=\"8\" name=\"Share\" view=\"share_response_view\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.share.form</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.response.share.description</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.share.form.title</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.key\">share</meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions type=\"OR\">\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">ABOUT_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Reviewee Signed Off\"\r\n" +
                "\t\t\t\t\t\t\tstatus=\"Reviewee Signed Off\" step=\"6\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.ShareWithUsers</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"mail.action\">3</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t</actions>\r\n" +
                "\t\t</step>\r\n" +
                "\t\t<step id=\"7\" name=\"Reviewer Signed Off\">\r\n" +
                "\t\t\t<actions>\r\n" +
                "\t\t\t\t<common-action id=\"6\" />\r\n" +
                "                <common-action id=\"21\" />\r\n" +
                "\t\t\t\t<common-action id=\"22\" />\r\n" +
                "\t\t\t\t<action id=\"15\" name=\"Save Self Appraisal\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.save</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.save\"></meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions type=\"AND\">\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">ABOUT_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">IS_NOT_IN_IMPORT_OBJECTIVES</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<validators>\r\n" +
                "\t\t\t\t\t\t<validator name=\"ValidateForm\" type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.validator.FormValidator</arg>\r\n" +
                "\t\t\t\t\t\t\t<arg name=\"validate.section\">1,3</arg>\r\n" +
                "\t\t\t\t\t\t</validator>\r\n" +
                "\t\t\t\t\t</validators>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Reviewer Signed Off\"\r\n" +
                "\t\t\t\t\t\t\tstatus=\"Reviewer Signed Off\" step=\"7\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SaveResponseDraft</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"mail.action\">14</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"responder\">REVIEWEE</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t\t<action id=\"9\" name=\"Share\" view=\"share_response_view\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.share.form</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.response.share.description</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.share.form.title</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.key\">share</meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions type=\"OR\">\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">REVIEWER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Reviewer Signed Off\"\r\n" +
                "\t\t\t\t\t\t\tstatus=\"Reviewer Signed Off\" step=\"7\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.ShareWithUsers</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"mail.action\">3</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t</actions>\r\n" +
                "\t\t</step>\r\n" +
                "\t\t<step id=\"8\" name=\"Completed\">\r\n" +
                "\t\t\t<actions>\r\n" +
                "                <common-action id=\"21\" />\r\n" +
                "\t\t\t\t<common-action id=\"22\" />\r\n" +
                "\t\t\t\t<action id=\"10\" name=\"Share\" view=\"share_response_view\">\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.submit\">com.lantetia.apps.form.response.share.form</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.description\">com.lantetia.apps.form.response.share.description</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.i18n.title\">com.lantetia.apps.form.response.share.form.title</meta>\r\n" +
                "\t\t\t\t\t<meta name=\"upraise.action.key\">share</meta>\r\n" +
                "\t\t\t\t\t<restrict-to>\r\n" +
                "\t\t\t\t\t\t<conditions type=\"OR\">\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">ABOUT_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t\t<condition type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"permission\">REVIEWER_ONLY</arg>\r\n" +
                "\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.condition.PermissionCondition</arg>\r\n" +
                "\t\t\t\t\t\t\t</condition>\r\n" +
                "\t\t\t\t\t\t</conditions>\r\n" +
                "\t\t\t\t\t</restrict-to>\r\n" +
                "\t\t\t\t\t<results>\r\n" +
                "\t\t\t\t\t\t<unconditional-result old-status=\"Complete\"\r\n" +
                "\t\t\t\t\t\t\tstatus=\"Complete\" step=\"8\">\r\n" +
                "\t\t\t\t\t\t\t<post-functions>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.ShareWithUsers</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t\t<function type=\"class\">\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"class.name\">com.lantetia.apps.service.workflow.function.form.SendFormActionMail</arg>\r\n" +
                "\t\t\t\t\t\t\t\t\t<arg name=\"mail.action\">3</arg>\r\n" +
                "\t\t\t\t\t\t\t\t</function>\r\n" +
                "\t\t\t\t\t\t\t</post-functions>\r\n" +
                "\t\t\t\t\t\t</unconditional-result>\r\n" +
                "\t\t\t\t\t</results>\r\n" +
                "\t\t\t\t</action>\r\n" +
                "\t\t\t</actions>\r\n" +
                "\t\t</step>\r\n" +
                "\t</steps>\r\n" +
                "</workflow>";
        // Looked up before the existence check, although its id is read only inside the creation
        // branch, where it becomes the first entry of workFlowIds. A run that skips creation never
        // dereferences it.
        Workflow selfFirstWorkflow = workflowService.findByName(null,
                WorkFlowEnum.PERFORMANCE_REVIEW_SELF_FIRST.getKey());
        // This workflow doubles as the marker of whether the upgrade has already done its work: if
        // it is found, the work is skipped; if it is absent, the workflow is created and the
        // template configured.
        Workflow oneOnOneWorkflow = workflowService.findByName(null, WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
        // Everything below hangs on this check. Rerunning the task after a successful run
        // therefore does nothing except log, and edits to workflowDescriptor are applied by this
        // method only when no workflow with this key is stored yet.
        if (oneOnOneWorkflow == null) {
            // Stores the descriptor under the workflow key and display name. Its initial action
            // Distribute is limited to callers passing the HAS_HR_ROLE check. When
            // ImportObjectivesCondition with type IMPORT_OBJECTIVES passes, the form enters step 1
            // with status Import Objectives, distributed with isImportObjectives true, assigned to
            // the reviewer, with status argument 13 and mail action 13. Otherwise it enters step 1
            // as Open, assigned to the ABOUT side, with mail action 5. From Import Objectives,
            // actions 11 and 24, limited to ASSIGNED_REVIEWER_ONLY, either finish at step 8 or
            // return the form to Open.
            Workflow createdWorkFlow = workflowService.createWorkFlow(null,
                    WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey(), WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getName(),
                    workflowDescriptor);

            // Only a non-null result with a positive id counts as created. For example, an id of 0
            // or a null return leaves the template as it was, and nothing in this method retries
            // the update.
            if (createdWorkFlow != null && createdWorkFlow.getId() > 0) {
                // Section ids for the template settings, kept in the order they are added below.
                List<Long> sections = new ArrayList<>();
                // Nothing is ever added to this list, so the stored settings always carry an empty
                // showSettings array.
                List<Long> showSettings = new ArrayList<>();

                // Receives exactly two ids in a fixed order: the self-first workflow first, then
                // the newly created one.
                List<Long> workFlowIds = new ArrayList<>();

                // Each enum id goes through intValue and back to a Long, so it is stored as a
                // plain whole number; for example, an id of 2 ends up as 2 in the JSON. The five
                // sections are added in a fixed order (ABOUT_AND_MANAGER, ABOUT_ONLY,
                // MANAGER_ONLY, HR_AND_MANAGER, HR_ONLY), and the JSON array keeps that order.
                sections.add(Long.valueOf(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().intValue()));
                sections.add(Long.valueOf(FormQuestionSectionsEnum.ABOUT_ONLY.getId().intValue()));
                sections.add(Long.valueOf(FormQuestionSectionsEnum.MANAGER_ONLY.getId().intValue()));
                sections.add(Long.valueOf(FormQuestionSectionsEnum.HR_AND_MANAGER.getId().intValue()));
                sections.add(Long.valueOf(FormQuestionSectionsEnum.HR_ONLY.getId().intValue()));

                // selfFirstWorkflow is dereferenced here for the first time. Its id goes first, so
                // the stored array reads self-first then new, for example [4,9] when the ids are 4
                // and 9.
                workFlowIds.add(selfFirstWorkflow.getId());
                // The new workflow's id, already checked to be positive above, takes the second
                // place.
                workFlowIds.add(createdWorkFlow.getId());

                // The only company-scoped read in this method: it loads the template stored under
                // the internal name of REVIEW_SELF_AND_MANAGER for companyId.
                FormTemplate templateByName = formTemplateService.getTemplateByName(companyId,
                        FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName());
                // Converts the entity into the value object that updateTemplate accepts. Only its
                // settings text is changed before saving.
                FormTemplateVo formTemplateVo = FormTemplateVo.populate(templateByName);
                // Replaces the settings text with JSON built from scratch from the three message
                // keys and the three id lists. The old text is never read, so the new text holds
                // exactly the six keys written by createFormTemplateSettingsJson.
                formTemplateVo
                        .setSettingText(createFormTemplateSettingsJson("com.lantetia.apps.form.template.raw.appraisal.name",
                                "com.lantetia.apps.form.template.raw.appraisal.short.desc",
                                "com.lantetia.apps.form.template.raw.appraisal.long.desc", workFlowIds, sections,
                                showSettings));

                // The only write to the template. It happens after the workflow has been created,
                // so if it fails the new workflow stays stored while the template is unchanged,
                // and a later run finds the workflow and skips this update.
                formTemplateService.updateTemplate(companyId, formTemplateVo);
            }
        }
        // Runs on every normal return, whether or not anything was created, and logs at error
        // level.
        logger.error("Upgrade VERSION_23 is executed");
    }

    /**
     * Builds the settings JSON from three message keys and three id lists. Example: keys a, b and
     * c with workFlowIds [4, 9], sections [1, 2] and an empty showSettings yield
     * {"nameKey":"a","shortDescKey":"b","longDescKey":"c","workflowIds":[4,9],"sections":[1,2],"showSettings":[]}.
     */
    private String createFormTemplateSettingsJson(String nameKey, String shortDescKey, String longDescKey,
            List<Long> workFlowIds, List<Long> sections, List<Long> showSettings) {
        // Members are added in the order below, and Gson's JsonObject keeps insertion order when
        // it is written out, so the key order in the stored text matches these lines.
        JsonObject json = new JsonObject();
        // The three message keys are written as JSON strings under fixed key names, which are the
        // names the stored text will carry.
        json.add("nameKey", new JsonPrimitive(nameKey));
        json.add("shortDescKey", new JsonPrimitive(shortDescKey));
        json.add("longDescKey", new JsonPrimitive(longDescKey));
        // The JSON key is spelled workflowIds although the parameter is workFlowIds; the key
        // string, not the Java name, is what gets stored.
        json.add("workflowIds", formatArray(workFlowIds));
        json.add("sections", formatArray(sections));
        json.add("showSettings", formatArray(showSettings));
        // Gson's toString produces compact JSON with no spaces or line breaks, and that exact text
        // becomes the template's settings.
        return json.toString();
    }

    /**
     * Copies each id into a new JSON array in list order. An empty list gives [], and duplicates
     * are kept, so [4, 4] stays [4,4].
     */
    private JsonArray formatArray(List<Long> list) {
        JsonArray jsonArray = new JsonArray();

        for (Long id : list) {
            // Wrapping the Long in a JsonPrimitive keeps it a JSON number, so 9 is written as 9
            // rather than "9".
            JsonPrimitive jsonEle = new JsonPrimitive(id);
            jsonArray.add(jsonEle);
        }

        // A new array is built on every call, so each of the three lists in the settings gets its
        // own array.
        return jsonArray;
    }
}
