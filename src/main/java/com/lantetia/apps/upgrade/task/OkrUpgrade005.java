/*
 * Grants a fixed set of default OKR permissions to the roles of one company, as one step of a
 * versioned upgrade run. upgrade loads the roles once and passes the same list to one helper per
 * permission module. Each helper looks its module up by id, stops if the module is absent, and
 * otherwise maps each role name to zero or more option ids. The two createPermission overloads do
 * every write: each first looks for a matching grant and creates one only when none is found, so a
 * rerun adds nothing the lookup can already see. Role names that match no case get no grants.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;
import com.lantetia.apps.vo.permission.PermissionsVo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring-managed upgrade step. getUpgradeVersion reports the version this step belongs to, and
 * upgrade does the work for a single company id. No per-company state is kept in fields, because
 * each call to upgrade loads its own role list and passes it down as an argument.
 */
@Component
public class OkrUpgrade005 extends UpgradeTask {

    /**
     * Built once from the number 38 and returned unchanged by getUpgradeVersion. The completion
     * message at the end of upgrade names the same number as text, so if one changes, the other
     * must be changed by hand to match.
     */
    private UpgradeVersion upgradeVersion = UpgradeVersion.valueOf(38);

    /**
     * Resolves permission modules by string id. Every add helper starts with a lookup here and
     * returns early when the Optional is empty.
     */
    private final PermissionModulesService permissionModulesService;
    /**
     * Supplies the single role list that upgrade hands to every helper.
     */
    private final RoleService roleService;
    /**
     * Both createPermission overloads query this service before creating. Those reads are what
     * stop a rerun from adding a second copy of a grant the lookup already returns.
     */
    private final PermissionsService permissionsService;
    /**
     * Used only by the option-level createPermission. An option id it cannot resolve means that
     * grant is skipped without an error.
     */
    private final PermissionOptionService permissionOptionService;

    /**
     * Only used for the completion message at the end of upgrade.
     */
    private Logger logger = LoggerFactory.getLogger(OkrUpgrade005.class);

    /**
     * Constructor injection fills all four final service fields, so every helper can use them
     * without null checks once the bean exists.
     */
    @Inject
    public OkrUpgrade005(PermissionModulesService permissionModulesService, RoleService roleService,
                         PermissionsService permissionsService, PermissionOptionService permissionOptionService) {
        this.roleService = roleService;
        this.permissionModulesService = permissionModulesService;
        this.permissionsService = permissionsService;
        this.permissionOptionService = permissionOptionService;
    }

