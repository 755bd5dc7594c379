/*
 * Seeds the default form-template and distribution permissions for a company's SUPER_ADMIN and
 * HR_ADMIN roles, as upgrade step 51. upgrade loads the company's roles once and hands the same
 * list to six helpers. Each helper resolves one permission module by id and, for each matching
 * role, calls createPermission with an option id. SUPER_ADMIN gets the _for_any option and
 * HR_ADMIN the _for_creator option of each module, and HR_ADMIN also gets
 * prm_frm_view_temp_default_temp. createPermission inserts only what is missing, so repeated runs
 * do not duplicate rows.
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
public class FormUpgrade004 extends UpgradeTask {

  /**
   * Version 51 is what getUpgradeVersion reports for this step.
   */
  private UpgradeVersion uv = UpgradeVersion.valueOf(51);
  private final PermissionModulesService permissionModulesService;
  private final RoleService roleService;
  private final PermissionsService permissionsService;
  private final PermissionOptionService permissionOptionService;

  private Logger logger = LoggerFactory.getLogger(FormUpgrade004.class);

  @Inject
  public FormUpgrade004(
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

    // Loaded once and shared by all six helpers; a null result is tolerated because every helper
    // wraps it in Optional.ofNullable.
    List<Role> roles = roleService.findAll(companyId);

    // Each helper works on its own module id and does not depend on the others, so this order only
    // decides the order in which rows are created.
    this.addDefaultEditTemplatePermissions(companyId, roles);
    this.addDefaultViewTemplatePermissions(companyId, roles);
    this.addDefaultDeleteTemplatePermissions(companyId, roles);
    this.addDefaultViewDistPermissions(companyId, roles);
    this.addDefaultViewResponsePermissions(companyId, roles);
    this.addDefaultDeleteDistPermissions(companyId, roles);

    logger.error("Upgrade VERSION_51 is executed");
  }

  /**
   * Creates the permission with the given enabled flag only if the company has no permission yet
   * for this role, module and option, and only if the option id exists. Otherwise nothing is
   * written and nothing is reported. Every caller in this class passes true.
   */
  private void createPermission(Long companyId, Role role, PermissionModules module, String optionId, boolean permission) {

    Optional<Permissions> permOptional = this.permissionsService.findPermission(
        companyId,
        role.getId(),
        module.getId(),
        optionId);
    if (!permOptional.isPresent()) {
      Optional<PermissionOption> option = permissionOptionService.findById(optionId);
      if (option.isPresent()) {
        PermissionsVo permissionsVo = new PermissionsVo(
            RoleVo.populate(role),
            permission,
            PermissionModulesVo.populate(module),
            PermissionOptionVo.populate(option.get()));
        this.permissionsService.create(companyId, permissionsVo);
      }
    }
  }

  /**
   * Returns without changes when the module id is unknown, and that leaves the other five helpers
   * unaffected.
   */
  private void addDefaultEditTemplatePermissions(Long companyId, List<Role> roles) {
    Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_edit_temp");
    if (!feedbackOpt.isPresent()) {
      return;
    }
    PermissionModules module = feedbackOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      // A switch on a String throws NullPointerException for a role with a null name. Roles with
      // any other name fall through and get nothing. Matching is exact and case-sensitive, and
      // every role with a matching name is granted, not just the first one.
      switch (role.getName()) {
        case "SUPER_ADMIN":
          createPermission(companyId, role, module, "prm_frm_edit_temp_for_any", true);
          break;
        case "HR_ADMIN":
          createPermission(companyId, role, module, "prm_frm_edit_temp_for_creator", true);
          break;
      }
    }
  }

  /**
   * Follows the same pattern as the edit helper, except that HR_ADMIN receives two options of the
   * view-template module. These are the creator option and the default-template option, and each
   * is checked separately for an existing row.
   */
  private void addDefaultViewTemplatePermissions(Long companyId, List<Role> roles) {
    Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_view_temp");
    if (!feedbackOpt.isPresent()) {
      return;
    }
    PermissionModules module = feedbackOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
          createPermission(companyId, role, module, "prm_frm_view_temp_for_any", true);
          break;
        case "HR_ADMIN":
          createPermission(companyId, role, module, "prm_frm_view_temp_for_creator", true);
          createPermission(companyId, role, module, "prm_frm_view_temp_default_temp", true);
          break;
      }
    }
  }

  /**
   * Handles the delete-template module, using the same any/creator split as editing.
   */
  private void addDefaultDeleteTemplatePermissions(Long companyId, List<Role> roles) {
    Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_delete_temp");
    if (!feedbackOpt.isPresent()) {
      return;
    }
    PermissionModules module = feedbackOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
          createPermission(companyId, role, module, "prm_frm_delete_temp_for_any", true);
          break;
        case "HR_ADMIN":
          createPermission(companyId, role, module, "prm_frm_delete_temp_for_creator", true);
          break;
      }
    }
  }

  /**
   * Handles the distribution view module, using the same any/creator split per role.
   */
  private void addDefaultViewDistPermissions(Long companyId, List<Role> roles) {
    Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_view_dist");
    if (!feedbackOpt.isPresent()) {
      return;
    }
    PermissionModules module = feedbackOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
          createPermission(companyId, role, module, "prm_frm_view_dist_for_any", true);
          break;
        case "HR_ADMIN":
          createPermission(companyId, role, module, "prm_frm_view_dist_for_creator", true);
          break;
      }
    }
  }

  /**
   * The module and option ids here carry the respo suffix, so these grants are separate from the
   * prm_frm_view_dist grants above.
   */
  private void addDefaultViewResponsePermissions(Long companyId, List<Role> roles) {
    Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_view_dist_respo");
    if (!feedbackOpt.isPresent()) {
      return;
    }
    PermissionModules module = feedbackOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
          createPermission(companyId, role, module, "prm_frm_view_dist_respo_for_any", true);
          break;
        case "HR_ADMIN":
          createPermission(companyId, role, module, "prm_frm_view_dist_respo_for_creator", true);
          break;
      }
    }
  }

  /**
   * Handles the distribution delete module, the last helper that upgrade runs.
   */
  private void addDefaultDeleteDistPermissions(Long companyId, List<Role> roles) {
    Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_delete_dist");
    if (!feedbackOpt.isPresent()) {
      return;
    }
    PermissionModules module = feedbackOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
          createPermission(companyId, role, module, "prm_frm_delete_dist_for_any", true);
          break;
        case "HR_ADMIN":
          createPermission(companyId, role, module, "prm_frm_delete_dist_for_creator", true);
          break;
      }
    }
  }

}
