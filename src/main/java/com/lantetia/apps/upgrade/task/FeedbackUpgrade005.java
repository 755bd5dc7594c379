/*
 * Adds two view options on the given-feedback module for the HR_ADMIN role, as an upgrade task
 * that reports version 116. upgrade loads the company's roles and hands them to a single grant
 * step. That step looks up the prm_feed_give_view module and calls createPermission for the
 * about-user direct-manager and indirect-manager options. createPermission runs the same existence
 * and option checks as the version 46 task, so options already granted, and option ids with no
 * matching option, produce no write.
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
public class FeedbackUpgrade005 extends UpgradeTask {


    /**
     * Returned by getUpgradeVersion; set once here and never reassigned in this class.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(116);

    private final PermissionModulesService permModulesService;

    private final RoleService roleService;

    private final PermissionsService permService;

    private final PermissionOptionService permOptionService;

    private Logger logger = LoggerFactory.getLogger(FeedbackUpgrade005.class);

    @Inject
    public FeedbackUpgrade005(
        PermissionModulesService permissionModulesService,
        RoleService roleService,
        PermissionsService permissionsService,
        PermissionOptionService permissionOptionService
    ) {
        this.roleService = roleService;
        this.permModulesService = permissionModulesService;
        this.permService = permissionsService;
        this.permOptionService = permissionOptionService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // A null list is turned into an empty one in the grant step, which then writes nothing.
        List<Role> userRoles = roleService.findAll(companyId);

        addDefaultViewFeedbackPermissionForAdmin(companyId, userRoles);

        this.logger.error("Upgrade VERSION_116 is executed");
    }

    /**
     * Writes an enabled permission only when none exists for this company, role, module and
     * option, and only when the option id resolves. Otherwise it returns without writing or
     * raising an error, which makes reruns harmless.
     */
    private void createPermission(Long companyId, Role role, PermissionModules module, String optionId) {
        Optional<Permissions> permOptional = permService.findPermission(companyId, role.getId(), module.getId(), optionId);
        if (!permOptional.isPresent()) {
            Optional<PermissionOption> option = permOptionService.findById(optionId);
            if (option.isPresent()) {
                PermissionsVo permissionsVo = new PermissionsVo(
                    RoleVo.populate(role), Boolean.TRUE, PermissionModulesVo.populate(module), PermissionOptionVo.populate(option.get())
                );
                permService.create(companyId, permissionsVo);
            }
        }
    }

    /**
     * Returns at once if the module is missing, so no role is touched.
     */
    private void addDefaultViewFeedbackPermissionForAdmin(Long companyId, List<Role> roles) {
        Optional<PermissionModules> feedbackOpt = permModulesService.findById("prm_feed_give_view");
        if (!feedbackOpt.isPresent()) {
            return;
        }
        PermissionModules module = feedbackOpt.get();
        for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
            // equals is called on the role name, so a role whose name is null throws
            // NullPointerException here.
            if (role.getName().equals("HR_ADMIN")) {
                createPermission(companyId, role, module, "prm_feed_give_view_for_about_user_direct_manager");
                createPermission(companyId, role, module, "prm_feed_give_view_for_about_user_indirect_manager");
                // The break ends the loop after the first role named HR_ADMIN, so any later role
                // with that name gets nothing. Roles before it are only compared by name and never
                // changed.
                break;
            }
        }
    }
}
