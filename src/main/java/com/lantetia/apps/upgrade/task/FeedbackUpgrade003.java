/*
 * Grants default feedback permissions to a company's roles, as an upgrade task that reports
 * version 46. upgrade loads the company's roles once and passes the same list to eight grant
 * steps: five for given feedback and three for feedback requests. Each step looks up one
 * permission module by id, then picks one or two option ids by role name and hands them to
 * createPermission. createPermission writes only when no permission exists yet for that company,
 * role, module and option, and only when the option id is found, so rerunning the task adds
 * nothing already present.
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

@Component
public class FeedbackUpgrade003 extends UpgradeTask {

    /**
     * Returned by getUpgradeVersion; set once here and never reassigned in this class.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(46);

    private final PermissionModulesService permissionModulesService;

    private final RoleService roleService;

    private final PermissionsService permissionsService;

    private final PermissionOptionService permissionOptionService;

    private Logger logger = LoggerFactory.getLogger(FeedbackUpgrade003.class);

    @Inject
    public FeedbackUpgrade003(
        PermissionModulesService permissionModulesService,
        RoleService roleService,
        PermissionsService permissionsService,
        PermissionOptionService permissionOptionService
    ) {
        this.roleService = roleService;
        this.permissionModulesService = permissionModulesService;
        this.permissionsService = permissionsService;
        this.permissionOptionService = permissionOptionService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // Fetched once and shared by every grant step below; a null list is turned into an empty
        // one inside each step, so the steps then write nothing.
        List<Role> roles = roleService.findAll(companyId);

        // The steps do not read each other's results, so their order does not change what is
        // written; a step whose module id is not found returns early without stopping the later
        // steps.
        addDefaultGiveFeedbackPermissions(companyId, roles);
        addDefaultViewFeedbackPermissions(companyId, roles);
        addDefaultEditFeedbackPermissions(companyId, roles);
        addDefaultDeleteFeedbackPermissions(companyId, roles);
        addDefaultEditFeedbackSharingPermissions(companyId, roles);

        addDefaultRequestFeedbackPermissions(companyId, roles);
        addDefaultViewFeedbackRequestPermissions(companyId, roles);
        addDefaultDeleteFeedbackRequestPermissions(companyId, roles);

        // Reached after all eight steps, even when some or all of them granted nothing.
        this.logger.error("Upgrade VERSION_46 is executed");
    }

    /**
     * Grants one option of a module to a role as an enabled permission (the Boolean.TRUE flag).
     * The existence check comes first so a repeated run does not create a second row for the same
     * company, role, module and option. If no PermissionOption has this id, nothing is written and
     * no error is raised.
     */
    private void createPermission(Long companyId, Role role, PermissionModules module, String optionId) {
        Optional<Permissions> permOptional = permissionsService.findPermission(companyId, role.getId(), module.getId(), optionId);
        if (!permOptional.isPresent()) {
            Optional<PermissionOption> option = permissionOptionService.findById(optionId);
            if (option.isPresent()) {
                PermissionsVo permissionsVo = new PermissionsVo(
                    RoleVo.populate(role), Boolean.TRUE, PermissionModulesVo.populate(module), PermissionOptionVo.populate(option.get())
                );
                // The role, module and option are converted to their VO forms before create, so
                // the service receives VOs rather than entities.
                permissionsService.create(companyId, permissionsVo);
            }
        }
    }

    private void addDefaultGiveFeedbackPermissions(Long companyId, List<Role> roles) {
        // If this module is missing, the whole step is a no-op for every role.
        Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_give_create");

        if (!feedbackOpt.isPresent()) {
            return;
        }

        PermissionModules module = feedbackOpt.get();

        // ofNullable only guards a null list; a role whose name is null would still make the
        // String switch throw NullPointerException.
        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            // All four named roles get the same single option here; roles with any other name fall
            // to default and get no permission from this step.
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                case "COMPANY_OKR":
                case "USER":
                    createPermission(companyId, role, module, "prm_feed_give_create_for_any");
                    break;
                default:
                    break;
            }
        }
    }

    private void addDefaultViewFeedbackPermissions(Long companyId, List<Role> roles) {
        Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_give_view");

        if (!feedbackOpt.isPresent()) {
            return;
        }

        PermissionModules module = feedbackOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            // Example: for a company with roles SUPER_ADMIN and USER, SUPER_ADMIN gets one row
            // (view for any) and USER gets two rows (view for creator and view for shared), so
            // three calls to createPermission are made in total.
            switch (role.getName()) {
                case "SUPER_ADMIN":
                    // SUPER_ADMIN gets only the broad option, not the creator or shared ones.
                    createPermission(companyId, role, module, "prm_feed_give_view_for_any");
                    break;
                case "HR_ADMIN":
                case "COMPANY_OKR":
                case "USER":
                    createPermission(companyId, role, module, "prm_feed_give_view_for_creator");
                    createPermission(companyId, role, module, "prm_feed_give_view_for_shared");
                    break;
                default:
                    break;
            }
        }
    }

    private void addDefaultEditFeedbackPermissions(Long companyId, List<Role> roles) {
        Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_give_edit");

        if (!feedbackOpt.isPresent()) {
            return;
        }

        PermissionModules module = feedbackOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            // Every named role gets only the creator option; no role receives a wider edit option
            // in this step.
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                case "COMPANY_OKR":
                case "USER":
                    createPermission(companyId, role, module, "prm_feed_give_edit_for_creator");
                    break;
                default:
                    break;
            }
        }
    }

    private void addDefaultDeleteFeedbackPermissions(Long companyId, List<Role> roles) {
        Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_give_delete");

        if (!feedbackOpt.isPresent()) {
            return;
        }

        PermissionModules module = feedbackOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            // Three levels are granted: SUPER_ADMIN gets for any; HR_ADMIN gets creator plus
            // shared; COMPANY_OKR and USER get creator only.
            switch (role.getName()) {
                case "SUPER_ADMIN":
                    createPermission(companyId, role, module, "prm_feed_give_delete_for_any");
                    break;
                case "HR_ADMIN":
                    createPermission(companyId, role, module, "prm_feed_give_delete_for_creator");
                    createPermission(companyId, role, module, "prm_feed_give_delete_for_shared");
                    break;
                case "COMPANY_OKR":
                case "USER":
                    createPermission(companyId, role, module, "prm_feed_give_delete_for_creator");
                    break;
                default:
                    break;
            }
        }
    }

    private void addDefaultEditFeedbackSharingPermissions(Long companyId, List<Role> roles) {
        Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_give_edit_sharing");

        if (!feedbackOpt.isPresent()) {
            return;
        }

        PermissionModules module = feedbackOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            // Same three-level split as the delete step. HR_ADMIN's second option id is used
            // exactly as written, so it is granted only if an option with that exact id exists.
            switch (role.getName()) {
                case "SUPER_ADMIN":
                    createPermission(companyId, role, module, "prm_feed_give_edit_sharing_for_any");
                    break;
                case "HR_ADMIN":
                    createPermission(companyId, role, module, "prm_feed_give_edit_sharing_for_creator");
                    createPermission(companyId, role, module, "prm_feed_give_edit_shar_for_shared");
                    break;
                case "COMPANY_OKR":
                case "USER":
                    createPermission(companyId, role, module, "prm_feed_give_edit_sharing_for_creator");
                    break;
                default:
                    break;
            }
        }
    }

    private void addDefaultRequestFeedbackPermissions(Long companyId, List<Role> roles) {
        Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_req_create");

        if (!feedbackOpt.isPresent()) {
            return;
        }

        PermissionModules module = feedbackOpt.get();

        // All four named roles get the same request-create option; other roles are skipped.
        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            switch (role.getName()) {
                case "SUPER_ADMIN":
                case "HR_ADMIN":
                case "COMPANY_OKR":
                case "USER":
                    createPermission(companyId, role, module, "prm_feed_req_create_for_any");
                    break;
                default:
                    break;
            }
        }
    }

    private void addDefaultViewFeedbackRequestPermissions(Long companyId, List<Role> roles) {
        Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_req_view");

        if (!feedbackOpt.isPresent()) {
            return;
        }

        PermissionModules module = feedbackOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            // SUPER_ADMIN gets for any. The other three roles each get two options, creator and
            // request receiver, so a company with all four roles receives seven rows from this
            // step.
            switch (role.getName()) {
                case "SUPER_ADMIN":
                    createPermission(companyId, role, module, "prm_feed_req_view_for_any");
                    break;
                case "HR_ADMIN":
                case "COMPANY_OKR":
                case "USER":
                    createPermission(companyId, role, module, "prm_feed_req_view_for_creator");
                    createPermission(companyId, role, module, "prm_feed_req_view_for_req_receiver");
                    break;
                default:
                    break;
            }
        }
    }

    private void addDefaultDeleteFeedbackRequestPermissions(Long companyId, List<Role> roles) {
        Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_feed_req_delete");

        if (!feedbackOpt.isPresent()) {
            return;
        }

        PermissionModules module = feedbackOpt.get();

        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            // SUPER_ADMIN gets for any; the other three named roles get only creator.
            switch (role.getName()) {
                case "SUPER_ADMIN":
                    createPermission(companyId, role, module, "prm_feed_req_delete_for_any");
                    break;
                case "HR_ADMIN":
                case "COMPANY_OKR":
                case "USER":
                    createPermission(companyId, role, module, "prm_feed_req_delete_for_creator");
                    break;
                default:
                    break;
            }
        }
    }
}
