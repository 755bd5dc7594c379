/*
 * Seeds a company with default data in a fixed order: seven workflows, then four form templates
 * that point at those workflows, then one setting, then two permission modules with a grant record
 * per role. initSetup runs the four private steps one after another, and the template step reads
 * back the ids of the workflows created in the first step. Template settings are built as a JSON
 * string with Gson through createFormTemplateSettingsJson and formatArray. Permission modules are
 * looked up by id and reused if found, otherwise created. Every role except NO_ACCESS then gets a
 * permission record for each module.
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
 * Seeds a company with its default workflows, form templates, settings and permissions.
 */
@Component
public class FormInitialSetupServiceImpl implements FormInitialSetupService {

    private final FormTemplateService formTemplateService;

    private final WorkflowService workflowService;

    private final SettingService settingService;

    private final PermissionModulesService permissionModulesService;

    private final PermissionOptionService permissionOptionService;

    private final RoleService roleService;

    private final PermissionsService permissionsService;

    private final JiraService jiraService;
    
    private final UserService userService;

    private static Logger logger = LoggerFactory.getLogger(FormInitialSetupServiceImpl.class);

    @Inject
    public FormInitialSetupServiceImpl(FormTemplateService formTemplateService, WorkflowService workflowService, SettingService settingService, PermissionModulesService permissionModulesService, PermissionOptionService permissionOptionService, RoleService roleService, PermissionsService permissionsService, JiraService jiraService, UserService userService) {
        this.formTemplateService = formTemplateService;
        this.workflowService = workflowService;
        this.settingService = settingService;
        this.permissionModulesService = permissionModulesService;
        this.permissionOptionService = permissionOptionService;
        this.roleService = roleService;
        this.permissionsService = permissionsService;
        this.jiraService = jiraService;
        this.userService=userService;
    }

    /**
     * The order is required: addDefaultFormTemplates looks up the workflows created by
     * addDefaultWorkflows, so the templates cannot be built before that step has run.
     */
    @Override
    public void initSetup(Long companyId) {
        addDefaultWorkflows(companyId);
        addDefaultFormTemplates(companyId);
        addDefaultSettings(companyId);
        addDefaultPermissions(companyId);
    }

