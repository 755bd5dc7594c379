/*
 * Grants option "prm_frm_view_temp_for_shared" on permission module "prm_frm_view_temp" to two
 * roles of one company, as upgrade version 145. upgrade looks up the module first; if it is
 * missing, no role is touched and only the success line is logged. For each of the HR_ADMIN and
 * USER roles that exists, createPermission checks for a permission on that company, role, module
 * and option. It creates one with the value true only when none exists and the option record is
 * found, so rerunning the task adds no duplicates.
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

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormUpgrade009 extends UpgradeTask {

  private static Logger logger = LoggerFactory.getLogger(FormUpgrade009.class);
  private UpgradeVersion uv = UpgradeVersion.valueOf(145);
  private final PermissionModulesService permissionModulesService;
  private final RoleService roleService;
  private final PermissionsService permissionsService;
  private final PermissionOptionService permissionOptionService;

  @Inject
  public FormUpgrade009(PermissionModulesService permissionModulesService,
      RoleService roleService, PermissionsService permissionsService,
      PermissionOptionService permissionOptionService) {
    this.permissionModulesService = permissionModulesService;
    this.roleService = roleService;
    this.permissionsService = permissionsService;
    this.permissionOptionService = permissionOptionService;
  }

  @Override
  public UpgradeVersion getUpgradeVersion() {
    return uv;
  }

  @Override
  public void upgrade(Long companyId, UpgradeVersion mv) {
    Optional<PermissionModules> formOpt =
        permissionModulesService.findById("prm_frm_view_temp");
    if (formOpt.isPresent()) {
      // A missing role is skipped silently, so a company that has only one of the two roles still
      // gets that role's grant.
      Optional<Role> adminOpt = roleService.findByName(companyId, "HR_ADMIN");
      if (adminOpt.isPresent()) {
        createPermission(companyId, adminOpt.get(), formOpt.get(),
            "prm_frm_view_temp_for_shared", true);
      }

      Optional<Role> userOpt = roleService.findByName(companyId, "USER");
      if (userOpt.isPresent()) {
        createPermission(companyId, userOpt.get(), formOpt.get(),
            "prm_frm_view_temp_for_shared", true);
      }
    }
    logger.info("Upgrade task {} executed successfully.", getUpgradeVersion().getVersion());
  }

  /**
   * The permission flag is passed through as given; both callers pass true.
   */
  private void createPermission(Long companyId, Role role, PermissionModules module,
      String optionId, boolean permission) {
    Optional<Permissions> permOptional = permissionsService
        .findPermission(companyId, role.getId(), module.getId(), optionId);
    if (!permOptional.isPresent()) {
      Optional<PermissionOption> option = permissionOptionService.findById(optionId);
      // No permission is created when the option id has no record, and nothing is logged in that
      // case.
      if (option.isPresent()) {
        // The role, module and option entities are converted to their value objects before the
        // create call.
        PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role),
            permission, PermissionModulesVo.populate(module),
            PermissionOptionVo.populate(option.get()));
        permissionsService.create(companyId, permissionsVo);
      }
    }
  }
}
