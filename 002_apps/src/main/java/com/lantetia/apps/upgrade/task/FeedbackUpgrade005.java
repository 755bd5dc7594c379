/*
 * Grants the HR_ADMIN role two view options of the prm_feed_give_view permission module for one
 * company, as upgrade step 116. upgrade loads every role of the company and passes them to
 * addDefaultViewFeedbackPermissionForAdmin. That method resolves the module once and calls
 * createPermission for the direct-manager option and then the indirect-manager option.
 * createPermission skips any option that is already granted, so running the step again adds no new
 * rows.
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
   * Version 116 is what getUpgradeVersion reports for this step.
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
    // All of the company's roles are loaded here, and the helper filters them down to HR_ADMIN.
    List<Role> userRoles = this.roleService.findAll(companyId);
    addDefaultViewFeedbackPermissionForAdmin(companyId, userRoles);
    logger.error("Upgrade VERSION_116 is executed");
  }

  /**
   * Inserts an enabled permission for the role, module and option only when none exists yet and
   * the option id resolves. An unknown option id is skipped without any report, and an existing
   * permission is left as it is, whatever its flag.
   */
  private void createPermission(Long companyId, Role role, PermissionModules module, String optionId) {
    Optional<Permissions> permOptional = permService.findPermission(
            companyId,
            role.getId(),
            module.getId(),
            optionId);
    if (!permOptional.isPresent()) {
      Optional<PermissionOption> option = permOptionService.findById(optionId);
      if (option.isPresent()) {
        PermissionsVo permissionsVo = new PermissionsVo(
                RoleVo.populate(role),
                Boolean.TRUE,
                PermissionModulesVo.populate(module),
                PermissionOptionVo.populate(option.get()));
        this.permService.create(companyId, permissionsVo);
      }
    }
  }

  /**
   * Returns without changes when the module id is not found, and treats a null role list as empty.
   * Each role's name must be non-null, because equals is called on it.
   */
  private void addDefaultViewFeedbackPermissionForAdmin(Long companyId, List<Role> roles) {
    Optional<PermissionModules> feedbackOpt = this.permModulesService.findById("prm_feed_give_view");
    if (!feedbackOpt.isPresent()) {
      return;
    }
    PermissionModules module = feedbackOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      // Only the first HR_ADMIN role is updated
      if (role.getName().equals("HR_ADMIN")) {
        createPermission(companyId, role, module, "prm_feed_give_view_for_about_user_direct_manager");
        createPermission(companyId, role, module, "prm_feed_give_view_for_about_user_indirect_manager");
        break;
      }
    }
  }

}
