/*
 * Upgrade step 47 rebuilds directory permissions as finer-grained modules, grouped into team, user
 * and generic submodules. upgrade first creates ten permission modules, one per feature, and
 * attaches options to four of them. It then deletes the old manage and show-menu modules together
 * with their permissions. Modules and options are looked up by ID before they are created, so
 * running the step again adds only the rows that are missing. No state is kept between calls apart
 * from the injected services.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CoreServerUpgrade001 extends UpgradeTask {

    /**
     * Version number this task reports through getUpgradeVersion.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(47);
    private final PermissionModulesService permissionModulesService;
    private final PermissionOptionService permissionOptionService;
    private final PermissionsService permissionsService;
    private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade001.class);

    /**
     * Shared module key for every module this task creates. The three submodule keys below group
     * the modules into team, user and generic sections.
     */
    private static final String MODULE_NAME = "com.lantetia.apps.core.permissions.module.directory";
    private static final String SUB_MODULE_TEAM = "com.lantetia.apps.core.permissions.submodule.teammgmt";
    private static final String SUB_MODULE_USER = "com.lantetia.apps.core.permissions.submodule.usermgmt";
    private static final String SUB_MODULE_GENERIC = "com.lantetia.apps.core.permissions.submodule.generic";

    /**
     * Option name keys for team and user scope. The same keys are reused across several modules,
     * each time under a different option ID.
     */
    private static final String FOR_ALL = "com.lantetia.apps.core.permissions.option.29";
    private static final String FOR_TEAM_MEMBER = "com.lantetia.apps.core.permissions.option.5";
    private static final String FOR_TEAM_LEAD = "com.lantetia.apps.core.permissions.option.6";
    private static final String FOR_INDIRECT_TEAM_LEAD = "com.lantetia.apps.core.permissions.option.7";
    private static final String FOR_SELF = "com.lantetia.apps.core.permissions.option.30";
    private static final String FOR_MANAGER = "com.lantetia.apps.core.permissions.option.31";
    private static final String FOR_INDIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.32";

    /**
     * Option name keys used only by the view-users module.
     */
    private static final String SHOW_ONLY_ACTIVE_USERS = "com.lantetia.apps.core.permissions.option.38";
    private static final String SHOW_ALL_USERS = "com.lantetia.apps.core.permissions.option.39";

    @Inject
    public CoreServerUpgrade001(PermissionModulesService permissionModulesService,
                                 PermissionOptionService permissionOptionService,
                                PermissionsService permissionsService) {
        this.permissionModulesService = permissionModulesService;
        this.permissionOptionService = permissionOptionService;
        this.permissionsService = permissionsService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    /**
     * companyId and mv are not read. Every module is created before any old module is deleted.
     * Each method call creates, or confirms, one module.
     */
    @Override
    public void upgrade(final Long companyId, final UpgradeVersion mv) {
        createNewCreateTeamPermissions();
        createNewEditTeamPermissions();
        createNewViewTeamPermissions();
        createNewDeleteTeamPermissions();
        createNewAddUserPermissions();
        createNewEditUserPermissions();
        createNewViewUserPermissions();
        createNewDesignationPermissions();
        createNewHrmsSyncPermissions();
        createNewRolesPermissions();
        // Runs after all creation, so the old modules are removed only once the new set has been
        // written.
        deleteOldCompanyDirPermissions();
        // Logged at error level, which is how these upgrade tasks record that they have run.
        logger.error("Upgrade VERSION_47 is executed");
    }

    /**
     * Returns the module that already exists with this ID, or the one just created. The result is
     * empty only if the create response holds no instance.
     */
    private Optional<PermissionModules> createPermissionModule(String moduleId, String moduleName, String permName,
                                                               String subModuleName, boolean canEdit, int sequence) {
        Optional<PermissionModules> perModuleOption = permissionModulesService.findById(moduleId);
        if(!perModuleOption.isPresent()) {
            //Create permission module
            PermissionModulesVo permModuleVo = new PermissionModulesVo(moduleId,moduleName, permName, subModuleName, canEdit, sequence);
            ServiceResponse<PermissionModules> response = permissionModulesService.create(permModuleVo);
            // ofNullable turns a create response with no instance into an empty Optional, so
            // createPermissionOptions then does nothing.
            perModuleOption = Optional.ofNullable(response.getInstance());
        }
        return perModuleOption;
    }

    /**
     * Adds options only for the four module IDs handled below, and does nothing when the Optional
     * is empty. An existing module also reaches this method, so a rerun still fills in any missing
     * options.
     */
    private void createPermissionOptions(Optional<PermissionModules> moduleOpt) {
        if(moduleOpt.isPresent()) {
            PermissionModules module = moduleOpt.get();
            // Each case numbers its options 1 to n, with the widest scope first and the narrower
            // ones after it.
            switch (module.getId()) {
                case "prm_comp_dir_edit_team":
                    createPermissionOption("prm_comp_dir_edit_team_for_any", module, FOR_ALL, 1);
                    createPermissionOption("prm_comp_dir_edit_team_for_team_lead", module, FOR_TEAM_LEAD, 2);
                    createPermissionOption("prm_comp_dir_edit_team_for_team_member", module, FOR_TEAM_MEMBER, 3);
                    createPermissionOption("prm_comp_dir_edit_team_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD, 4);
                    break;
                case "prm_comp_dir_delete_team":
                    createPermissionOption("prm_comp_dir_delete_team_for_any", module, FOR_ALL, 1);
                    createPermissionOption("prm_comp_dir_delete_team_for_team_lead", module, FOR_TEAM_LEAD, 2);
                    createPermissionOption("prm_comp_dir_delete_team_for_team_member", module, FOR_TEAM_MEMBER, 3);
                    createPermissionOption("prm_comp_dir_delete_team_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD, 4);
                    break;
                case "prm_comp_dir_edit_users":
                    createPermissionOption("prm_comp_dir_edit_users_for_any", module, FOR_ALL, 1);
                    createPermissionOption("prm_comp_dir_edit_users_for_self", module, FOR_SELF, 2);
                    createPermissionOption("prm_comp_dir_edit_users_dir_mngr", module, FOR_MANAGER, 3);
                    createPermissionOption("prm_comp_dir_edit_users_for_indir_mngr", module, FOR_INDIRECT_MANAGER,4);
                    break;
                case "prm_comp_dir_view_users":
                    createPermissionOption("prm_comp_dir_show_only_active_users", module, SHOW_ONLY_ACTIVE_USERS,1);
                    createPermissionOption("prm_comp_dir_show_all_users", module, SHOW_ALL_USERS, 2);
                    break;
                // Modules with no options, such as create team or add users, reach this branch
                // only if they are passed in. The callers shown pass only the four modules that
                // have options.
                default:break;
            }
        }
    }

    /**
     * Creates the option only if no option with this ID exists. An option that already exists is
     * left as it is, even if its module, name or sequence differ.
     */
    private void createPermissionOption(String optionId, PermissionModules module, String optionName, int sequence) {
        Optional<PermissionOption> permOptionOpt = permissionOptionService.findById(optionId);
        if(!permOptionOpt.isPresent()) {
            PermissionOptionVo vo = new PermissionOptionVo(optionId, module, optionName, sequence);
            permissionOptionService.create(vo);
        }
    }

    /**
     * Team submodule sequence: create 1, view 2, edit 3, delete 4. This module gets no options.
     */
    private void createNewCreateTeamPermissions() {
        createPermissionModule("prm_comp_dir_create_team", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.directory.team.create",
                SUB_MODULE_TEAM, true, 1);
    }

    /**
     * Edit team is sequence 3 and gets four scope options, from any team down to indirect team
     * lead.
     */
    private void createNewEditTeamPermissions() {
        Optional<PermissionModules> moduleOpt = createPermissionModule("prm_comp_dir_edit_team", MODULE_NAME,
            "com.lantetia.apps.core.permissions.feature.directory.team.edit",
                SUB_MODULE_TEAM, true, 3);
        createPermissionOptions(moduleOpt);
    }

    /**
     * View team is sequence 2 with no options.
     */
    private void createNewViewTeamPermissions() {
        createPermissionModule("prm_comp_dir_view_team", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.directory.team.view",
                SUB_MODULE_TEAM, true, 2);
    }

    /**
     * Delete team is sequence 4 and gets the same four scope options as edit team, under its own
     * option IDs.
     */
    private void createNewDeleteTeamPermissions() {
        Optional<PermissionModules> moduleOpt = createPermissionModule("prm_comp_dir_delete_team", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.directory.team.delete",
                SUB_MODULE_TEAM, true, 4);
        createPermissionOptions(moduleOpt);
    }

    /**
     * User submodule sequence: add 1, view 2, edit 3. Add users gets no options.
     */
    private void createNewAddUserPermissions() {
        createPermissionModule("prm_comp_dir_add_users", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.directory.user.add",
                SUB_MODULE_USER, true, 1);
    }

    /**
     * Edit users gets four options: any, self, manager and indirect manager.
     */
    private void createNewEditUserPermissions() {
        Optional<PermissionModules> moduleOpt =  createPermissionModule("prm_comp_dir_edit_users", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.directory.user.edit",
                SUB_MODULE_USER, true, 3);
        createPermissionOptions(moduleOpt);
    }

    /**
     * View users gets two options: show only active users (1) and show all users (2).
     */
    private void createNewViewUserPermissions() {
        Optional<PermissionModules> moduleOpt = createPermissionModule("prm_comp_dir_view_users", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.directory.user.view",
                SUB_MODULE_USER, true, 2);
        createPermissionOptions(moduleOpt);
    }

    /**
     * Generic submodule sequence: roles 1, HRMS sync 2, designation 3. None of the three gets
     * options.
     */
    private void createNewDesignationPermissions() {
        createPermissionModule("prm_comp_dir_manage_designation", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.directory.manage.designation",
                SUB_MODULE_GENERIC, true, 3);
    }

    private void createNewHrmsSyncPermissions() {
        createPermissionModule("prm_comp_dir_manage_hrms_synch", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.directory.manage.hrms",
                SUB_MODULE_GENERIC, true, 2);
    }

    private void createNewRolesPermissions() {
        createPermissionModule("prm_comp_dir_manage_roles_perms", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.directory.manage.roleperm",
                SUB_MODULE_GENERIC, true, 1);
    }

    /**
     * Removes the two modules that the new ones replace. For each, the permission rows tied to the
     * module ID are deleted first, then the module itself.
     */
    private void deleteOldCompanyDirPermissions() {
        //Old company permission implementation
        String managePerm = "prm_comp_dir_manage";
        // null is passed as the first argument, as in every delete call here.
        permissionsService.deleteAllByModuleId(null,managePerm);
        permissionModulesService.delete(managePerm);
        //Old company show menu permission
        String showPerm = "prm_comp_dir_show_menu";
        // Same two-step removal for the old show-menu module.
        permissionsService.deleteAllByModuleId(null,showPerm);
        permissionModulesService.delete(showPerm);
    }

}
