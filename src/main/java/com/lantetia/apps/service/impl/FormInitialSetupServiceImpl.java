/*
 * Seeds a new company's data in one pass. initSetup creates seven workflows from XML descriptor
 * files read through CommonUtils, then four form templates that point to those workflows by id,
 * then a setting that turns forms on, then two permission modules with a permission row for each
 * role. The order matters because template creation looks the workflows up by key and reads their
 * ids. Template settings are stored as a compact JSON string built with Gson from i18n keys and id
 * lists. Permission modules are created only when a lookup by id finds none, while workflows,
 * templates and role permission rows are created on every call.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.FormTemplateResponderTypeEnum;
import com.lantetia.apps.enums.FormTemplateType;
import com.lantetia.apps.enums.WorkFlowEnum;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.service.FormInitialSetupService;
import com.lantetia.apps.service.FormTemplateService;
import com.lantetia.apps.service.WorkflowService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.FormTemplateVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionsVo;
import com.lantetia.apps.vo.settings.SettingVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Initial setup of a company: creates the default workflows, form templates,
 * settings and permissions.
 */
@Component
public class FormInitialSetupServiceImpl implements FormInitialSetupService {
    /**
     * Service layer for {@link FormTemplate}
     */
    private final FormTemplateService formTemplateService;

    /**
     * Service layer for {@link Workflow}
     */
    private final WorkflowService workflowService;

    /**
     * Service layer for {@link SettingVo}
     */
    private final SettingService settingService;

    /**
     * Service layer for {@link PermissionModules}
     */
    private final PermissionModulesService permissionModulesService;

    /**
     * Service layer for {@link PermissionOption}
     */
    private final PermissionOptionService permissionOptionService;

    /**
     * Service layer for {@link Role}
     */
    private final RoleService roleService;

    /**
     * Writes the role-to-module permission rows in addDefaultPermissions, one per module for each
     * role except NO_ACCESS.
     */
    private final PermissionsService permissionsService;

    private final JiraService jiraService;
    /**
     * Service layer for {@link User}
     */
    private final UserService userService;

    private static Logger logger = LoggerFactory.getLogger(FormInitialSetupServiceImpl.class);

    /**
     * Default constructor for class {@link FormInitialSetupServiceImpl}
     *
     * @param formTemplateService       injected {@link FormTemplateService} object
     * @param workflowService           injected {@link WorkflowService} object
     * @param permissionModulesService  injected {@link PermissionModulesService} object
     * @param permissionOptionService   injected {@link PermissionOptionService} object
     * @param roleService               injected {@link RoleService} object
     * @param permissionsService        injected {@link PermissionsService} object
     * @param userService               injected {@link UserService} object
     */
    @Inject
    public FormInitialSetupServiceImpl(
        final FormTemplateService formTemplateService,
        final WorkflowService workflowService,
        final SettingService settingService,
        final PermissionModulesService permissionModulesService,
        final PermissionOptionService permissionOptionService,
        final RoleService roleService,
        final PermissionsService permissionsService,
        final JiraService jiraService,
        final UserService userService
    ) {
        this.formTemplateService = formTemplateService;
        this.workflowService = workflowService;
        this.settingService = settingService;
        this.permissionModulesService = permissionModulesService;
        this.permissionOptionService = permissionOptionService;
        this.roleService = roleService;
        this.permissionsService = permissionsService;
        this.jiraService = jiraService;
        this.userService = userService;
    }

    /**
     * addDefaultFormTemplates reads the ids of the workflows that addDefaultWorkflows creates, so
     * those two steps must keep this order. Settings and permissions rely on neither of them.
     */
    @Override
    public void initSetup(final Long companyId) {
        addDefaultWorkflows(companyId);
        addDefaultFormTemplates(companyId);
        addDefaultSettings(companyId);
        addDefaultPermissions(companyId);
    }