    /**
     * Returns the field set at construction. Nothing in this class reassigns it.
     */
    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.upgradeVersion;
    }

    /**
     * Runs 46 helper calls for one company. The version parameter is not read. Every helper
     * queries and writes under its own distinct module id, so reordering these calls would not
     * change which grants end up created. An exception thrown by any helper propagates out of
     * upgrade, and the helpers after it do not run.
     */
    @Override
    public void upgrade(Long companyId, UpgradeVersion version) {

        // Loaded once and shared by every helper. A null result is tolerated, because each helper
        // swaps null for an empty list. Grants are written under each role's own getCompanyId(),
        // not under the companyId parameter.
        List<Role> roles = roleService.findAll(companyId);

        // Company-obj create uses the module-only overload, so it is the only obj grant stored
        // without an option id. The team and indi create helpers add one or two option ids per
        // role instead.
        addDefaultCreateCompanyObjPermissions(roles);
        addDefaultCreateTeamObjPermissions(roles);
        addDefaultCreateIndiObjPermissions(roles);

        // Edit grants give the two admin roles the for_any option. USER and COMPANY_OKR get owner
        // and creator options, and at team level they also get team_lead.
        addDefaultEditCompanyObjPermissions(roles);
        addDefaultEditTeamObjPermissions(roles);
        addDefaultEditIndiObjPermissions(roles);

        // Delete grants follow the same role split and option sets as the edit grants above, under
        // delete module and option ids.
        addDefaultDeleteCompanyObjPermissions(roles);
        addDefaultDeleteTeamObjPermissions(roles);
        addDefaultDeleteIndiObjPermissions(roles);

        // View grants are split differently: only SUPER_ADMIN gets for_any, and HR_ADMIN is
        // grouped with USER and COMPANY_OKR on the creator and obj_level options.
        addDefaultViewCompanyObjPermissions(roles);
        addDefaultViewTeamObjPermissions(roles);
        addDefaultViewIndiObjPermissions(roles);

        // Punch-in obj grants repeat the edit split: for_any for the admins, and owner/creator,
        // plus team_lead at team level, for USER and COMPANY_OKR.
        addDefaultPunchInCompanyObjPermissions(roles);
        addDefaultPunchInTeamObjPermissions(roles);
        addDefaultPunchInIndiObjPermissions(roles);

        // Reopen is the narrowest obj group. USER gets no reopen grant at any level, and
        // COMPANY_OKR gets only the company-level creator option.
        addDefaultReopenCompanyObjPermissions(roles);
        addDefaultReopenTeamObjPermissions(roles);
        addDefaultReopenIndiObjPermissions(roles);

        // For the company-level KR helpers (create, edit, delete, punch-in), COMPANY_OKR shares
        // for_any with the admins. At team and indi level it is grouped with USER instead.
        addDefaultCreateCompanyKRPermissions(roles);
        addDefaultCreateTeamKRPermissions(roles);
        addDefaultCreateIndiKRPermissions(roles);

        // Edit KR gives USER four company-level options and gives USER and COMPANY_OKR five
        // options each at team and indi level.
        addDefaultEditCompanyKRPermissions(roles);
        addDefaultEditTeamKRPermissions(roles);
        addDefaultEditIndiKRPermissions(roles);

        // Delete KR uses exactly the same role split and option pattern as edit KR, under delete
        // ids.
        addDefaultDeleteCompanyKRPermissions(roles);
        addDefaultDeleteTeamKRPermissions(roles);
        addDefaultDeleteIndiKRPermissions(roles);

        // Punch-in KR again matches the edit KR pattern, option for option, under punch_in ids.
        addDefaultPunchInCompanyKRPermissions(roles);
        addDefaultPunchInTeamKRPermissions(roles);
        addDefaultPunchInIndiKRPermissions(roles);

        // Create comment grants the module with no option to all four named roles. Edit and delete
        // comment split into for_any and for_creator options.
        addDefaultCreateCommentPermissions(roles);
        addDefaultEditCommentPermissions(roles);
        addDefaultDeleteCommentPermissions(roles);

        // Create attach is module-only for all four named roles. Delete attach splits into for_any
        // and for_creator options.
        addDefaultCreateAttachmentPermissions(roles);
        addDefaultDeleteAttachmentPermissions(roles);

        // KR reminders give USER and COMPANY_OKR only the kr_owner option.
        addDefaultKrReminderPermissions(roles);

        // KR action grants put COMPANY_OKR with the admins at company level and with USER at team
        // and indi level.
        addDefaultAddDeleteCompanyKRActionPermissions(roles);
        addDefaultAddDeleteTeamKRActionPermissions(roles);
        addDefaultAddDeleteIndiKRActionPermissions(roles);

        // These helpers work on the close modules; their option sets grow from two at company
        // level to four at team and indi level.
        addDefaultAbandonCloseCFCompanyObjPermissions(roles);
        addDefaultAbandonCloseCFTeamObjPermissions(roles);
        addDefaultAbandonCloseCFIndiObjPermissions(roles);

        // Grade-adding helpers mirror the close helpers above: same role grouping and same option
        // suffixes, under grades ids.
        addDefaultAddGradeCompanyObjPermissions(roles);
        addDefaultAddGradeTeamObjPermissions(roles);
        addDefaultAddGradeIndiObjPermissions(roles);

        // One module covers editing grades at all levels; USER and COMPANY_OKR get only its
        // creator option.
        addDefaultEditGradeObjPermissions(roles);

        // Reached only when every helper returned normally. A helper whose module was missing
        // still counts as returned, so this message does not prove that any grant was made.
        logger.error("Upgrade VERSION_38 is executed");

    }

    /**
     * Grants the company-obj create module, with no option, to SUPER_ADMIN, HR_ADMIN and
     * COMPANY_OKR. USER falls to default and gets nothing. With one role of each of those three
     * names, this makes at most three module-level grants.
     */
    private void addDefaultCreateCompanyObjPermissions(List<Role> roles) {
        Optional<PermissionModules> companyObjOpt = permissionModulesService.findById("prm_okr_create_company_obj");

        // An absent module ends only this helper. upgrade still goes on to the next call, so a
        // missing module id simply leaves that permission ungranted.
        if (!companyObjOpt.isPresent()) return;

        PermissionModules module = companyObjOpt.get();

        // A null list becomes an empty one, so the loop does nothing. Every role must have a
        // non-null name, because switching on a null String throws NullPointerException and aborts
        // the whole upgrade.
        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                case "COMPANY_OKR":
                    // The three-argument overload stores the grant with a null option. Its
                    // existence check is given only role and module ids.
                    createPermission(role.getCompanyId(), role, module);
                    break;
                // Custom or unknown role names get no grant from this module. The same default
                // branch appears in every helper below.
                default:
                    break;
            }
        }
    }

    /**
     * Team-obj create: the admins get for_any, while USER and COMPANY_OKR get only the team_lead
     * option, one grant per role either way.
     */
    private void addDefaultCreateTeamObjPermissions(List<Role> roles) {

        Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_create_team_obj");

        if (!teamObjOpt.isPresent()) return;

        PermissionModules module = teamObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_team_obj_for_any");
                    break;

                case "USER":
                case "COMPANY_OKR":
                    // USER and COMPANY_OKR fall through to the same call, so each gets its own
                    // separate grant row under its own role id.
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_team_obj_for_team_lead");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Indi-obj create: USER and COMPANY_OKR each get two options, self and dir_mngr. With one role
     * of each named kind, that is up to 1 + 1 + 2 + 2 = 6 grants.
     */
    private void addDefaultCreateIndiObjPermissions(List<Role> roles) {

        Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_create_indi_obj");

        if (!indiObjOpt.isPresent()) return;

        PermissionModules module = indiObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_indi_obj_for_any");
                    break;

                case "USER":
                case "COMPANY_OKR":
                    // Each call checks and creates independently. If the self option exists but
                    // dir_mngr does not, only dir_mngr is created.
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_indi_obj_for_self");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_indi_obj_for_dir_mngr");
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Module-level grant. It asks findByRoleIdWithPermission with company, role id and module id
     * only, and creates a grant with a null option when that returns empty. No option id takes
     * part in the check.
     */
    private void createPermission(Long companyId, Role role, PermissionModules module) {
        Optional<Permissions> permOptional = permissionsService.findByRoleIdWithPermission(companyId, role.getId(), module.getId());
        if (!permOptional.isPresent()) {
            // The role and module are converted with their populate methods. The fourth argument
            // is null because this grant has no option, and Boolean.TRUE is passed as the second
            // argument.
            PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE, PermissionModulesVo.populate(module), null);
            // Written under the companyId passed in, which every caller takes from
            // role.getCompanyId().
            permissionsService.create(companyId, permissionsVo);
        }
    }

    /**
     * Option-level grant. It does nothing if findPermission already returns a grant for this
     * company, role, module and option id, and it also does nothing if optionId names no stored
     * option. For example, on a second run every lookup finds the first run's grants, and no
     * create call is made.
     */
    private void createPermission(Long companyId, Role role, PermissionModules module, String optionId) {
        Optional<Permissions> permOptional = permissionsService.findPermission(companyId, role.getId(), module.getId(), optionId);
        if (!permOptional.isPresent()) {

            // Looked up only after the existence check fails, so a grant that already exists costs
            // one query instead of two.
            Optional<PermissionOption> option = permissionOptionService.findById(optionId);

            // An unknown option id is dropped silently. A misspelt id string in a helper therefore
            // shows up as a missing grant, not as an exception.
            if (option.isPresent()) {
                PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE, PermissionModulesVo.populate(module), PermissionOptionVo.populate(option.get()));
                permissionsService.create(companyId, permissionsVo);
            }
        }
    }

    /**
     * Company-obj edit: the admins get one for_any grant each, while USER and COMPANY_OKR get
     * owner and creator, two grants each.
     */
    private void addDefaultEditCompanyObjPermissions(List<Role> roles) {
        Optional<PermissionModules> companyObjOpt = permissionModulesService.findById("prm_okr_edit_company_obj");

        if (!companyObjOpt.isPresent()) return;

        PermissionModules module = companyObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_company_obj_for_any");
                    break;

                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_company_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_company_obj_for_creator");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Team-obj edit adds team_lead to owner and creator for USER and COMPANY_OKR, giving three
     * grants per role against one per admin role.
     */
    private void addDefaultEditTeamObjPermissions(List<Role> roles) {

        Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_edit_team_obj");

        if (!teamObjOpt.isPresent()) return;

        PermissionModules module = teamObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_team_obj_for_any");
                    break;

                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_team_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_team_obj_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_team_obj_for_team_lead");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Indi-obj edit uses the same two options as company level, owner and creator, with no
     * team_lead or dir_mngr option.
     */
    private void addDefaultEditIndiObjPermissions(List<Role> roles) {

        Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_edit_indi_obj");

        if (!indiObjOpt.isPresent()) return;

        PermissionModules module = indiObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_indi_obj_for_any");
                    break;

                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_indi_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_indi_obj_for_creator");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Company-obj delete uses the same role split as company-obj edit: one for_any grant per admin
     * role, and owner plus creator for USER and COMPANY_OKR.
     */
    private void addDefaultDeleteCompanyObjPermissions(List<Role> roles) {
        Optional<PermissionModules> companyObjOpt = permissionModulesService.findById("prm_okr_delete_company_obj");

        if (!companyObjOpt.isPresent()) return;

        PermissionModules module = companyObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_company_obj_for_any");
                    break;

                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_company_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_company_obj_for_creator");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Team-obj delete gives USER and COMPANY_OKR owner, creator and team_lead. With one role of
     * each named kind, that is up to 1 + 1 + 3 + 3 = 8 grants.
     */
    private void addDefaultDeleteTeamObjPermissions(List<Role> roles) {

        Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_delete_team_obj");

        if (!teamObjOpt.isPresent()) return;

        PermissionModules module = teamObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_team_obj_for_any");
                    break;

                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_team_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_team_obj_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_team_obj_for_team_lead");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Indi-obj delete gives USER and COMPANY_OKR owner and creator only, the same as indi-obj
     * edit.
     */
    private void addDefaultDeleteIndiObjPermissions(List<Role> roles) {

        Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_delete_indi_obj");

        if (!indiObjOpt.isPresent()) return;

        PermissionModules module = indiObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_indi_obj_for_any");
                    break;

                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_indi_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_indi_obj_for_creator");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Company-obj view: only SUPER_ADMIN gets for_any. HR_ADMIN, USER and COMPANY_OKR each get
     * creator and obj_level, so here HR_ADMIN ends up with two grants rather than one.
     */
    private void addDefaultViewCompanyObjPermissions(List<Role> roles) {
        Optional<PermissionModules> companyObjOpt = permissionModulesService.findById("prm_okr_view_company_obj");

        if (!companyObjOpt.isPresent()) return;

        PermissionModules module = companyObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_view_company_obj_for_any");
                    break;

                // HR_ADMIN is grouped with the non-admin roles on purpose in all three view
                // helpers. Moving it up changes its view scope to for_any.
                case "HR_ADMIN":
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_view_company_obj_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_view_company_obj_for_obj_level");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Team-obj view uses the same three-way grouping as company-obj view, with no team_lead
     * option.
     */
    private void addDefaultViewTeamObjPermissions(List<Role> roles) {

        Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_view_team_obj");

        if (!teamObjOpt.isPresent()) return;

        PermissionModules module = teamObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_view_team_obj_for_any");
                    break;

                case "HR_ADMIN":
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_view_team_obj_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_view_team_obj_for_obj_level");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Indi-obj view uses the same grouping again: for_any for SUPER_ADMIN only, and creator plus
     * obj_level for the other three named roles.
     */
    private void addDefaultViewIndiObjPermissions(List<Role> roles) {

        Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_view_indi_obj");

        if (!indiObjOpt.isPresent()) return;

        PermissionModules module = indiObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_view_indi_obj_for_any");
                    break;

                case "HR_ADMIN":
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_view_indi_obj_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_view_indi_obj_for_obj_level");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Company-obj punch-in: for_any for the admins, and owner and creator for USER and
     * COMPANY_OKR.
     */
    private void addDefaultPunchInCompanyObjPermissions(List<Role> roles) {

        Optional<PermissionModules> compayObjOpt = permissionModulesService.findById("prm_okr_punch_in_company_obj");

        if (!compayObjOpt.isPresent()) return;

        PermissionModules module = compayObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_company_obj_for_any");
                    break;

                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_company_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_company_obj_for_creator");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Team-obj punch-in adds team_lead for USER and COMPANY_OKR, giving three grants per role.
     */
    private void addDefaultPunchInTeamObjPermissions(List<Role> roles) {
        Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_punch_in_team_obj");

        if (!teamObjOpt.isPresent()) return;

        PermissionModules module = teamObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_team_obj_for_any");
                    break;

                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_team_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_team_obj_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_team_obj_for_team_lead");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Indi-obj punch-in gives USER and COMPANY_OKR owner and creator only.
     */
    private void addDefaultPunchInIndiObjPermissions(List<Role> roles) {
        Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_punch_in_indi_obj");

        if (!indiObjOpt.isPresent()) return;

        PermissionModules module = indiObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_indi_obj_for_any");
                    break;

                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_indi_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_indi_obj_for_creator");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Company-obj reopen: the admins get for_any and COMPANY_OKR gets creator. USER is not listed,
     * so it falls to default and gets no reopen grant.
     */
    private void addDefaultReopenCompanyObjPermissions(List<Role> roles) {
        Optional<PermissionModules> compayObjOpt = permissionModulesService.findById("prm_okr_reopen_company_obj");

        if (!compayObjOpt.isPresent()) return;

        PermissionModules module = compayObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_reopen_company_obj_for_any");
                    break;

                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_reopen_company_obj_for_creator");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Team-obj reopen matches only SUPER_ADMIN and HR_ADMIN. USER and COMPANY_OKR get nothing, so
     * at most two grants are made.
     */
    private void addDefaultReopenTeamObjPermissions(List<Role> roles) {
        Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_reopen_team_obj");

        if (!teamObjOpt.isPresent()) return;

        PermissionModules module = teamObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_reopen_team_obj_for_any");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Indi-obj reopen likewise goes to the two admin roles only.
     */
    private void addDefaultReopenIndiObjPermissions(List<Role> roles) {
        Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_reopen_indi_obj");

        if (!indiObjOpt.isPresent()) return;

        PermissionModules module = indiObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_reopen_indi_obj_for_any");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Company-KR create: COMPANY_OKR shares for_any with the admins, and USER gets obj_owner and
     * obj_creator. With one role of each named kind, that is up to 1 + 1 + 1 + 2 = 5 grants.
     */
    private void addDefaultCreateCompanyKRPermissions(List<Role> roles) {
        Optional<PermissionModules> compayKrOpt = permissionModulesService.findById("prm_okr_create_company_kr");

        if (!compayKrOpt.isPresent()) return;

        PermissionModules module = compayKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_company_kr_for_any");
                    break;

                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_company_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_company_kr_for_obj_creator");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Team-KR create moves COMPANY_OKR into USER's group. Each of them gets obj_owner, obj_creator
     * and obj_team_lead.
     */
    private void addDefaultCreateTeamKRPermissions(List<Role> roles) {
        Optional<PermissionModules> teamKrOpt = permissionModulesService.findById("prm_okr_create_team_kr");

        if (!teamKrOpt.isPresent()) return;

        PermissionModules module = teamKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_team_kr_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_team_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_team_kr_for_obj_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_team_kr_for_obj_team_lead");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indi-KR create: the third option for USER and COMPANY_OKR is obj_own_dir_mngr in place of a
     * team-lead option.
     */
    private void addDefaultCreateIndiKRPermissions(List<Role> roles) {
        Optional<PermissionModules> indiKrOpt = permissionModulesService.findById("prm_okr_create_indi_kr");

        if (!indiKrOpt.isPresent()) return;

        PermissionModules module = indiKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_indi_kr_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_indi_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_indi_kr_for_obj_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_create_indi_kr_for_obj_own_dir_mngr");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Company-KR edit: COMPANY_OKR gets for_any with the admins. USER gets four options: owner,
     * creator, obj_owner and obj_creator.
     */
    private void addDefaultEditCompanyKRPermissions(List<Role> roles) {
        Optional<PermissionModules> compayKrOpt = permissionModulesService.findById("prm_okr_edit_company_kr");

        if (!compayKrOpt.isPresent()) return;

        PermissionModules module = compayKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_company_kr_for_any");
                    break;

                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_company_kr_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_company_kr_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_company_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_company_kr_for_obj_creator");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Team-KR edit gives USER and COMPANY_OKR five options each, adding obj_team_lead. With one
     * role of each named kind, that is up to 1 + 1 + 5 + 5 = 12 grants.
     */
    private void addDefaultEditTeamKRPermissions(List<Role> roles) {
        Optional<PermissionModules> teamKrOpt = permissionModulesService.findById("prm_okr_edit_team_kr");

        if (!teamKrOpt.isPresent()) return;

        PermissionModules module = teamKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_team_kr_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_team_kr_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_team_kr_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_team_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_team_kr_for_obj_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_team_kr_for_obj_team_lead");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indi-KR edit gives USER and COMPANY_OKR five options each, ending with obj_own_dir_mngr in
     * place of obj_team_lead.
     */
    private void addDefaultEditIndiKRPermissions(List<Role> roles) {
        Optional<PermissionModules> indiKrOpt = permissionModulesService.findById("prm_okr_edit_indi_kr");

        if (!indiKrOpt.isPresent()) return;

        PermissionModules module = indiKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_indi_kr_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_indi_kr_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_indi_kr_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_indi_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_indi_kr_for_obj_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_indi_kr_for_obj_own_dir_mngr");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Company-KR delete follows the company-KR edit split: for_any for the admins and COMPANY_OKR,
     * and four options for USER.
     */
    private void addDefaultDeleteCompanyKRPermissions(List<Role> roles) {
        Optional<PermissionModules> compayKrOpt = permissionModulesService.findById("prm_okr_delete_company_kr");

        if (!compayKrOpt.isPresent()) return;

        PermissionModules module = compayKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_company_kr_for_any");
                    break;

                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_company_kr_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_company_kr_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_company_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_company_kr_for_obj_creator");
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Team-KR delete gives USER and COMPANY_OKR the same five-option set as team-KR edit, under
     * delete ids.
     */
    private void addDefaultDeleteTeamKRPermissions(List<Role> roles) {
        Optional<PermissionModules> teamKrOpt = permissionModulesService.findById("prm_okr_delete_team_kr");

        if (!teamKrOpt.isPresent()) return;

        PermissionModules module = teamKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_team_kr_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_team_kr_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_team_kr_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_team_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_team_kr_for_obj_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_team_kr_for_obj_team_lead");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indi-KR delete gives USER and COMPANY_OKR five options each, ending with obj_own_dir_mngr.
     */
    private void addDefaultDeleteIndiKRPermissions(List<Role> roles) {
        Optional<PermissionModules> indiKrOpt = permissionModulesService.findById("prm_okr_delete_indi_kr");

        if (!indiKrOpt.isPresent()) return;

        PermissionModules module = indiKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_indi_kr_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_indi_kr_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_indi_kr_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_indi_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_indi_kr_for_obj_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_indi_kr_for_obj_own_dir_mngr");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Company-KR punch-in: for_any for the admins and COMPANY_OKR, and owner, creator, obj_owner
     * and obj_creator for USER.
     */
    private void addDefaultPunchInCompanyKRPermissions(List<Role> roles) {
        Optional<PermissionModules> compayKrOpt = permissionModulesService.findById("prm_okr_punch_in_company_kr");

        if (!compayKrOpt.isPresent()) return;

        PermissionModules module = compayKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_company_kr_for_any");
                    break;

                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_company_kr_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_company_kr_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_company_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_company_kr_for_obj_creator");
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Team-KR punch-in gives USER and COMPANY_OKR five options each, including obj_team_lead.
     */
    private void addDefaultPunchInTeamKRPermissions(List<Role> roles) {
        Optional<PermissionModules> teamKrOpt = permissionModulesService.findById("prm_okr_punch_in_team_kr");

        if (!teamKrOpt.isPresent()) return;

        PermissionModules module = teamKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_team_kr_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_team_kr_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_team_kr_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_team_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_team_kr_for_obj_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_team_kr_for_obj_team_lead");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indi-KR punch-in gives USER and COMPANY_OKR five options each, including obj_own_dir_mngr.
     */
    private void addDefaultPunchInIndiKRPermissions(List<Role> roles) {
        Optional<PermissionModules> indiKrOpt = permissionModulesService.findById("prm_okr_punch_in_indi_kr");

        if (!indiKrOpt.isPresent()) return;

        PermissionModules module = indiKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_indi_kr_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_indi_kr_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_indi_kr_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_indi_kr_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_indi_kr_for_obj_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_punch_in_indi_kr_for_obj_own_dir_mngr");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Comment create goes through the module-only overload for all four named roles. With one role
     * of each, that is up to four grants, all stored with a null option.
     */
    private void addDefaultCreateCommentPermissions(List<Role> roles) {
        Optional<PermissionModules> createCommentOpt = permissionModulesService.findById("prm_okr_create_comment");

        if (!createCommentOpt.isPresent()) return;

        PermissionModules module = createCommentOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Comment edit: for_any for the admins and for_creator for USER and COMPANY_OKR, one grant per
     * role.
     */
    private void addDefaultEditCommentPermissions(List<Role> roles) {
        Optional<PermissionModules> editCommentOpt = permissionModulesService.findById("prm_okr_edit_comment");

        if (!editCommentOpt.isPresent()) return;

        PermissionModules module = editCommentOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_comment_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_comment_for_creator");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Comment delete uses the same split and option suffixes as comment edit.
     */
    private void addDefaultDeleteCommentPermissions(List<Role> roles) {

        Optional<PermissionModules> deleteCommentOpt = permissionModulesService.findById("prm_okr_delete_comment");

        if (!deleteCommentOpt.isPresent()) return;

        PermissionModules module = deleteCommentOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_comment_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_comment_for_creator");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Attach create is module-only for all four named roles, matching comment create.
     */
    private void addDefaultCreateAttachmentPermissions(List<Role> roles) {

        Optional<PermissionModules> createAttachmentOpt = permissionModulesService.findById("prm_okr_create_attach");

        if (!createAttachmentOpt.isPresent()) return;

        PermissionModules module = createAttachmentOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Attach delete: for_any for the admins and for_creator for USER and COMPANY_OKR.
     */
    private void addDefaultDeleteAttachmentPermissions(List<Role> roles) {

        Optional<PermissionModules> deleteAttachmentOpt = permissionModulesService.findById("prm_okr_delete_attach");

        if (!deleteAttachmentOpt.isPresent()) return;

        PermissionModules module = deleteAttachmentOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_attach_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_delete_attach_for_creator");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * KR reminders: for_any for the admins, and only kr_owner for USER and COMPANY_OKR, so a KR
     * creator who is not the owner gets no reminder option from here.
     */
    private void addDefaultKrReminderPermissions(List<Role> roles) {
        Optional<PermissionModules> krReminderOpt = permissionModulesService.findById("prm_okr_manage_kr_reminders");

        if (!krReminderOpt.isPresent()) return;

        PermissionModules module = krReminderOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_manage_kr_reminders_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_manage_kr_reminders_for_kr_owner");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Company-KR action: COMPANY_OKR shares for_any with the admins. USER gets kr_owner,
     * kr_creator, obj_owner and obj_creator, four grants.
     */
    private void addDefaultAddDeleteCompanyKRActionPermissions(List<Role> roles) {
        Optional<PermissionModules> compayKrOpt = permissionModulesService.findById("prm_okr_add_delete_company_kr_action");

        if (!compayKrOpt.isPresent()) return;

        PermissionModules module = compayKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_company_kr_action_for_any");
                    break;

                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_company_kr_action_for_kr_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_company_kr_action_for_kr_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_company_kr_action_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_company_kr_action_for_obj_creator");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Team-KR action gives USER and COMPANY_OKR five options each, adding obj_team_lead to the kr
     * and obj owner and creator options.
     */
    private void addDefaultAddDeleteTeamKRActionPermissions(List<Role> roles) {
        Optional<PermissionModules> teamKrOpt = permissionModulesService.findById("prm_okr_add_delete_team_kr_action");

        if (!teamKrOpt.isPresent()) return;

        PermissionModules module = teamKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_team_kr_action_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_team_kr_action_for_kr_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_team_kr_action_for_kr_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_team_kr_action_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_team_kr_action_for_obj_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_team_kr_action_for_obj_team_lead");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indi-KR action gives USER and COMPANY_OKR five options each, with obj_own_dir_mngr as the
     * fifth.
     */
    private void addDefaultAddDeleteIndiKRActionPermissions(List<Role> roles) {
        Optional<PermissionModules> indiKrOpt = permissionModulesService.findById("prm_okr_add_delete_indi_kr_action");

        if (!indiKrOpt.isPresent()) return;

        PermissionModules module = indiKrOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_indi_kr_action_for_any");
                    break;
                case "USER":
                case "COMPANY_OKR":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_indi_kr_action_for_kr_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_indi_kr_action_for_kr_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_indi_kr_action_for_obj_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_indi_kr_action_for_obj_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_delete_indi_kr_action_for_obj_own_dir_mngr");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Despite the method name, the module id is prm_okr_close_company_obj. COMPANY_OKR is listed
     * before USER, which has no effect since both fall through to the same calls.
     */
    private void addDefaultAbandonCloseCFCompanyObjPermissions(List<Role> roles) {

        Optional<PermissionModules> compayObjOpt = permissionModulesService.findById("prm_okr_close_company_obj");

        if (!compayObjOpt.isPresent()) return;

        PermissionModules module = compayObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_company_obj_for_any");
                    break;
                case "COMPANY_OKR":
                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_company_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_company_obj_for_creator");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Team-obj close gives USER and COMPANY_OKR four options each: owner, creator, team_lead and
     * indirect_team_lead.
     */
    private void addDefaultAbandonCloseCFTeamObjPermissions(List<Role> roles) {
        Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_close_team_obj");

        if (!teamObjOpt.isPresent()) return;

        PermissionModules module = teamObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_team_obj_for_any");
                    break;
                case "COMPANY_OKR":
                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_team_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_team_obj_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_team_obj_for_team_lead");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_team_obj_for_indirect_team_lead");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indi-obj close gives USER and COMPANY_OKR four options each: owner, creator, dir_mngr and
     * indir_mngr.
     */
    private void addDefaultAbandonCloseCFIndiObjPermissions(List<Role> roles) {
        Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_close_indi_obj");

        if (!indiObjOpt.isPresent()) return;

        PermissionModules module = indiObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_indi_obj_for_any");
                    break;
                case "COMPANY_OKR":
                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_indi_obj_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_indi_obj_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_indi_obj_for_dir_mngr");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_close_indi_obj_for_indir_mngr");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Company-obj grades: for_any for the admins, and owner and creator for COMPANY_OKR and USER.
     */
    private void addDefaultAddGradeCompanyObjPermissions(List<Role> roles) {

        Optional<PermissionModules> compayObjOpt = permissionModulesService.findById("prm_okr_add_company_obj_grades");

        if (!compayObjOpt.isPresent()) return;

        PermissionModules module = compayObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_company_obj_grades_for_any");
                    break;
                case "COMPANY_OKR":
                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_company_obj_grades_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_company_obj_grades_for_creator");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Team-obj grades uses the same four options as team-obj close for COMPANY_OKR and USER, so
     * with one role of each named kind it makes up to 1 + 1 + 4 + 4 = 10 grants.
     */
    private void addDefaultAddGradeTeamObjPermissions(List<Role> roles) {

        Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_add_team_obj_grades");

        if (!teamObjOpt.isPresent()) return;

        PermissionModules module = teamObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_team_obj_grades_for_any");
                    break;
                case "COMPANY_OKR":
                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_team_obj_grades_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_team_obj_grades_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_team_obj_grades_for_team_lead");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_team_obj_grades_for_indirect_team_lead");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Indi-obj grades mirrors indi-obj close: owner, creator, dir_mngr and indir_mngr for
     * COMPANY_OKR and USER.
     */
    private void addDefaultAddGradeIndiObjPermissions(List<Role> roles) {
        Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_add_indi_obj_grades");

        if (!indiObjOpt.isPresent()) return;

        PermissionModules module = indiObjOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_indi_obj_grades_for_any");
                    break;
                case "COMPANY_OKR":
                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_indi_obj_grades_for_owner");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_indi_obj_grades_for_creator");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_indi_obj_grades_for_dir_mngr");
                    createPermission(role.getCompanyId(), role, module, "prm_okr_add_indi_obj_grades_for_indir_mngr");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A single grades-edit module with no company, team or indi split: for_any for the admins and
     * creator only for COMPANY_OKR and USER. It is the last helper upgrade calls.
     */
    private void addDefaultEditGradeObjPermissions(List<Role> roles) {
        Optional<PermissionModules> gradeOpt = permissionModulesService.findById("prm_okr_edit_obj_grades");

        if (!gradeOpt.isPresent()) return;

        PermissionModules module = gradeOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_obj_grades_for_any");
                    break;
                case "COMPANY_OKR":
                case "USER":
                    createPermission(role.getCompanyId(), role, module, "prm_okr_edit_obj_grades_for_creator");
                    break;
                default:
                    break;
            }
        }

    }
}
