/*
 * Copies directory data (designations, users, roles, role assignments, permissions, settings,
 * labels, units, teams, team members, user history and email preferences) from the old mapping
 * tables into the new entity tables through one ActiveObjects handle passed to each call. Each
 * step that inserts rows records the old-to-new primary key pair in PKMappingService. Later steps
 * resolve foreign keys through that recorded pair, so the referenced kinds must be migrated first:
 * designations before users, users, units and labels before teams, and so on. Self-references
 * (user manager, parent team) get a second pass after all rows of that kind exist. Every step logs
 * progress to MigrationLogService and, on a failed row, logs its identifying fields and rethrows.
 */
package com.lantetia.apps.server.service.migration;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.NotificationTypeEnum;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserHistoryEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.esserver.DesignationMapping;
import com.lantetia.apps.server.persistence.entity.esserver.EmailNotificationsMapping;
import com.lantetia.apps.server.persistence.entity.esserver.LabelMapping;
import com.lantetia.apps.server.persistence.entity.esserver.PermissionsMapping;
import com.lantetia.apps.server.persistence.entity.esserver.RoleMapping;
import com.lantetia.apps.server.persistence.entity.esserver.TeamMapping;
import com.lantetia.apps.server.persistence.entity.esserver.UnitMapping;
import com.lantetia.apps.server.persistence.entity.esserver.UpraiseProperties;
import com.lantetia.apps.server.persistence.entity.esserver.UserMapping;
import com.lantetia.apps.server.persistence.entity.esserver.UserRoleMapping;
import com.lantetia.apps.server.persistence.entity.esserver.UserTeamMapping;
import com.lantetia.apps.server.persistence.entity.esserver.UsrHistoryMapping;
import com.lantetia.apps.server.persistence.entity.notification.EventUnsubscriberEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.server.persistence.entity.settings.SettingEntity;
import com.lantetia.apps.server.utils.MigrationUtil;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.EventUnsubscriberVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionsVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Holds no migration state of its own. The only link between steps is the key mapping kept by
 * pKMappingService, and each public method works on whatever ActiveObjects instance the caller
 * hands in.
 */
@Component
public class DirectoryMigrationService {

    /**
     * Stores old-id to new-id pairs per entity kind. create() is called right after each insert,
     * and getNewId() later turns an old foreign key into the new one. A null old id is passed
     * straight through to getNewId by several callers.
     */
    private final PKMappingService pKMappingService;

    protected final JiraService jiraService;

    private final CommonMigrationService commonMigrationService;

    /**
     * Matches a KEY column against two bound values, which callers fill with the lower-case and
     * upper-case form of one key. For example, "Kr_Enabled" is looked up as "kr_enabled" or
     * "KR_ENABLED", so a stored key in any other mixed case is not found.
     */
    private static final String KEY_QRY = "KEY = ? OR KEY = ?";

    private final MigrationLogService migrationLogService;

    private final PermissionModulesService permissionModulesService;

    private final RoleService roleService;

    private final PermissionsService permissionsService;

    private final UserManager userManager;

    private final TimeZoneService tzService;

    public DirectoryMigrationService(PKMappingService pKMappingService,
                                     JiraService jiraService,
                                     CommonMigrationService commonMigrationService,
                                     MigrationLogService migrationLogService,
                                     PermissionModulesService permissionModulesService,
                                     RoleService roleService,
                                     PermissionsService permissionsService,
                                     UserManager userManager,
                                     TimeZoneService tzService) {
        this.pKMappingService = pKMappingService;
        this.jiraService = jiraService;
        this.commonMigrationService = commonMigrationService;
        this.migrationLogService = migrationLogService;
        this.permissionModulesService = permissionModulesService;
        this.roleService = roleService;
        this.permissionsService = permissionsService;
        this.userManager = userManager;
        this.tzService = tzService;
    }

    /**
     * Streams every old designation row, inserts a DesignationEntity with the same name, deleted
     * flag and external id, and records the key pair. migrateUsers and the history step resolve
     * designation ids through that pair.
     */
    public void migrateDesignations(ActiveObjects ao) {
        migrationLogService.log("### Migrating designations");
        // stream() hands rows to the callback one at a time instead of loading the whole table the
        // way find() does in migrateRoles.
        ao.stream(DesignationMapping.class, item -> {
            DesignationMapping des = item;

            try {
                // DBParam takes column names, and each literal is upper-cased, so "external_id"
                // becomes the column EXTERNAL_ID.
                DesignationEntity designation = ao.create(DesignationEntity.class,
                        new DBParam("name".toUpperCase(), des.getName()),
                        new DBParam("deleted".toUpperCase(), des.getIsDeleted()),
                        new DBParam("external_id".toUpperCase(), des.getExternalId()));

                // Without this pair, the designation_id of migrated users and history rows could
                // not be resolved.
                pKMappingService.create(PKMappingService.ENTITY_DESIGNATION, (long) des.getID(), designation.getId(), ao);
            } catch (Exception e) {
                // Adds the old id and name to the migration log, then rethrows so the failed row
                // is not silently dropped and the exception leaves the stream callback.
                migrationLogService.log(String.format("### Designation migration failed, the data is: \noldId: %s \nname: %s",
                        des.getID(), des.getName()));
                throw e;
            }
        });
    }

    /**
     * Inserts one UserEntity per old user and records the user key pair, then sets managers in a
     * second pass. Designations must already be migrated because the designation id is resolved
     * here.
     */
    public void migrateUsers(ActiveObjects ao) {
        migrationLogService.log("### Migrating users");
        // Selects only the columns named by UserMappingColumns rather than the whole row.
        String querySelect = MigrationUtil.getColumns(MigrationUtil.UserMappingColumns.class);
        ao.stream(UserMapping.class,
                Query.select(querySelect),
                item -> {
                    UserMapping oldUser = item;

                    try {
                        // A user without a designation passes null to getNewId, and the result is
                        // stored as the new designation_id.
                        Long oldDesignationId = oldUser.getDesignation() != null ? Long.valueOf(oldUser.getDesignation().getID()) : null;
                        Long designationId = pKMappingService.getNewId(PKMappingService.ENTITY_DESIGNATION, oldDesignationId, ao);

                        // Looks up the time zone by the old username, which is also stored below
                        // as the new key.
                        String timeZone = getUserTimeZone(oldUser.getUsername());
                        // Prefers the Jira username and falls back to the old username when it is
                        // blank. For example, username "jdoe" with Jira username "j.doe" gives
                        // "j.doe", while an empty Jira username gives "jdoe". The display name
                        // falls back the same way on the next line.
                        String userName = StringUtils.isNotBlank(oldUser.getJiraUsername()) ? oldUser.getJiraUsername() : oldUser.getUsername();
                        String fullName = StringUtils.isNotBlank(oldUser.getFullName()) ? oldUser.getFullName() : oldUser.getUsername();
                        // KEY keeps the old username unchanged, so getUserTimeZone and later
                        // lookups by key use the same value.
                        UserEntity user = ao.create(UserEntity.class,
                                new DBParam("key".toUpperCase(), oldUser.getUsername()),
                                new DBParam("username".toUpperCase(), userName),
                                new DBParam("display_name".toUpperCase(), fullName),
                                new DBParam("designation_id".toUpperCase(), designationId),
                                new DBParam("status".toUpperCase(), oldUser.getStatus()),
                                new DBParam("time_zone".toUpperCase(), timeZone),
                                new DBParam("external_id".toUpperCase(), oldUser.getExternalId()),
                                new DBParam("created".toUpperCase(), oldUser.getCreated()),
                                new DBParam("created_by".toUpperCase(), oldUser.getCreator()),
                                new DBParam("modified".toUpperCase(), oldUser.getModified()),
                                new DBParam("modified_by".toUpperCase(), oldUser.getModifiedBy()));

                        // Later steps (managers, roles, teams, history, notifications) depend on
                        // this pair to find the new user.
                        pKMappingService.create(PKMappingService.ENTITY_USER, (long) oldUser.getID(), user.getId(), ao);
                    } catch (Exception e) {
                        migrationLogService.log(String.format("### User migration failed, the data is: \noldId: %s \nkey: %s \nstatus: %s",
                                oldUser.getID(), oldUser.getUsername(), oldUser.getStatus()));
                        throw e;
                    }
                });

        // Managers are set only after the stream has created every user, because a manager row may
        // come later in the stream than the users who report to it.
        updateUsersManager(ao);
    }