    /**
     * Adds default workflows for the forms
     *
     * @param companyId Long instance of {@link Company#id}
     */
    private void addDefaultWorkflows(final Long companyId) {
        // Each enum key is passed both as the workflow key and to getDescriptor, so every key must
        // have a matching descriptor file. The first argument is null here and again in the
        // findByName lookups.
        workflowService.createWorkFlow(null, WorkFlowEnum.ASSI_TO_UP_ADMIN.getKey(), WorkFlowEnum.ASSI_TO_UP_ADMIN.getName(),
            getDescriptor(WorkFlowEnum.ASSI_TO_UP_ADMIN.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.ASSI_TO_REVIEWER_MANAGER.getKey(), WorkFlowEnum.ASSI_TO_REVIEWER_MANAGER.getName(),
            getDescriptor(WorkFlowEnum.ASSI_TO_REVIEWER_MANAGER.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.PERFORMANCE_REVIEW_SELF_FIRST.getKey(), WorkFlowEnum.PERFORMANCE_REVIEW_SELF_FIRST.getName(),
            getDescriptor(WorkFlowEnum.PERFORMANCE_REVIEW_SELF_FIRST.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getKey(), WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getName(),
            getDescriptor(WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getKey(), WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getName(),
            getDescriptor(WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey(), WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getName(),
            getDescriptor(WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey(), WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getName(),
            getDescriptor(WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey()));
    }

    /**
     * The workflow descriptor XML shipped for a workflow key, e.g. /workflow/001_assign_to_upraise_admin.xml
     */
    private String getDescriptor(final String key) {
        // Every key gets the same fixed 001_ prefix and .xml suffix, so renaming an enum key also
        // means renaming its descriptor file.
        return CommonUtils.getFileContent("/workflow/001_" + key + ".xml");
    }

    /**
     * Adds default form templates
     *
     * @param companyId Long instance of {@link Company#id}
     */
    private void addDefaultFormTemplates(final Long companyId) {
        // These lookups repeat the null first argument and enum keys used in addDefaultWorkflows,
        // so a key changed in one place must change in both. Each result is dereferenced with
        // getId below, so every workflow a template uses must be found.
        Workflow workflow1 = workflowService.findByName(null, WorkFlowEnum.ASSI_TO_UP_ADMIN.getKey());
        Workflow workflow2 = workflowService.findByName(null, WorkFlowEnum.ASSI_TO_REVIEWER_MANAGER.getKey());
        Workflow workflow3 = workflowService.findByName(null, WorkFlowEnum.PERFORMANCE_REVIEW_SELF_FIRST.getKey());
        Workflow workflow4 = workflowService.findByName(null, WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getKey());
        Workflow workflow5 = workflowService.findByName(null, WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getKey());
        Workflow workflow6 = workflowService.findByName(null, WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
        Workflow workflow7 = workflowService.findByName(null, WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey());

        FormTemplateVo formTemplateVo;

        // The three lists are filled for each template and become JSON arrays. showSettings stays
        // empty for all four templates, so each stored settings string contains "showSettings":[].
        List<Long> sections = new ArrayList<>();
        List<Long> showSettings = new ArrayList<>();
        List<Long> workFlowIds = new ArrayList<>();

        // Only this first template lists all five question sections; the other three use
        // MANAGER_ONLY alone. The enum ids are wrapped as Long to match the list type that
        // formatArray reads.
        sections.add(Long.valueOf(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId()));
        sections.add(Long.valueOf(FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
        sections.add(Long.valueOf(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
        sections.add(Long.valueOf(FormQuestionSectionsEnum.HR_AND_MANAGER.getId()));
        sections.add(Long.valueOf(FormQuestionSectionsEnum.HR_ONLY.getId()));

        // The appraisal template links workflow3, workflow6 and workflow7, and its workflowIds
        // array keeps that order.
        workFlowIds.add(workflow3.getId());
        workFlowIds.add(workflow6.getId());
        workFlowIds.add(workflow7.getId());

        // companyId goes into the Vo and also to createTemplate. The settings JSON is built at
        // once, so the stored text holds the list contents as they are at this point.
        formTemplateVo = new FormTemplateVo(companyId, "raw_appraisal_template", FormTemplateType.REVIEW_SELF_AND_MANAGER.getId(), FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey(),
            createFormTemplateSettingsJson(
                "com.lantetia.apps.form.template.raw.appraisal.name",
                "com.lantetia.apps.form.template.raw.appraisal.short.desc",
                "com.lantetia.apps.form.template.raw.appraisal.long.desc",
                workFlowIds, sections, showSettings)
        );
        formTemplateService.createTemplate(companyId, formTemplateVo);

        // New lists are created for each template so the next JSON string starts with no ids or
        // sections left over from the one before.
        sections = new ArrayList<>();
        showSettings = new ArrayList<>();
        workFlowIds = new ArrayList<>();
        sections.add(Long.valueOf(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
        // The 360 review template is linked to workflow4 only.
        workFlowIds.add(workflow4.getId());

        formTemplateVo = new FormTemplateVo(companyId, "upraise_360_review", FormTemplateType.REVIEW_360_DEGREE.getId(), FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey(),
            createFormTemplateSettingsJson(
                "com.lantetia.apps.form.360.review.name",
                "com.lantetia.apps.form.360.review.short.desc",
                "com.lantetia.apps.form.360.review.long.desc",
                workFlowIds, sections, showSettings)
        );
        formTemplateService.createTemplate(companyId, formTemplateVo);

        sections = new ArrayList<>();
        showSettings = new ArrayList<>();
        workFlowIds = new ArrayList<>();
        sections.add(Long.valueOf(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
        // This template links workflow1, workflow2 and workflow5. The self-reviewer template below
        // links only workflow1 and workflow2, and its template type and responder type also
        // differ.
        workFlowIds.add(workflow1.getId());
        workFlowIds.add(workflow2.getId());
        workFlowIds.add(workflow5.getId());

        formTemplateVo = new FormTemplateVo(companyId, "raw_single_other_reviewer", FormTemplateType.CONFIDENTIAL_REVIEW.getId(), FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey(),
            createFormTemplateSettingsJson(
                "com.lantetia.apps.form.template.raw.single.other.reviewer.name",
                "com.lantetia.apps.form.template.raw.single.other.reviewer.short.desc",
                "com.lantetia.apps.form.template.raw.single.other.reviewer.long.desc",
                workFlowIds, sections, showSettings)
        );
        formTemplateService.createTemplate(companyId, formTemplateVo);

        sections = new ArrayList<>();
        showSettings = new ArrayList<>();
        workFlowIds = new ArrayList<>();
        sections.add(Long.valueOf(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
        workFlowIds.add(workflow1.getId());
        workFlowIds.add(workflow2.getId());

        // This is the only default template with the SELF_REVIEWER responder type; the other three
        // use OTHER_REVIEWER.
        formTemplateVo = new FormTemplateVo(companyId, "raw_single_self_reviewer", FormTemplateType.SURVEY.getId(), FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey(),
            createFormTemplateSettingsJson(
                "com.lantetia.apps.form.template.raw.single.self.reviewer.name",
                "com.lantetia.apps.form.template.raw.single.self.reviewer.short.desc",
                "com.lantetia.apps.form.template.raw.single.self.reviewer.long.desc",
                workFlowIds, sections, showSettings)
        );
        formTemplateService.createTemplate(companyId, formTemplateVo);
    }

    /**
     * Creates form template settings as a JSON
     *
     * @param nameKey       the i18n key of the name
     * @param shortDescKey  the i18n key of the short description
     * @param longDescKey   the i18n key of the long description
     * @param workFlowIds   List instance of Long values
     * @param sections      List instance of Long values
     * @param showSettings  List instance of Long values
     * @return String instance as JSON string
     */
    private String createFormTemplateSettingsJson(final String nameKey, final String shortDescKey, final String longDescKey, final List<Long> workFlowIds, final List<Long> sections, final List<Long> showSettings) {
        // Keys are written in insertion order. For example, with nameKey "a", shortDescKey "b",
        // longDescKey "c", workFlowIds [4], sections [3] and empty showSettings, the result is
        // {"nameKey":"a","shortDescKey":"b","longDescKey":"c","workflowIds":[4],"sections":[3],"showSettings":[]}.
        final JsonObject json = new JsonObject();
        json.add("nameKey", new JsonPrimitive(nameKey));
        json.add("shortDescKey", new JsonPrimitive(shortDescKey));
        json.add("longDescKey", new JsonPrimitive(longDescKey));
        // The JSON key is spelled workflowIds with a lower-case f, unlike the parameter, so any
        // code reading the stored settings must use that spelling.
        json.add("workflowIds", formatArray(workFlowIds));
        json.add("sections", formatArray(sections));
        json.add("showSettings", formatArray(showSettings));
        return json.toString();
    }

    /**
     * Parses long list to JSON array
     *
     * @param list List instance of long values
     * @return JsonArray instance
     */
    private JsonArray formatArray(final List<Long> list) {
        final JsonArray jsonArray = new JsonArray();
        // The array keeps the list's order. An empty list gives an empty array rather than a
        // missing key, because the caller always adds whatever this returns.
        for(final Long id: list) {
            // Each Long becomes a JSON number, so 12L is written as 12, not as the string "12".
            final JsonPrimitive jsonEle = new JsonPrimitive(id);
            jsonArray.add(jsonEle);
        }
        return jsonArray;
    }

    private void addDefaultSettings(final Long companyId) {
        // The value is stored as the text "true" rather than a boolean, so readers of FORM_ENABLED
        // get a string.
        SettingVo settingVo = new SettingVo(companyId, SettingsEnum.FORM_ENABLED.getSetting(), "true");
        settingService.save(companyId, settingVo);
    }

    /**
     * Adds default permissions for the features for the all the available roles
     *
     * @param companyId Long representation of {@link Company#id}
     */
    private void addDefaultPermissions(final Long companyId) {
        /* Create Templates */
        ServiceResponse<PermissionModules> templateCreateResponse = ServiceResponse.createInstance();
        // Modules are looked up and created without a company id. The find-then-create step below
        // means a repeated setup reuses an existing module with this id instead of creating
        // another.
        PermissionModulesVo templateCreateVo = new PermissionModulesVo(
            "prm_frm_create_temp", "com.lantetia.apps.core.permissions.module.form",
            "com.lantetia.apps.core.permissions.feature.form.createtemplate",
            "com.lantetia.apps.core.permissions.submodule.template",
            true, 1);
        Optional<PermissionModules> templateCreate = permissionModulesService.findById(templateCreateVo.getId());
        if(templateCreate.isPresent()) {
            // Putting the found module into the fresh response lets the role loop read getInstance
            // the same way whether the module was found or just created.
            templateCreateResponse.setInstance(templateCreate.get());
        }
        else {
            // The whole response is replaced by the one create returns, so the loop uses whatever
            // module create put in its instance.
            templateCreateResponse = permissionModulesService.create(templateCreateVo);
        }

        /* Create Distributions */
        ServiceResponse<PermissionModules> distCreateResponse = ServiceResponse.createInstance();
        // The distribution module follows the same find-or-create steps as the template module,
        // under its own id.
        PermissionModulesVo distCreateVo = new PermissionModulesVo(
            "prm_frm_create_dist", "com.lantetia.apps.core.permissions.module.form",
            "com.lantetia.apps.core.permissions.feature.form.createdist",
            "com.lantetia.apps.core.permissions.submodule.distribution",
            true, 1);
        Optional<PermissionModules> distCreate = permissionModulesService.findById(distCreateVo.getId());
        if(distCreate.isPresent()) {
            distCreateResponse.setInstance(distCreate.get());
        }
        else {
            distCreateResponse = permissionModulesService.create(distCreateVo);
        }

        // Roles are fetched for this company, unlike the modules, so the rows created below link
        // this company's roles to modules found without a company id.
        final List<Role> roles = roleService.findAll(companyId);

        userService.findByCompanyId(companyId);

        /*
         * Let us add default permissions to all the roles
         * Except no access role
         */
        for(Role role: roles) {
            // NO_ACCESS roles get no row for either module. Names are compared exactly, so a role
            // name that differs only in case is handled like any other role.
            if(!"NO_ACCESS".equals(role.getName())) {

                /* Create Templates */
                PermissionsVo templateCreatePermVo = new PermissionsVo();
                templateCreatePermVo.setRole(role);
                templateCreatePermVo.setPermModule(templateCreateResponse.getInstance());
                // USER and COMPANY_OKR are denied, and HR_ADMIN and SUPER_ADMIN are granted. For
                // any other role name setPermission is never called, so the value is whatever a
                // new PermissionsVo holds, but the row is still created.
                if("USER".equals(role.getName()) || "COMPANY_OKR".equals(role.getName())) {
                    templateCreatePermVo.setPermission(Boolean.FALSE);
                }
                else if("HR_ADMIN".equals(role.getName()) || "SUPER_ADMIN".equals(role.getName())) {
                    templateCreatePermVo.setPermission(Boolean.TRUE);
                }
                permissionsService.create(companyId, templateCreatePermVo);

                /* Create Distributions */
                PermissionsVo distCreatePermVo = new PermissionsVo();
                distCreatePermVo.setRole(role);
                distCreatePermVo.setPermModule(distCreateResponse.getInstance());
                // The same role rules are applied to the distribution module, so each role other
                // than NO_ACCESS ends up with two permission rows, one per module.
                if("USER".equals(role.getName()) || "COMPANY_OKR".equals(role.getName())) {
                    distCreatePermVo.setPermission(Boolean.FALSE);
                }
                else if("HR_ADMIN".equals(role.getName()) || "SUPER_ADMIN".equals(role.getName())) {
                    distCreatePermVo.setPermission(Boolean.TRUE);
                }
                permissionsService.create(companyId, distCreatePermVo);
            }
        }
    }

}