    /**
     * companyId is not passed on here. Each workflow is created with null as the first argument,
     * its enum key and name, and the descriptor that getDescriptor returns for that same key. The
     * lookups in addDefaultFormTemplates also pass null, so they look in the same place these
     * creations write to.
     */
    private void addDefaultWorkflows(Long companyId) {

        workflowService.createWorkFlow(null, WorkFlowEnum.ASSI_TO_UP_ADMIN.getKey(), WorkFlowEnum.ASSI_TO_UP_ADMIN.getName(), getDescriptor(WorkFlowEnum.ASSI_TO_UP_ADMIN.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.ASSI_TO_REVIEWER_MANAGER.getKey(), WorkFlowEnum.ASSI_TO_REVIEWER_MANAGER.getName(), getDescriptor(WorkFlowEnum.ASSI_TO_REVIEWER_MANAGER.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.PERFORMANCE_REVIEW_SELF_FIRST.getKey(), WorkFlowEnum.PERFORMANCE_REVIEW_SELF_FIRST.getName(), getDescriptor(WorkFlowEnum.PERFORMANCE_REVIEW_SELF_FIRST.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getKey(), WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getName(), getDescriptor(WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getKey(), WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getName(), getDescriptor(WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey(), WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getName(), getDescriptor(WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey()));
        workflowService.createWorkFlow(null, WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey(), WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getName(), getDescriptor(WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey()));

    }

    private void addDefaultFormTemplates(Long companyId) {
        List<Long> sections;
        List<Long> showSettings;
        List<Long> workFlowIds;
        FormTemplateVo formTemplateVo;
        // The workflows are fetched by key in the same order they were created, so workflow1 to
        // workflow7 match the seven createWorkFlow calls. Only the ids of these objects are used
        // below.
        Workflow workflow1 = workflowService.findByName(null, WorkFlowEnum.ASSI_TO_UP_ADMIN.getKey());
        Workflow workflow2 = workflowService.findByName(null, WorkFlowEnum.ASSI_TO_REVIEWER_MANAGER.getKey());
        Workflow workflow3 = workflowService.findByName(null, WorkFlowEnum.PERFORMANCE_REVIEW_SELF_FIRST.getKey());
        Workflow workflow4 = workflowService.findByName(null, WorkFlowEnum.ASSI_TO_UP_ADMIN_360_REVIEW.getKey());
        Workflow workflow5 = workflowService.findByName(null, WorkFlowEnum.ASSI_TO_UP_ADMIN_SHARED_TEAM_MEM.getKey());
        Workflow workflow6 = workflowService.findByName(null, WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey());
        Workflow workflow7 = workflowService.findByName(null, WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey());

        // The three lists are replaced with fresh ones before each template. Without this, section
        // and workflow ids from the previous template would build up in the next template's JSON,
        // because each template's JSON is built from whatever the lists hold at that point.
        sections = new ArrayList<>();
        // showSettings is never filled for any of the four templates, so every template is stored
        // with "showSettings":[].
        showSettings = new ArrayList<>();
        workFlowIds = new ArrayList<>();

        // Each section id is narrowed with intValue() and boxed back into a Long, because the
        // lists hold Long values. This keeps ids that fit in an int unchanged.
        sections.add(Long.valueOf(FormQuestionSectionsEnum.ABOUT_AND_MANAGER.getId().intValue()));
        sections.add(Long.valueOf(FormQuestionSectionsEnum.ABOUT_ONLY.getId().intValue()));
        sections.add(Long.valueOf(FormQuestionSectionsEnum.MANAGER_ONLY.getId().intValue()));
        sections.add(Long.valueOf(FormQuestionSectionsEnum.HR_AND_MANAGER.getId().intValue()));
        sections.add(Long.valueOf(FormQuestionSectionsEnum.HR_ONLY.getId().intValue()));

        // The self-and-manager appraisal template lists all five sections and is linked to
        // workflows 3, 6 and 7 (self first, one-on-one, and self and manager in parallel).
        workFlowIds.add(workflow3.getId());
        workFlowIds.add(workflow6.getId());
        workFlowIds.add(workflow7.getId());

        formTemplateVo = new FormTemplateVo(companyId, "raw_appraisal_template", FormTemplateType.REVIEW_SELF_AND_MANAGER.getId(), FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey(),
                createFormTemplateSettingsJson("com.lantetia.apps.form.template.raw.appraisal.name", "com.lantetia.apps.form.template.raw.appraisal.short.desc", "com.lantetia.apps.form.template.raw.appraisal.long.desc", workFlowIds, sections, showSettings));
        formTemplateService.createTemplate(companyId, formTemplateVo);

        sections = new ArrayList<>();
        showSettings = new ArrayList<>();
        workFlowIds = new ArrayList<>();

        sections.add(Long.valueOf(FormQuestionSectionsEnum.MANAGER_ONLY.getId().intValue()));
        // The 360-degree template uses only the manager section and links only to the 360 review
        // workflow (workflow4).
        workFlowIds.add(workflow4.getId());
        formTemplateVo = new FormTemplateVo(companyId, "upraise_360_review", FormTemplateType.REVIEW_360_DEGREE.getId(), FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey(),
                createFormTemplateSettingsJson("com.lantetia.apps.form.360.review.name", "com.lantetia.apps.form.360.review.short.desc", "com.lantetia.apps.form.360.review.long.desc", workFlowIds, sections, showSettings));
        formTemplateService.createTemplate(companyId, formTemplateVo);


        sections = new ArrayList<>();
        showSettings = new ArrayList<>();
        workFlowIds = new ArrayList<>();
        sections.add(Long.valueOf(FormQuestionSectionsEnum.MANAGER_ONLY.getId().intValue()));
        // The confidential review template links to workflows 1, 2 and 5. The survey template
        // below reuses 1 and 2 but not 5.
        workFlowIds.add(workflow1.getId());
        workFlowIds.add(workflow2.getId());
        workFlowIds.add(workflow5.getId());
        formTemplateVo = new FormTemplateVo(companyId, "raw_single_other_reviewer", FormTemplateType.CONFIDENTIAL_REVIEW.getId(), FormTemplateResponderTypeEnum.OTHER_REVIEWER.getKey(),
                createFormTemplateSettingsJson("com.lantetia.apps.form.template.raw.single.other.reviewer.name", "com.lantetia.apps.form.template.raw.single.other.reviewer.short.desc", "com.lantetia.apps.form.template.raw.single.other.reviewer.long.desc", workFlowIds, sections, showSettings));
        formTemplateService.createTemplate(companyId, formTemplateVo);

        sections = new ArrayList<>();
        showSettings = new ArrayList<>();
        workFlowIds = new ArrayList<>();
        sections.add(Long.valueOf(FormQuestionSectionsEnum.MANAGER_ONLY.getId().intValue()));
        workFlowIds.add(workflow1.getId());
        workFlowIds.add(workflow2.getId());
        // This is the only template with the SELF_REVIEWER responder type. The other three use
        // OTHER_REVIEWER.
        formTemplateVo = new FormTemplateVo(companyId, "raw_single_self_reviewer", FormTemplateType.SURVEY.getId(), FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey(),
                createFormTemplateSettingsJson("com.lantetia.apps.form.template.raw.single.self.reviewer.name", "com.lantetia.apps.form.template.raw.single.self.reviewer.short.desc", "com.lantetia.apps.form.template.raw.single.self.reviewer.long.desc", workFlowIds, sections, showSettings));
        formTemplateService.createTemplate(companyId, formTemplateVo);
    }

    /**
     * Builds one JSON object string holding the three message keys as given, not resolved text,
     * plus three id arrays. Gson's JsonObject keeps insertion order. For example, keys "n", "s",
     * "l" with workflowIds [3,6], sections [1] and no showSettings give
     * {"nameKey":"n","shortDescKey":"s","longDescKey":"l","workflowIds":[3,6],"sections":[1],"showSettings":[]}.
     */
    private String createFormTemplateSettingsJson(String nameKey, String shortDescKey, String longDescKey, List<Long> workFlowIds, List<Long> sections, List<Long> showSettings) {
        JsonObject json = new JsonObject();
        json.add("nameKey", new JsonPrimitive(nameKey));
        json.add("shortDescKey", new JsonPrimitive(shortDescKey));
        json.add("longDescKey", new JsonPrimitive(longDescKey));
        json.add("workflowIds", formatArray(workFlowIds));
        json.add("sections", formatArray(sections));
        json.add("showSettings", formatArray(showSettings));
        return json.toString();
    }

    /**
     * Copies the ids into a Gson array of number primitives in list order. Duplicates are kept,
     * and an empty list yields [].
     */
    private JsonArray formatArray(List<Long> list) {
        JsonArray jsonArray = new JsonArray();
        JsonPrimitive jsonEle;

        for (Long id : list) {
            jsonEle = new JsonPrimitive(id);
            jsonArray.add(jsonEle);
        }
        return jsonArray;
    }

    /**
     * Stores a single setting that turns forms on, with the value passed as the string "true"
     * rather than a boolean.
     */
    private void addDefaultSettings(Long companyId) {
        SettingVo settingVo = new SettingVo(companyId, SettingsEnum.FORM_ENABLED.getSetting(), "true");
        settingService.save(companyId, settingVo);
    }

    private void addDefaultPermissions(Long companyId) {
        // The response starts empty. It is either filled with the module that already exists or
        // replaced by the result of create, so later code can always read the module through
        // getInstance.
        ServiceResponse<PermissionModules> templateCreateResponse = ServiceResponse.createInstance();
        PermissionModulesVo templateCreateVo = new PermissionModulesVo("prm_frm_create_temp",
                "com.lantetia.apps.core.permissions.module.form",
                "com.lantetia.apps.core.permissions.feature.form.createtemplate",
                "com.lantetia.apps.core.permissions.submodule.template",
                true, 1);
        // The lookup uses the id carried by the vo ("prm_frm_create_temp"). Running setup a second
        // time therefore finds this module and reuses it instead of calling create again.
        Optional<PermissionModules> templateCreate = permissionModulesService.findById(templateCreateVo.getId());
        if (templateCreate.isPresent()) {
            templateCreateResponse.setInstance(templateCreate.get());
        } else {
            templateCreateResponse = permissionModulesService.create(templateCreateVo);
        }

        // Same find-or-create pattern as above, for the distribution-creation module with id
        // "prm_frm_create_dist".
        ServiceResponse<PermissionModules> distCreateResponse = ServiceResponse.createInstance();
        PermissionModulesVo distCreateVo = new PermissionModulesVo("prm_frm_create_dist",
                "com.lantetia.apps.core.permissions.module.form",
                "com.lantetia.apps.core.permissions.feature.form.createdist",
                "com.lantetia.apps.core.permissions.submodule.distribution",
                true, 1);
        Optional<PermissionModules> distCreate = permissionModulesService.findById(distCreateVo.getId());
        if (distCreate.isPresent()) {
            distCreateResponse.setInstance(distCreate.get());
        } else {
            distCreateResponse = permissionModulesService.create(distCreateVo);
        }

        // Only roles returned for this company get permission records. If the list is empty, the
        // modules still exist but no grants are written.
        List<Role> roles = roleService.findAll(companyId);
        userService.findByCompanyId(companyId);

        // Roles named NO_ACCESS get no records. USER and COMPANY_OKR are denied, HR_ADMIN and
        // SUPER_ADMIN are allowed. For any other role name, setPermission is not called, so the
        // record is saved with whatever value PermissionsVo holds by default.
        for (Role role : roles) {
            if (!"NO_ACCESS".equals(role.getName())) {
                PermissionsVo templateCreatePermVo = new PermissionsVo();
                templateCreatePermVo.setRole(role);
                templateCreatePermVo.setPermModule(templateCreateResponse.getInstance());
                if ("USER".equals(role.getName()) || "COMPANY_OKR".equals(role.getName())) {
                    templateCreatePermVo.setPermission(Boolean.FALSE);
                } else if ("HR_ADMIN".equals(role.getName()) || "SUPER_ADMIN".equals(role.getName())) {
                    templateCreatePermVo.setPermission(Boolean.TRUE);
                }
                // One record is written per eligible role per module. For roles USER, HR_ADMIN and
                // NO_ACCESS, that is four records: two false ones for USER and two true ones for
                // HR_ADMIN.
                permissionsService.create(companyId, templateCreatePermVo);

                PermissionsVo distCreatePermVo = new PermissionsVo();
                distCreatePermVo.setRole(role);
                // Uses the module resolved earlier through the response, so the grant points at
                // the same module whether it was found or newly created.
                distCreatePermVo.setPermModule(distCreateResponse.getInstance());
                if ("USER".equals(role.getName()) || "COMPANY_OKR".equals(role.getName())) {
                    distCreatePermVo.setPermission(Boolean.FALSE);
                } else if ("HR_ADMIN".equals(role.getName()) || "SUPER_ADMIN".equals(role.getName())) {
                    distCreatePermVo.setPermission(Boolean.TRUE);
                }
                permissionsService.create(companyId, distCreatePermVo);
            }
        }
    }
}