    /**
     * Returns the user's own time zone from JiraService when it is not blank. Otherwise it asks
     * Jira's TimeZoneService for the default time zone in the context of the user found by key.
     * The result is null only when both sources give nothing.
     */
    private String getUserTimeZone(String key) {
        String timeZone = null;
        // The first argument is passed as null and the last as false. Their meaning is defined in
        // JiraService.
        User jiraUser = jiraService.getUser(null, key, false);
        if (jiraUser != null) {
            timeZone = jiraUser.getTimeZone();
        }

        if (StringUtils.isBlank(timeZone)) {
            ApplicationUser user = userManager.getUserByKey(key);
            JiraServiceContext jiraContext = new JiraServiceContextImpl(user);
            TimeZoneInfo tzInfo = tzService.getDefaultTimeZoneInfo(jiraContext);
            // Keeps the blank or null value from the first lookup when no default time zone info
            // is returned.
            timeZone = tzInfo != null ? tzInfo.getTimeZoneId() : timeZone;
        }
        return timeZone;
    }

    /**
     * Second pass over old users that have a manager. It resolves both the user and the manager to
     * new ids and links the new rows. It has to run after every user and its key pair exist.
     */
    private void updateUsersManager(ActiveObjects ao) {
        migrationLogService.log("### Updating users manager");
        // Only ID and MANAGER_ID are selected, which is all the lookup below needs.
        String querySelect = String.join(", ",
                MigrationUtil.UserMappingColumns.ID.name(),
                MigrationUtil.UserMappingColumns.MANAGER_ID.name());
        ao.stream(UserMapping.class,
                Query.select(querySelect).where("MANAGER_ID IS NOT NULL"),
                item -> {
                    UserMapping oldUser = item;

                    try {
                        // Stays null when the manager reference cannot be loaded, even though the
                        // query only selects rows with a MANAGER_ID.
                        Long oldManagerId = oldUser.getManager() != null ? Long.valueOf(oldUser.getManager().getID()) : null;
                        Long managerId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, oldManagerId, ao);

                        Long newUserId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldUser.getID(), ao);
                        // Both entities are loaded by their new ids. The manager is attached as an
                        // entity, and save() writes the change.
                        UserEntity newUser = ao.get(UserEntity.class, newUserId);
                        UserEntity newUserManager = ao.get(UserEntity.class, managerId);
                        newUser.setManager(newUserManager);
                        newUser.save();
                    } catch (Exception e) {
                        migrationLogService.log(String.format("### User manager migration failed, the data is: \noldId: %s \nkey: %s \nmanager: %s",
                                oldUser.getID(), oldUser.getUsername(), oldUser.getManager() != null ? oldUser.getManager().getID() : null));
                        throw e;
                    }
                });
    }

    /**
     * Loads all old roles with find() and inserts a RoleEntity for each. Creation and modification
     * are stamped with one shared timestamp and the "System" actor, instead of audit values from
     * the old row.
     */
    public void migrateRoles(ActiveObjects ao) {
        migrationLogService.log("### Migrating roles");
        RoleMapping[] mappings = ao.find(RoleMapping.class);
        // The timestamp is taken once before the loop, so every migrated role gets the same
        // created and modified time.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(("UTC")));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        for (RoleMapping oldRole : mappings) {

            try {
                RoleEntity entity = ao.create(RoleEntity.class,
                        new DBParam("name".toUpperCase(), oldRole.getName()),
                        new DBParam("label".toUpperCase(), oldRole.getLabel()),
                        new DBParam("is_default".toUpperCase(), oldRole.getIsDefault()),
                        new DBParam("deleted".toUpperCase(), oldRole.getDeleted()),
                        new DBParam("can_edit_permissions".toUpperCase(), oldRole.getIsEditPermission()),
                        new DBParam("created".toUpperCase(), current),
                        new DBParam("created_by".toUpperCase(), "System"),
                        new DBParam("modified".toUpperCase(), current),
                        new DBParam("modified_by".toUpperCase(), "System"));

                // migrateUserRoleMapping, migratePermissions and history role ids resolve through
                // this pair, so roles must be migrated before them.
                pKMappingService.create(PKMappingService.ENTITY_ROLE, (long) oldRole.getID(), entity.getId(), ao);
            } catch (Exception e) {
                migrationLogService.log(String.format("### Role migration failed, the data is: \noldId: %s \nname: %s",
                        oldRole.getID(), oldRole.getName()));
                throw e;
            }
        }
    }

    /**
     * Re-creates user-role links by turning the old role and user references into new ids. Both
     * roles and users must have been migrated first.
     */
    public void migrateUserRoleMapping(ActiveObjects ao) {
        migrationLogService.log("### Migrating users roles mapping");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.UserRoleMappingColumns.class);
        ao.stream(UserRoleMapping.class,
                Query.select(querySelect),
                item -> {
                    UserRoleMapping oldUserRoleMapping = item;
                    try {
                        Long newRoleId = pKMappingService.getNewId(PKMappingService.ENTITY_ROLE,
                                oldUserRoleMapping.getRole() != null ? Long.valueOf(oldUserRoleMapping.getRole().getID()) : null, ao);

                        Long newUserId = pKMappingService.getNewId(PKMappingService.ENTITY_USER,
                                oldUserRoleMapping.getUser() != null ? Long.valueOf(oldUserRoleMapping.getUser().getID()) : null, ao);

                        // A link is inserted only when both ids resolve. Otherwise the row is
                        // logged and skipped, and the step carries on.
                        if (newRoleId != null && newUserId != null) {
                            ao.create(UserRoleEntity.class,
                                    new DBParam("role_id".toUpperCase(), newRoleId),
                                    new DBParam("user_id".toUpperCase(), newUserId));
                        } else {
                            migrationLogService.log(String.format("### We are skipping UserRole migration for the old id: %s due to the data is: " +
                                            "\noldRoleId: %s \noldUserId: %snewRoleId: %s \nnewUserId: %s",
                                    oldUserRoleMapping.getID(), oldUserRoleMapping.getRole() != null ? oldUserRoleMapping.getRole().getID() : null,
                                    oldUserRoleMapping.getUser() != null ? oldUserRoleMapping.getUser().getID() : null, newRoleId, newUserId));
                        }
                    } catch (Exception e) {
                        migrationLogService.log(String.format("### UserRole migration failed, the data is: \noldRoleId: %s \noldUserId: %s",
                                oldUserRoleMapping.getRole() != null ? oldUserRoleMapping.getRole().getID() : null,
                                oldUserRoleMapping.getUser() != null ? oldUserRoleMapping.getUser().getID() : null));
                        throw e;
                    }
                });
    }

    /**
     * Copies every old permission row to PermissionsEntity, renaming some module and option ids on
     * the way. It then grants two extra modules to the SUPER_ADMIN and HR_ADMIN roles through the
     * permission services. Roles must be migrated first.
     */
    public void migratePermissions(ActiveObjects ao) {
        migrationLogService.log("### Migrating permissions");
        // Maps old option ids to their new names. Option ids not listed are kept as they are.
        HashMap<String, String> optionsMap = new HashMap<>();
        optionsMap.put("prm_okr_reopen_indi_obj_grades_for_dir_mngr", "prm_okr_reopen_indi_obj_for_dir_mngr");
        optionsMap.put("prm_okr_reopen_indi_obj_grades_for_indir_mngr", "prm_okr_reopen_indi_obj_for_indir_mngr");
        optionsMap.put("prm_okr_reopen_indi_obj_grades_for_owner", "prm_okr_reopen_indi_obj_for_owner");
        optionsMap.put("prm_okr_reopen_indi_obj_grades_for_creator", "prm_okr_reopen_indi_obj_for_creator");
        optionsMap.put("prm_okr_reopen_indi_obj_grades_for_any", "prm_okr_reopen_indi_obj_for_any");
        optionsMap.put("prm_frm_view_temp_for_default", "prm_frm_view_temp_default_temp");

        // Maps old module ids to new ones. Only one module id is renamed, and the rest are copied
        // unchanged by getModuleId.
        HashMap<String, String> moduleMap = new HashMap<>();
        moduleMap.put("prm_okr_manage_settings", "prm_okr_manage_setting");

        PermissionsMapping[] mappings = ao.find(PermissionsMapping.class);
        for (PermissionsMapping mapping : mappings) {
            // The role lookup runs before the try block, so a failure here is not written to the
            // migration log by this method.
            Long oldRoleId = (long) mapping.getRole().getID();
            Long newRoleId = pKMappingService.getNewId(PKMappingService.ENTITY_ROLE, oldRoleId, ao);

            String moduleId = getModuleId(moduleMap, mapping);
            // A row with no option reference keeps a null option id, and the rename below is
            // skipped.
            String optionId = mapping.getPermOpts() == null ? null : mapping.getPermOpts().getId();

            // Example: "prm_frm_view_temp_for_default" becomes "prm_frm_view_temp_default_temp",
            // while an id not in the map, such as "prm_x", stays "prm_x".
            if (optionId != null) {
                optionId = optionsMap.containsKey(optionId) ? optionsMap.get(optionId) : optionId;
            }

            try {
                ao.create(PermissionsEntity.class,
                        new DBParam("role_id".toUpperCase(), newRoleId),
                        new DBParam("permission".toUpperCase(), mapping.getPermission()),
                        new DBParam("perm_module_id".toUpperCase(), moduleId),
                        new DBParam("perm_opts_id".toUpperCase(), optionId),
                        new DBParam("created".toUpperCase(), mapping.getCreated()),
                        new DBParam("created_by".toUpperCase(), mapping.getCreator()),
                        new DBParam("modified".toUpperCase(), mapping.getModified()),
                        new DBParam("modified_by".toUpperCase(), mapping.getModifiedBy()));
            } catch (Exception e) {
                migrationLogService.log(String.format("### Permissions migration failed, the data is: \noldId: %s \nmodule: %s \noption: %s \noldRoleId: %s",
                        mapping.getID(), moduleId, optionId, oldRoleId));
                throw e;
            }
        }
        // Runs after the loop, so the defaults are added on top of the copied permissions. Roles
        // come from RoleService, not from the old tables.
        List<Role> roles = roleService.findAll(null);
        addDefaultPermissionsForEditRole(roles);
        createDefaultUnitPermissions(roles);
    }

    /**
     * When the "prm_comp_dir_edit_user_role" module exists, grants it to every role named
     * SUPER_ADMIN or HR_ADMIN. It does nothing if the module is not found.
     */
    private void addDefaultPermissionsForEditRole(List<Role> roles) {
        Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_edit_user_role");
        if (!companyDirOpt.isPresent()) {
            return;
        }

        PermissionModules module = companyDirOpt.get();

        // A null role list is treated as empty, so no permission is created.
        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            // Only the two listed names fall into createPermission. Any other role name skips the
            // switch without a default branch.
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role, module);
                    break;
            }
        }
    }

    /**
     * Same pattern as addDefaultPermissionsForEditRole, but for the "prm_comp_dir_manage_units"
     * module. Both run once per migratePermissions call, so each qualifying role gets one row per
     * module.
     */
    private void createDefaultUnitPermissions(List<Role> roles) {
        Optional<PermissionModules> unitOpt = permissionModulesService.findById("prm_comp_dir_manage_units");
        if (!unitOpt.isPresent()) {
            return;
        }

        PermissionModules module = unitOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role, module);
                    break;
            }
        }
    }

    /**
     * Builds a PermissionsVo from the role and module with Boolean.TRUE as the second argument and
     * null as the last, then saves it through PermissionsService instead of writing the entity
     * directly.
     */
    private void createPermission(Role role, PermissionModules module) {
        PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role),
                Boolean.TRUE,
                PermissionModulesVo.populate(module),
                null);
        permissionsService.create(null, permissionsVo);
    }

    /**
     * Returns the renamed module id when moduleMap has one. For example, "prm_okr_manage_settings"
     * gives "prm_okr_manage_setting", and any other id is returned as it is.
     */
    private String getModuleId(HashMap<String, String> moduleMap, PermissionsMapping mapping) {
        return moduleMap.containsKey(mapping.getPermModule().getId()) ? moduleMap.get(mapping.getPermModule().getId()) : mapping.getPermModule().getId();
    }

    /**
     * Fills settings in four phases: copy old values into existing setting rows, force fixed
     * values, create or update required settings, then convert and copy special settings. Each
     * phase reads old values from UpraiseProperties and writes to SettingEntity.
     */
    public void migrateProperties(ActiveObjects ao) {
        migrationLogService.log("### Migrating Settings");
        // The key is the new setting key and the value is the old property key it copies from. For
        // example, the setting "create_okr_label" takes its value from the old "CREATE_OBJ_LABEL"
        // or "create_obj_label" property.
        HashMap<String, String> propCopyMap = new HashMap<>();
        propCopyMap.put("create_feedback_label", "create_feedback_label");
        propCopyMap.put("create_okr_label", "CREATE_OBJ_LABEL");
        propCopyMap.put("default_cf_enabled", "default_cf_enabled");
        propCopyMap.put("default_issue_panel_enabled", "default_issue_panel_enabled");
        propCopyMap.put("default_okr_enabled", "default_okr_enabled");
        propCopyMap.put("feedback_default_visibility", "feedback_default_visibility");
        propCopyMap.put("feedback_enabled", "feedback_enabled");
        propCopyMap.put("form_enabled", "form_enabled");
        propCopyMap.put("issue_as_kr_enabled", "issue_as_kr_enabled");
        propCopyMap.put("jql_cron_expression", "KR_PROG_CRON_EXPRESSION");
        propCopyMap.put("kr_enabled", "kr_enabled");
        propCopyMap.put("limited_rollout", "IS_LIMITED_ROLLOUT");
        propCopyMap.put("link_issue_action_metric", "LINK_ISSUE_ACTION_METRIC");
        propCopyMap.put("link_issue_action_todo", "LINK_ISSUE_ACTION_TODO");
        propCopyMap.put("link_issue_to_feedback", "link_issue_to_feedback");
        propCopyMap.put("link_kr_to_feedback", "link_kr_to_feedback");
        propCopyMap.put("link_objective_to_feedback", "link_objective_to_feedback");
        propCopyMap.put("okr_conf_status_manual_enabled", "MANUAL_CONF_STATUS_ENABLED");
        propCopyMap.put("okr_enabled", "okr_enabled");
        propCopyMap.put("OKR_HIERARCHY_VISIBILITY_ENABLED", "OKR_HIERARCHY_VISIBILITY_ENABLED");
        propCopyMap.put("OKR_MULTIPLE_ALLIGNMENT_ENABLED", "OKR_MULTIPLE_ALLIGNMENT_ENABLED");
        propCopyMap.put("okr_reminders_enabled", "OKR_REMINDERS_ENABLED");
        propCopyMap.put("okr_type_company_enabled", "OKR_TYPE_COMPANY_ENABLED");
        propCopyMap.put("okr_type_company_name", "OKR_TYPE_COMPANY_NAME");
        propCopyMap.put("okr_type_individual_enabled", "OKR_TYPE_INDIVIDUAL_ENABLED");
        propCopyMap.put("okr_type_individual_name", "OKR_TYPE_INDIVIDUAL_NAME");
        propCopyMap.put("okr_type_team_enabled", "OKR_TYPE_TEAM_ENABLED");
        propCopyMap.put("okr_type_team_name", "OKR_TYPE_TEAM_NAME");
        propCopyMap.put("organisation_name", "organisation_name");
        propCopyMap.put("progress_calculation_metric", "PROGRESS_CALCULATION_METRIC");
        propCopyMap.put("team_type_as_obj_level_enabled", "TEAM_TYPE_AS_OBJ_LEVEL_ENABLED");
        propCopyMap.put("issue_panel_enabled_exceptions", "issue_panel_enabled_exceptions");
        propCopyMap.put("cf_enabled_exceptions", "cf_enabled_exceptions");
        propCopyMap.put("okr_enabled_exceptions", "okr_enabled_exceptions");

        // Settings in this map are overwritten with a fixed string whatever the old data held:
        // calendar_enabled becomes "FALSE" and the SHOW_OKR_WEIGHT setting becomes "true".
        HashMap<String, String> propSetValueMap = new HashMap<>();
        propSetValueMap.put("calendar_enabled", "FALSE");
        propSetValueMap.put(SettingsEnum.SHOW_OKR_WEIGHT.getSetting(), Boolean.TRUE.toString());

        // Settings here are updated when they already exist and created when they do not, by
        // createRequiredProperties. Key and value name the new and old keys as in propCopyMap.
        HashMap<String, String> propCreateMap = new HashMap<>();
        propCreateMap.put("GROUP_ACCESS_DEFAULT", "GROUP_ACCESS_DEFAULT");
        propCreateMap.put("GROUP_ACCESS_EXCEPTIONS", "GROUP_ACCESS_EXCEPTIONS");
        propCreateMap.put("okr_conf_status_score_enabled", "CONF_STATUS_SCORES_ENABLED");
        propCreateMap.put("UPRAISE_ACCESS", "UPRAISE_ACCESS");
        propCreateMap.put("SUPPORT_MULTIPLE_UNITS", "SUPPORT_MULTIPLE_UNITS");
        propCreateMap.put("UNIT_OKR_VISIBILITY", "UNIT_OKR_VISIBILITY");
        propCreateMap.put("SFTP_ENABLED", "SFTP_ENABLED");
        propCreateMap.put("SFTP_HOST", "SFTP_HOST");
        propCreateMap.put("SFTP_PORT", "SFTP_PORT");
        propCreateMap.put("SFTP_USER", "SFTP_USER");
        propCreateMap.put("SFTP_PASSWORD", "SFTP_PASSWORD");
        propCreateMap.put("SFTP_FILE_DIR", "SFTP_FILE_DIR");

        // Only setting rows that already exist are visited, so a key in propCopyMap without a
        // SettingEntity row is neither created nor copied here.
        SettingEntity[] mappings = ao.find(SettingEntity.class);
        for (SettingEntity mapping : mappings) {

            try {

                // The old key is searched in both lower-case and upper-case form through KEY_QRY.
                if (propCopyMap.containsKey(mapping.getKey())) {
                    UpraiseProperties[] properties = ao.find(UpraiseProperties.class,
                            Query.select().where(KEY_QRY, propCopyMap.get(mapping.getKey()).toLowerCase(), propCopyMap.get(mapping.getKey()).toUpperCase()));
                    if (properties != null && properties.length > 0) {
                        migrationLogService.log(String.format("### Copying property %s", mapping.getKey()));
                        // When more than one old row matches, only the first returned is used.
                        UpraiseProperties property = properties[0];
                        // A null old value is stored as an empty string rather than null.
                        mapping.setValue(property.getValue() == null ? StringUtils.EMPTY : property.getValue());
                        mapping.save();
                    }
                }

                // Runs after the copy, so a key in both maps would end with the fixed value.
                if (propSetValueMap.containsKey(mapping.getKey())) {
                    migrationLogService.log(String.format("### Updating property %s", mapping.getKey()));
                    mapping.setValue(propSetValueMap.get(mapping.getKey()));
                    mapping.save();
                }
            } catch (Exception e) {
                migrationLogService.log(String.format("### Setting migration failed, the data is: \nkey: %s \nvalue: %s",
                        mapping.getKey(), mapping.getValue()));
                throw e;
            }
        }

        // Required settings, converted settings and custom field attribute settings are handled
        // after the loop and read the old table by their own queries.
        createRequiredProperties(ao, propCreateMap);
        saveConvertedValueForProperties(ao);
        copyCustomFieldAttributes(ao);
    }

    /**
     * Copies every old property whose key matches the OBJ_ATTR_CONFIG pattern into a setting with
     * the same key. It updates the first existing setting or creates one stamped with the current
     * time and "System".
     */
    private void copyCustomFieldAttributes(ActiveObjects ao) {
        // In SQL LIKE the underscore matches any single character and % matches any run of
        // characters, so keys containing OBJ_ATTR_CONFIG followed by at least one more character
        // anywhere in the key are selected.
        final String val = "%OBJ_ATTR_CONFIG_%";
        UpraiseProperties[] properties = ao.find(UpraiseProperties.class, Query.select().where("KEY LIKE ?", val));

        if (properties != null && properties.length > 0) {
            for(UpraiseProperties old: properties) {
                try {
                    migrationLogService.log(String.format("### property %s found in old success", old.getKey()));

                    // The setting is matched by the exact key, unlike the case-variant lookup
                    // through KEY_QRY.
                    SettingEntity[] settings = ao.find(SettingEntity.class, Query.select().where("KEY = ?", old.getKey()));
                    if (settings != null && settings.length > 0) {
                        migrationLogService.log(String.format("### updating property %s as %s found in old success",
                                old.getKey(), old.getValue()));
                        SettingEntity setting = settings[0];
                        setting.setValue(old.getValue());
                        setting.save();
                    } else {
                        migrationLogService.log(String.format("### adding property %s as %s found in old success",
                                old.getKey(), old.getValue()));

                        // Only key and value are passed to create(). Audit fields are set
                        // afterwards and need the second save() to be written.
                        SettingEntity entity = ao.create(SettingEntity.class,
                                new DBParam("key".toUpperCase(), old.getKey()),
                                new DBParam("value".toUpperCase(), old.getValue()));
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(("UTC")));
                        Timestamp current = new Timestamp(cal.getTimeInMillis());
                        entity.setCreated(current);
                        entity.setCreatedBy("System");
                        entity.setModified(current);
                        entity.setModifiedBy("System");
                        entity.save();
                    }
                } catch (Exception e) {
                    migrationLogService.log(String.format("### CF Attribute Setting migration failed, the data is: \nkey: %s \nvalue: %s",
                            old.getKey(), old.getValue()));
                    throw e;
                }
            }
        }
    }

    /**
     * Reads the old PROGRESS_CALCULATION_EPIC and PROGRESS_CALCULATION_NON_EPIC values, converts
     * each through CommonMigrationService, and writes the result into the matching lower-case
     * setting.
     */
    private void saveConvertedValueForProperties(ActiveObjects ao) {
        HashMap<String, String> propConvertValueMap = new HashMap<>();
        propConvertValueMap.put("progress_calculation_epic", "PROGRESS_CALCULATION_EPIC");
        propConvertValueMap.put("progress_calculation_non_epic", "PROGRESS_CALCULATION_NON_EPIC");

        propConvertValueMap.forEach((key, val) -> {

            try {
                // Unlike KEY_QRY, only the exact upper-case old key is searched here.
                UpraiseProperties[] properties = ao.find(UpraiseProperties.class, Query.select().where("KEY = ?", val));
                if (properties != null && properties.length > 0) {
                    migrationLogService.log(String.format("### property %s found in old success", val));
                    UpraiseProperties property = properties[0];

                    // Stays empty only if val matches neither branch, which cannot happen for the
                    // two entries put above.
                    String newValue = StringUtils.EMPTY;
                    if (val.equals("PROGRESS_CALCULATION_EPIC")) {
                        newValue = commonMigrationService.getEpicProgressJson(property.getValue());
                    } else if (val.equals("PROGRESS_CALCULATION_NON_EPIC")) {
                        newValue = commonMigrationService.getNonEpicProgressJson(property.getValue());
                    }

                    // Only an existing setting is updated. If no row with the exact key exists,
                    // the converted value is dropped.
                    SettingEntity[] settings = ao.find(SettingEntity.class, Query.select().where("KEY = ?", key));
                    if (settings != null && settings.length > 0) {
                        migrationLogService.log(String.format("### updating property %s as %s found in old success",
                                key, newValue));
                        SettingEntity setting = settings[0];
                        setting.setValue(newValue);
                        setting.save();
                    }
                }
            } catch (Exception e) {
                migrationLogService.log(String.format("### saveConvertedValueForProperties Setting migration failed, the data is: \nkey: %s \nvalue: %s",
                        key, val));
                throw e;
            }
        });
    }

    /**
     * For each entry, when the old property exists, it updates the matching setting or creates it
     * with "System" audit fields. Keys are matched in lower- or upper-case form on both tables. If
     * the old property is absent, nothing is written for that key.
     */
    private void createRequiredProperties(ActiveObjects ao, HashMap<String, String> propCreateMap) {
        propCreateMap.forEach((key, val) -> {

            try {
                UpraiseProperties[] properties = ao.find(UpraiseProperties.class, Query.select().where(KEY_QRY, val.toLowerCase(), val.toUpperCase()));
                if (properties != null && properties.length > 0) {
                    migrationLogService.log(String.format("### property %s found in old success", val));
                    UpraiseProperties property = properties[0];

                    // The first matching setting is updated and any further rows with the same key
                    // are left alone.
                    SettingEntity[] settings = ao.find(SettingEntity.class, Query.select().where(KEY_QRY, key.toLowerCase(), key.toUpperCase()));
                    if (settings != null && settings.length > 0) {
                        migrationLogService.log(String.format("### updating property %s as %s found in old success",
                                key, val));
                        SettingEntity setting = settings[0];
                        String value = property.getValue();
                        // GROUP_ACCESS_DEFAULT is the only key whose value is converted. The same
                        // check is repeated in the create branch below so both paths store the
                        // converted value.
                        if (key.equalsIgnoreCase("GROUP_ACCESS_DEFAULT")) {
                            value = getDefaultgroupAccessValue(value);
                        }
                        setting.setValue(value);
                        setting.save();
                    } else {
                        migrationLogService.log(String.format("### adding property %s as %s found in old success",
                                key, val));
                        String value = property.getValue();
                        if (key.equalsIgnoreCase("GROUP_ACCESS_DEFAULT")) {
                            value = getDefaultgroupAccessValue(value);
                        }
                        SettingEntity entity = ao.create(SettingEntity.class,
                                new DBParam("key".toUpperCase(), key),
                                new DBParam("value".toUpperCase(), value));

                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(("UTC")));
                        Timestamp current = new Timestamp(cal.getTimeInMillis());
                        entity.setCreated(current);
                        entity.setCreatedBy("System");
                        entity.setModified(current);
                        entity.setModifiedBy("System");
                        entity.save();
                    }
                }
            } catch (Exception e) {
                migrationLogService.log(String.format("### createRequiredProperties Setting migration failed, the data is: "
                                + "\nkey: %s \nvalue: %s",
                        key, val));
                throw e;
            }
        });
    }

    /**
     * Converts "1" to "false" and "2" to "true", ignoring case. Any other value, such as "true" or
     * "3", is returned unchanged. A null value makes equalsIgnoreCase throw, which is logged and
     * rethrown.
     */
    private String getDefaultgroupAccessValue(String oldValue) {
        String value = oldValue;
        try {
            if (value.equalsIgnoreCase("1")) {
                value = "false";
            } else if (value.equalsIgnoreCase("2")) {
                value = "true";
            }

        } catch (Exception e) {
            migrationLogService.log(String.format("### Default group access setting migration failed, the data is: \nvalue: %s",
                    oldValue));
            throw e;
        }
        return value;
    }

    /**
     * Streams the old labels into LabelEntity rows, all marked not deleted and stamped with one
     * shared timestamp and "System". It records key pairs that migrateTeams needs to resolve label
     * references.
     */
    public void migrateLabels(ActiveObjects ao) {
        migrationLogService.log("### Migrating labels");
        // Computed once outside the callback, so every label gets the same created and modified
        // time.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(("UTC")));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        ao.stream(LabelMapping.class, item -> {
            LabelMapping oldLabel = item;

            try {
                LabelEntity label = ao.create(LabelEntity.class,
                        new DBParam("name".toUpperCase(), oldLabel.getName()),
                        new DBParam("type".toUpperCase(), oldLabel.getType()),
                        new DBParam("deleted".toUpperCase(), Boolean.FALSE),
                        new DBParam("created".toUpperCase(), current),
                        new DBParam("created_by".toUpperCase(), "System"),
                        new DBParam("modified".toUpperCase(), current),
                        new DBParam("modified_by".toUpperCase(), "System"));

                // label.getID() is used here where other steps call getId(). Both supply the new
                // primary key to the mapping.
                pKMappingService.create(PKMappingService.ENTITY_LABEL, (long) oldLabel.getID(), label.getID(), ao);
            } catch (Exception e) {
                migrationLogService.log(String.format("### Labels migration failed, the data is: \noldId: %s \nname: %s \ntype: %s",
                        oldLabel.getID(), oldLabel.getName(), oldLabel.getType()));
                throw e;
            }
        });
    }

    /**
     * Creates a TeamEntity per old team with its lead, unit and label mapped to new ids, then sets
     * parents in a second pass. Users, units and labels must be migrated first for these
     * references to resolve.
     */
    public void migrateTeams(ActiveObjects ao) {
        migrationLogService.log("### Migrating teams");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.TeamMappingColumns.class);
        ao.stream(TeamMapping.class, Query.select(querySelect), item -> {
            TeamMapping oldTeam = item;

            try {
                // Each optional reference that is null passes null to getNewId, and the result is
                // stored as the new column value.
                Long oldLeadId = oldTeam.getTeamLead() != null ? Long.valueOf(oldTeam.getTeamLead().getID()) : null;
                Long leadId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, oldLeadId, ao);

                Long oldUnitId = oldTeam.getUnit() != null ? Long.valueOf(oldTeam.getUnit().getID()) : null;
                Long unitId = pKMappingService.getNewId(PKMappingService.ENTITY_UNIT, oldUnitId, ao);

                Long oldLabelId = oldTeam.getLabel() != null ? Long.valueOf(oldTeam.getLabel().getID()) : null;
                Long labelId = pKMappingService.getNewId(PKMappingService.ENTITY_LABEL, oldLabelId, ao);

                // A blank name is replaced with a generated one. For example, old team 42 with an
                // empty name becomes "Migrated Team - 42".
                String teamName = StringUtils.isNotBlank(oldTeam.getName()) ? oldTeam.getName() : "Migrated Team - " + oldTeam.getID();
                TeamEntity teamEntity = ao.create(TeamEntity.class,
                        new DBParam("name".toUpperCase(), teamName),
                        new DBParam("description".toUpperCase(), oldTeam.getDescription()),
                        new DBParam("deleted".toUpperCase(), oldTeam.getIsDeleted()),
                        new DBParam("label_id".toUpperCase(), labelId),
                        new DBParam("lead_id".toUpperCase(), leadId),
                        new DBParam("jira_groups".toUpperCase(), oldTeam.getJiraGroups()),
                        new DBParam("is_active".toUpperCase(), oldTeam.getIsActive()),
                        new DBParam("external_id".toUpperCase(), oldTeam.getExternalId()),
                        new DBParam("unit_id".toUpperCase(), unitId));

                // updateParentTeam, migrateTeamUsers and team ids inside user history all resolve
                // through this pair.
                pKMappingService.create(PKMappingService.ENTITY_TEAM, oldTeam.getID(), teamEntity.getId(), ao);
            } catch (Exception e) {
                migrationLogService.log(String.format("### Teams migration failed, the data is: \noldId: %s \nname: %s"
                                + " \noldLeadId: %s \noldLabelId: %s \noldUnitId: %s \njiraGroups: %s",
                        oldTeam.getID(), oldTeam.getName(),
                        oldTeam.getTeamLead() != null ? oldTeam.getTeamLead().getID() : null,
                        oldTeam.getLabel() != null ? oldTeam.getLabel().getID() : null,
                        oldTeam.getUnit() != null ? oldTeam.getUnit().getID() : null,
                        oldTeam.getJiraGroups()));
                throw e;
            }
        });
        // Parents are set only after every team exists, because a parent may come later in the
        // stream than its children.
        updateParentTeam(ao);
    }

    /**
     * Second pass over old teams with a parent team. It maps both ids and links the new team to
     * its new parent with save(). Only ID and PARENT_TEAM_ID are selected, and rows without a
     * parent are filtered in SQL.
     */
    private void updateParentTeam(ActiveObjects ao) {
        migrationLogService.log("### Updating parent team Id");
        String querySelect = String.join(", ",
                MigrationUtil.TeamMappingColumns.ID.name(),
                MigrationUtil.TeamMappingColumns.PARENT_TEAM_ID.name());
        ao.stream(TeamMapping.class, Query.select(querySelect).where("PARENT_TEAM_ID IS NOT NULL"), item -> {
            TeamMapping oldTeam = item;

            try {
                Long oldParentId = oldTeam.getParentTeam() != null ? Long.valueOf(oldTeam.getParentTeam().getID()) : null;
                Long parentTeamId = pKMappingService.getNewId(PKMappingService.ENTITY_TEAM, oldParentId, ao);
                Long newTeamId = pKMappingService.getNewId(PKMappingService.ENTITY_TEAM, oldTeam.getID(), ao);

                TeamEntity newTeam = ao.get(TeamEntity.class, newTeamId);
                TeamEntity parentTeam = ao.get(TeamEntity.class, parentTeamId);

                newTeam.setParent(parentTeam);
                newTeam.save();
            } catch (Exception e) {
                migrationLogService.log(String.format("### Parent teams migration failed, the data is: "
                                + "\noldId: %s \nname: %s \noldParentId: %s",
                        oldTeam.getID(), oldTeam.getName(), oldTeam.getParentTeam() != null ? oldTeam.getParentTeam().getID() : null));
                throw e;
            }
        });
    }

    /**
     * Re-creates team membership links from the old user-team rows. It needs users and teams to be
     * migrated first, and it skips and logs any row whose user or team cannot be resolved.
     */
    public void migrateTeamUsers(ActiveObjects ao) {
        migrationLogService.log("### Migrating team users");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.UserTeamMappingColumns.class);
        ao.stream(UserTeamMapping.class,
                Query.select(querySelect),
                item -> {
                    UserTeamMapping oldMapping = item;
                    try {
                        Long newUserId = pKMappingService.getNewId(PKMappingService.ENTITY_USER,
                                oldMapping.getUser() != null ? Long.valueOf(oldMapping.getUser().getID()) : null, ao);

                        Long newTeamId = pKMappingService.getNewId(PKMappingService.ENTITY_TEAM,
                                oldMapping.getTeam() != null ? Long.valueOf(oldMapping.getTeam().getID()) : null, ao);

                        if (newUserId != null && newTeamId != null) {
                            // Column names come from the UserTeamMappingColumns enum names rather
                            // than string literals, so they must match the new table's TEAM_ID and
                            // USER_ID columns.
                            ao.create(UserTeamEntity.class,
                                    new DBParam(MigrationUtil.UserTeamMappingColumns.TEAM_ID.name().toUpperCase(), newTeamId),
                                    new DBParam(MigrationUtil.UserTeamMappingColumns.USER_ID.name().toUpperCase(), newUserId));
                        } else {
                            migrationLogService.log(String.format("### We are skipping TeamUsers migration for the old id: %s due to the data is: \noldUserId: %s \noldTeamId: %s"
                                            + "\nnewUserId: %s \nnewTeamId: %s", oldMapping.getID(), oldMapping.getUser() != null ? oldMapping.getUser().getID() : null,
                                    oldMapping.getTeam() != null ? oldMapping.getTeam().getID() : null, newUserId, newTeamId));
                        }
                    } catch (Exception e) {
                        migrationLogService.log(String.format("### TeamUsers migration failed, the data is: \noldId: %s \noldUserId: %s \noldTeamId: %s",
                                oldMapping.getID(), oldMapping.getUser() != null ? oldMapping.getUser().getID() : null,
                                oldMapping.getTeam() != null ? oldMapping.getTeam().getID() : null));
                        throw e;
                    }
                });
    }

    /**
     * Copies each old user history row with its user, manager and designation remapped. The JSON
     * value is rewritten so the ids inside it also point at new rows. A row is skipped when the
     * user cannot be resolved or the rewritten JSON is blank or could not be parsed.
     */
    public void migrateUserHistory(ActiveObjects ao) {
        migrationLogService.log("### Migrating user history");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.UserHistoryMappingColumns.class);
        ao.stream(UsrHistoryMapping.class, Query.select(querySelect), item -> {
            UsrHistoryMapping oldMapping = item;
            try {
                Long managerId = null;
                // Manager and designation are optional and stay null when absent, while the user
                // reference is read without a null check.
                if (oldMapping.getManager() != null) {
                    managerId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldMapping.getManager().getID(), ao);
                }

                Long userId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldMapping.getUser().getID(), ao);

                Long designationId = null;
                if (oldMapping.getDesignation() != null) {
                    designationId = pKMappingService.getNewId(PKMappingService.ENTITY_DESIGNATION, (long) oldMapping.getDesignation().getID(), ao);
                }

                // Returns null when parsing or any id lookup inside the JSON throws, which sends
                // the row to the skip branch below.
                String val = getModifiedValueJson(oldMapping.getValue(), ao);
                if (userId != null && StringUtils.isNotBlank(val)) {
                    // The history revision id is copied as it is, not remapped through
                    // pKMappingService.
                    ao.create(UserHistoryEntity.class,
                            new DBParam("HISTORY_REVISION_ID", oldMapping.getHistoryRevision().getID()),
                            new DBParam("USER_ID", userId),
                            new DBParam("DESIGNATION_ID", designationId),
                            new DBParam("MANAGER_ID", managerId),
                            new DBParam("action".toUpperCase(), oldMapping.getAction()),
                            new DBParam("value".toUpperCase(), val));
                } else {
                    migrationLogService.log(String.format("### We are skipping user history migration for the old id: %s due to the data is: \n"
                                    + "old_value: %s \nold_user_id: %s \nnew_value: %s \nnew_user_id: %s",
                            oldMapping.getID(), oldMapping.getValue(), oldMapping.getUser() != null ? oldMapping.getUser().getID() : null,
                            val, userId));
                }
            } catch (Exception e) {
                migrationLogService.log(String.format("### User history migration failed, the data is: \noldId: %s"
                                + " \nrevisionId: %s \noldUserId: %s",
                        oldMapping.getID(),
                        oldMapping.getHistoryRevision() != null ? oldMapping.getHistoryRevision().getID() : null,
                        oldMapping.getUser() != null ? oldMapping.getUser().getID() : null));
                throw e;
            }
        });
    }

    /**
     * Parses the history JSON and walks its "value" array, remapping ids in every object element
     * through updateIdsInJson. Returns the modified JSON as a string. Any exception, such as input
     * whose top level is not an object, is logged and gives null instead of being rethrown.
     */
    private String getModifiedValueJson(String jsonString, ActiveObjects ao) {
        try {
            // The JsonObject is changed in place by the helpers below, so toString() further down
            // reflects every rewritten id.
            JsonObject jsonObject = new JsonParser().parse(jsonString).getAsJsonObject();
            if (jsonObject != null) {
                JsonElement valueElement = jsonObject.get("value");
                if (valueElement != null && valueElement.isJsonArray()) {
                    JsonArray values = valueElement.getAsJsonArray();
                    for (JsonElement jsonElement : values) {
                        if (jsonElement != null && jsonElement.isJsonObject()) {
                            JsonObject fldObject = jsonElement.getAsJsonObject();
                            updateIdsInJson(fldObject, ao);
                        }
                    }
                }
            }
            return jsonObject == null ? null : jsonObject.toString();
        } catch (Exception e) {
            // The exception is only logged and not rethrown, so the caller sees null and skips the
            // row rather than failing the migration.
            migrationLogService.log("error", e);
        }
        return null;
    }

    /**
     * Chooses the remapper by the "field" value and applies it to both the "new" and "old"
     * entries. Fields other than designation, manager, role and teams are left unchanged, as are
     * objects with no "field".
     */
    private void updateIdsInJson(JsonObject fldObject, ActiveObjects ao) {
        if (fldObject.get("field") != null) {
            String fieldName = fldObject.get("field").getAsString();
            if (fieldName.equals("designation")) {
                changeDesignationId(fldObject.get("new"), ao);
                changeDesignationId(fldObject.get("old"), ao);
            } else if (fieldName.equals("manager")) {
                changeManagerId(fldObject.get("new"), ao);
                changeManagerId(fldObject.get("old"), ao);
            } else if (fieldName.equals("role")) {
                // Role entries also get their key replaced, which is why the object and key name
                // are passed along.
                changeRoleId(fldObject.get("new"), ao, fldObject, "new");
                changeRoleId(fldObject.get("old"), ao, fldObject, "old");
            } else if (fieldName.equals("teams")) {
                changeTeamId(fldObject.get("new"), ao);
                changeTeamId(fldObject.get("old"), ao);
            }
        }
    }

    /**
     * Replaces the "id" of a designation object with its new id. For example, {"id":7} becomes
     * {"id":107} if old designation 7 was inserted as 107. Non-object or absent entries are
     * ignored.
     */
    private void changeDesignationId(JsonElement entry, ActiveObjects ao) {
        if (entry != null && entry.isJsonObject()) {
            JsonObject newObj = entry.getAsJsonObject();
            long oldId = newObj.get("id").getAsLong();
            // The lookup result is unboxed into a long, so an id without a recorded pair throws.
            // getModifiedValueJson catches this, and the history row is then skipped.
            long newId = pKMappingService.getNewId(PKMappingService.ENTITY_DESIGNATION, oldId, ao);
            newObj.addProperty("id", newId);
        }
    }

    /**
     * Same as changeDesignationId, but the id is resolved as a user because the manager is a user.
     */
    private void changeManagerId(JsonElement entry, ActiveObjects ao) {
        if (entry != null && entry.isJsonObject()) {
            JsonObject newObj = entry.getAsJsonObject();
            long oldId = newObj.get("id").getAsLong();
            long newId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, oldId, ao);
            newObj.addProperty("id", newId);
        }
    }

    /**
     * Remaps the role id and then replaces the single object with a one-element array under the
     * same key. For example, "new":{"id":3} becomes "new":[{"id":203}] when old role 3 maps to
     * 203.
     */
    private void changeRoleId(JsonElement entry, ActiveObjects ao, JsonObject fldObject, String fieldName) {
        if (entry != null && entry.isJsonObject()) {
            JsonObject newObj = entry.getAsJsonObject();
            long oldId = newObj.get("id").getAsLong();
            long newId = pKMappingService.getNewId(PKMappingService.ENTITY_ROLE, oldId, ao);
            newObj.addProperty("id", newId);
            JsonArray arr = new JsonArray();
            arr.add(newObj);
            fldObject.add(fieldName, arr);
        }
    }

    /**
     * Teams are stored as an array of objects. Each object's "id" is remapped in place, and any
     * element that is not an object is left alone.
     */
    private void changeTeamId(JsonElement entry, ActiveObjects ao) {
        if (entry != null && entry.isJsonArray()) {
            JsonArray teams = entry.getAsJsonArray();
            for (JsonElement jsonElement : teams) {
                if (jsonElement != null && jsonElement.isJsonObject()) {
                    JsonObject newObj = jsonElement.getAsJsonObject();
                    long oldId = newObj.get("id").getAsLong();
                    long newId = pKMappingService.getNewId(PKMappingService.ENTITY_TEAM, oldId, ao);
                    newObj.addProperty("id", newId);
                }
            }
        }
    }


    /**
     * Turns each old per-user notification flag that is switched off into email unsubscribe rows,
     * one per event that flag covers. A user with every flag off gets 18 rows: 7 feedback, 8
     * objective, 2 form and 1 profile. Users that cannot be resolved are logged and skipped.
     */
    public void migrateEmailNotifications(ActiveObjects ao) {
        migrationLogService.log("### ### Starting email notifications migration");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.EmailNotificationsMappingColumns.class);
        ao.stream(EmailNotificationsMapping.class,
                Query.select(querySelect),
                item -> {
                    EmailNotificationsMapping oldEntity = item;

                    // This callback has no try block. Failures inside createEventUnSubscribe are
                    // logged there, and other exceptions leave the stream without context.
                    Long newUserId = pKMappingService.getNewId(PKMappingService.ENTITY_USER,
                            oldEntity.getUser() != null ? Long.valueOf(oldEntity.getUser().getID()) : null, ao);

                    if (newUserId != null) {
                        // One value object is reused for all rows of this user, and only its event
                        // is overwritten before each insert.
                        EventUnsubscriberVo eventUnsubscriberVo = new EventUnsubscriberVo();
                        if (newUserId != null) {
                            UserVo u = new UserVo();
                            u.setId(newUserId);
                            eventUnsubscriberVo.setUser(u);
                            setFeedbackAndOkrNotification(oldEntity, eventUnsubscriberVo, ao);
                            // Only a disabled flag produces rows. An enabled flag writes nothing,
                            // so no row means still subscribed.
                            if (!oldEntity.getReviewFormNotifications()) {
                                eventUnsubscriberVo.setEvent(EventEnum.FORM_NOTIFICATION.getId());
                                createEventUnSubscribe(eventUnsubscriberVo, ao);
                                eventUnsubscriberVo.setEvent(EventEnum.FORM_REMINDER.getId());
                                createEventUnSubscribe(eventUnsubscriberVo, ao);
                            }

                            // Profile edit events are controlled by the separate user
                            // notifications flag.
                            if (!oldEntity.getUserNotifications()) {
                                eventUnsubscriberVo.setEvent(EventEnum.USER_PROFILE_EDITED.getId());
                                createEventUnSubscribe(eventUnsubscriberVo, ao);
                            }
                        }
                    } else {
                        migrationLogService.log(String.format("### We are skipping email notifications migration for the old id: %s "
                                        + "due this data, old_user_id: %s, new_user_id is: %s",
                                oldEntity.getID(), oldEntity.getUser() != null ? oldEntity.getUser().getID() : null, newUserId));
                    }
                });
        migrationLogService.log("### Email notifications migration complete");
    }

    /**
     * Adds 7 feedback-event rows when feedback notifications are off and 8 objective and
     * key-result rows when objective notifications are off. The two flags are checked
     * independently.
     */
    private void setFeedbackAndOkrNotification(EmailNotificationsMapping oldEntity,
                                               EventUnsubscriberVo eventUnsubscriberVo, ActiveObjects ao) {
        if (!oldEntity.getFeedbackNotifications()) {
            eventUnsubscriberVo.setEvent(EventEnum.FEEDBACK_SHARED.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.FEEDBACK_UPDATED.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.FEEDBACK_DELETED.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.FEEDBACK_COMMENT_ADDED.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.FEEDBACK_COMMENT_UPDATE.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.FEEDBACK_COMMENT_DELETED.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.FEEDBACK_REQUEST_ADDED.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);
        }

        if (!oldEntity.getObjectiveNotifications()) {
            eventUnsubscriberVo.setEvent(EventEnum.OKR_REMINDER.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.OBJECTIVE_EDITED.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.KR_EDITED.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.OBJECTIVE_TAGGING.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.OBJECTIVE_COMMENT.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.KR_COMMENT.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.KR_TAGGING.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);

            eventUnsubscriberVo.setEvent(EventEnum.MOVE_KEY_RESULT.getId());
            createEventUnSubscribe(eventUnsubscriberVo, ao);
        }
    }


    /**
     * Inserts one EMAIL-type unsubscribe row for the value object's user and current event,
     * stamped with the current time and "System". It logs and rethrows on failure.
     */
    private void createEventUnSubscribe(EventUnsubscriberVo eventUnsubscriberVo, ActiveObjects ao) {
        // A fresh timestamp is taken for every row, so rows of one user can differ by a few
        // milliseconds.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(("UTC")));
        Timestamp current = new Timestamp(cal.getTimeInMillis());
        try {
            ao.create(EventUnsubscriberEntity.class,
                    new DBParam("notification_type".toUpperCase(), NotificationTypeEnum.EMAIL.getType()),
                    new DBParam("user_id".toUpperCase(), eventUnsubscriberVo.getUser().getId()),
                    new DBParam("event_id".toUpperCase(), eventUnsubscriberVo.getEvent()),
                    new DBParam("created".toUpperCase(), current),
                    new DBParam("created_by".toUpperCase(), "System"),
                    new DBParam("modified".toUpperCase(), current),
                    new DBParam("modified_by".toUpperCase(), "System"));
        } catch (Exception e) {
            migrationLogService.log(String.format("### Email notifications migration failed, the data is: \nuserId: %s \neventId: %s",
                    (eventUnsubscriberVo.getUser() != null ? eventUnsubscriberVo.getUser().getId() : null), eventUnsubscriberVo.getEvent()));
            throw e;
        }
    }

    /**
     * Empties the team table in two phases. First it deletes child teams from the leaves upward,
     * then it removes the remaining rows with idQuery bound to 0. If anything throws, it logs the
     * error and runs the delete once more with idQueryWithQuotes, whose own failure propagates.
     */
    public void deleteTeamEntityTableData(String idQuery, String idQueryWithQuotes, ActiveObjects ao) {
        try {
            migrationLogService.log("### deleting TeamEntity");
            boolean parentRowsExists = true;
            int round = 1;
            // Delete child teams leaf-first until no team references a parent anymore
            while (parentRowsExists) {
                migrationLogService.log(String.format("deleting %d", round++));
                // Each round reloads every team that still has a parent. Round numbers are logged
                // as "deleting 1", "deleting 2" and so on.
                TeamEntity[] entities = ao.find(TeamEntity.class, Query.select().where("PARENT_ID IS NOT NULL"));
                if (entities != null && entities.length > 0) {
                    migrationLogService.log(String.format("No of teams to delete = %d ", entities.length));
                    for (TeamEntity entity : entities) {
                        // Only teams with no children are deleted, so a parent is never removed
                        // while a child still points at it. For the chain A, B (child of A), C
                        // (child of B): if B is visited before C, round 1 deletes only C, round 2
                        // deletes B, and round 3 finds no rows with a parent and stops. A has no
                        // parent and is left for deleteWithSQL.
                        TeamEntity[] childrens = ao.find(TeamEntity.class, Query.select().where("PARENT_ID = ?", entity.getId()));
                        if (childrens == null || childrens.length <= 0) {
                            ao.delete(entity);
                        }
                    }
                } else {
                    parentRowsExists = false;
                }
            }
            // By now no team references a parent, so the remaining rows can be deleted in bulk.
            ao.deleteWithSQL(TeamEntity.class, idQuery, 0);
        } catch (Exception e) {
            // Any failure from the loop or the bulk delete leads here, and only the quoted query
            // is tried as a second attempt.
            migrationLogService.log("### ERROR hrer", e);
            migrationLogService.log("### Try deleting TeamEntity with quotes");
            ao.deleteWithSQL(TeamEntity.class, idQueryWithQuotes, 0);
        }
    }

    /**
     * Empties the user table the same way as deleteTeamEntityTableData, using the manager link
     * instead of the parent link. Users with a manager are deleted once nobody reports to them,
     * round after round, before the bulk delete by idQuery with a retry through idQueryWithQuotes.
     */
    public void deleteUserEntityTableData(String idQuery, String idQueryWithQuotes, ActiveObjects ao) {
        try {
            migrationLogService.log("### deleting UserEntity");
            boolean parentRowsExists = true;
            int round = 1;
            // Delete managed users leaf-first until no user references a manager anymore
            while (parentRowsExists) {
                migrationLogService.log(String.format("deleting %d", round++));
                UserEntity[] entities = ao.find(UserEntity.class, Query.select().where("MANAGER_ID IS NOT NULL"));
                if (entities != null && entities.length > 0) {
                    migrationLogService.log(String.format("No of users to delete = %d ", entities.length));
                    for (UserEntity entity : entities) {
                        // A user is kept in this round while any user still has it as manager. It
                        // is deleted in a later round once those reports are gone.
                        UserEntity[] childrens = ao.find(UserEntity.class, Query.select().where("MANAGER_ID = ?", entity.getId()));
                        if (childrens == null || childrens.length <= 0) {
                            ao.delete(entity);
                        }
                    }
                } else {
                    parentRowsExists = false;
                }
            }
            ao.deleteWithSQL(UserEntity.class, idQuery, 0);
        } catch (Exception e) {
            migrationLogService.log("### ERROR hrer", e);
            migrationLogService.log("### Try deleting UserEntity with quotes");
            ao.deleteWithSQL(UserEntity.class, idQueryWithQuotes, 0);
        }
    }

    /**
     * Streams old units into UnitEntity rows, keeping the name, deleted flag and audit fields of
     * the old row. It records key pairs so migrateTeams can resolve each team's unit, which means
     * this has to run before teams.
     */
    public void migrateUnit(ActiveObjects ao) {
        migrationLogService.log("### Starting unit migration");
        String querySelect = MigrationUtil.getColumns(MigrationUtil.UnitMappingColumns.class);
        ao.stream(UnitMapping.class,
                Query.select(querySelect),
                item -> {
                    UnitMapping oldEntry = item;
                    try {
                        UnitEntity entity = ao.create(UnitEntity.class,
                                new DBParam("name".toUpperCase(), oldEntry.getName()),
                                new DBParam("is_deleted".toUpperCase(), oldEntry.getIsDeleted()),
                                new DBParam("created".toUpperCase(), oldEntry.getCreated()),
                                new DBParam("created_by".toUpperCase(), oldEntry.getCreator()),
                                new DBParam("modified".toUpperCase(), oldEntry.getModified()),
                                new DBParam("modified_by".toUpperCase(), oldEntry.getModifiedBy()));

                        // Without this pair, the unit_id of migrated teams could not be resolved.
                        pKMappingService.create(PKMappingService.ENTITY_UNIT, (long) oldEntry.getID(), entity.getID(), ao);
                    } catch (Exception e) {
                        migrationLogService.log(String.format("### Unit migration failed, the data is: \noldId: %s \nname: %s",
                                oldEntry.getID(), oldEntry.getName()));
                        throw e;
                    }
                });
        // Logged only when the stream finishes without an exception, because a failed row is
        // rethrown before this point.
        migrationLogService.log("### Unit migration complete");
    }
}
