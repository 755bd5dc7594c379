/*
 * Seeds default OKR permission rows for the roles of one company, as the upgrade step for version
 * 38. upgrade loads the company's roles once and passes that list through a fixed series of grant
 * methods. Each grant method looks up one permission module by its string id and returns quietly
 * if the module is absent. Otherwise it matches each role by name against SUPER_ADMIN, HR_ADMIN,
 * USER and COMPANY_OKR and hands the matches to one of the two createPermission overloads, which
 * write a row only when the same grant is not already there. Running the step again therefore adds
 * only what is missing, and roles with any other name receive nothing.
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
 * Grants the default OKR permissions to the roles of a company.
 */
@Component
public class OkrUpgrade005 extends UpgradeTask {

  /**
   * The version this task reports through getUpgradeVersion. The log line at the end of upgrade
   * names the same version 38 in text, so the number and that message have to change together.
   */
  private UpgradeVersion upgradeVersion = UpgradeVersion.valueOf(38);

  /**
   * Resolves permission modules by string id. Every grant method starts with this lookup and does
   * nothing further when it comes back empty.
   */
  private final PermissionModulesService permissionModulesService;
  /**
   * Supplies the list of roles for the company being upgraded. upgrade reads it once per call, and
   * every grant step then reuses that list.
   */
  private final RoleService roleService;
  /**
   * Used both to check for an existing grant and to create a new one. The check always runs first,
   * and that ordering is what keeps repeated runs from adding duplicate rows.
   */
  private final PermissionsService permissionsService;
  /**
   * Turns an option id into a PermissionOption entity for the four-argument createPermission. When
   * an option id cannot be found there, that one grant is skipped and no error is raised.
   */
  private final PermissionOptionService permissionOptionService;

  /**
   * Written to once, after every grant step in upgrade has returned.
   */
  private Logger logger = LoggerFactory.getLogger(OkrUpgrade005.class);

  /**
   * Constructor injection: all four services are final and assigned here, so they are set before
   * upgrade or any grant method can use them. Assignment order has no effect because the fields do
   * not depend on each other.
   */
  @Inject
  public OkrUpgrade005(PermissionModulesService permissionModulesService,
                       RoleService roleService, PermissionsService permissionsService,
                       PermissionOptionService permissionOptionService) {
    this.roleService = roleService;
    this.permissionModulesService = permissionModulesService;
    this.permissionsService = permissionsService;
    this.permissionOptionService = permissionOptionService;
  }

  /**
   * Returns the fixed version object created when this task was constructed; nothing in the class
   * changes it afterwards.
   */
  @Override
  public UpgradeVersion getUpgradeVersion() {
    return upgradeVersion;
  }

  /**
   * Runs every grant step for one company in a fixed order. Each step looks up only its own module
   * and options, so reordering the calls changes only the order in which rows are created, not
   * which rows exist. If any step throws, the steps after it do not run and the closing log line
   * is not written.
   */
  @Override
  public void upgrade(Long companyId, UpgradeVersion version) {
    // Fetched once and shared by every step. Each step treats a null list as empty, so a company
    // with no roles passes through the whole method without creating any rows.
    List<Role> roles = roleService.findAll(companyId);
    // Objective steps come first: create, edit, delete, view, punch-in and reopen, each run for
    // company, team and individual objectives in that order.
    addDefaultCreateCompanyObjPermissions(roles);
    addDefaultCreateTeamObjPermissions(roles);
    addDefaultCreateIndiObjPermissions(roles);
    addDefaultEditCompanyObjPermissions(roles);
    addDefaultEditTeamObjPermissions(roles);
    addDefaultEditIndiObjPermissions(roles);
    addDefaultDeleteCompanyObjPermissions(roles);
    addDefaultDeleteTeamObjPermissions(roles);
    addDefaultDeleteIndiObjPermissions(roles);
    addDefaultViewCompanyObjPermissions(roles);
    addDefaultViewTeamObjPermissions(roles);
    addDefaultViewIndiObjPermissions(roles);
    addDefaultPunchInCompanyObjPermissions(roles);
    addDefaultPunchInTeamObjPermissions(roles);
    addDefaultPunchInIndiObjPermissions(roles);
    addDefaultReopenCompanyObjPermissions(roles);
    addDefaultReopenTeamObjPermissions(roles);
    addDefaultReopenIndiObjPermissions(roles);
    // Key-result steps follow the same company, team, individual order for create, edit, delete
    // and punch-in.
    addDefaultCreateCompanyKRPermissions(roles);
    addDefaultCreateTeamKRPermissions(roles);
    addDefaultCreateIndiKRPermissions(roles);
    addDefaultEditCompanyKRPermissions(roles);
    addDefaultEditTeamKRPermissions(roles);
    addDefaultEditIndiKRPermissions(roles);
    addDefaultDeleteCompanyKRPermissions(roles);
    addDefaultDeleteTeamKRPermissions(roles);
    addDefaultDeleteIndiKRPermissions(roles);
    addDefaultPunchInCompanyKRPermissions(roles);
    addDefaultPunchInTeamKRPermissions(roles);
    addDefaultPunchInIndiKRPermissions(roles);
    // Comment and attachment steps. The create comment and create attachment steps grant their
    // module with no option. The edit and delete steps grant specific options.
    addDefaultCreateCommentPermissions(roles);
    addDefaultEditCommentPermissions(roles);
    addDefaultDeleteCommentPermissions(roles);
    addDefaultCreateAttachmentPermissions(roles);
    addDefaultDeleteAttachmentPermissions(roles);
    // The last group of steps covers KR reminders, adding and deleting KR actions, closing
    // objectives, adding grades at each level, and editing grades.
    addDefaultKrReminderPermissions(roles);
    addDefaultAddDeleteCompanyKRActionPermissions(roles);
    addDefaultAddDeleteTeamKRActionPermissions(roles);
    addDefaultAddDeleteIndiKRActionPermissions(roles);
    addDefaultAbandonCloseCFCompanyObjPermissions(roles);
    addDefaultAbandonCloseCFTeamObjPermissions(roles);
    addDefaultAbandonCloseCFIndiObjPermissions(roles);
    addDefaultAddGradeCompanyObjPermissions(roles);
    addDefaultAddGradeTeamObjPermissions(roles);
    addDefaultAddGradeIndiObjPermissions(roles);
    addDefaultEditGradeObjPermissions(roles);

    // Reached only when every grant step above has returned without throwing.
    logger.error("Upgrade VERSION_38 is executed");
  }

  /**
   * Grants the company-objective create module with no option, and only to SUPER_ADMIN, HR_ADMIN
   * and COMPANY_OKR; USER roles get no row for it. Because the three-argument createPermission is
   * called, the row's option slot is null rather than naming a scope such as for_any.
   */
  private void addDefaultCreateCompanyObjPermissions(List<Role> roles) {
    // If this module id is not in the store, the method returns before looking at any role, and no
    // role in the company gets this grant.
    Optional<PermissionModules> companyObjOpt = permissionModulesService.findById("prm_okr_create_company_obj");
    if (!companyObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = companyObjOpt.get();
    // A null roles list is replaced by an empty one, so the loop simply does not run. Every other
    // grant method loops in the same way.
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      // A switch on a String compares with equals, so names must match exactly, case included. A
      // role whose name is null makes this switch throw NullPointerException, which ends the
      // upgrade call. Names not listed here fall out of the switch with no grant.
      switch (role.getName()) {
        case "SUPER_ADMIN":
        case "HR_ADMIN":
        case "COMPANY_OKR":
          // The company id comes from the role itself, not from the companyId passed to upgrade,
          // so the row is recorded under the role's own company.
          createPermission(role.getCompanyId(), role, module);
          break;
      }
    }
  }

  /**
   * Admin roles get the for_any option. USER and COMPANY_OKR get only the team-lead option. A
   * COMPANY_OKR role therefore gets a module-level row in the company-objective step but a scoped
   * row here.
   */
  private void addDefaultCreateTeamObjPermissions(List<Role> roles) {
    Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_create_team_obj");
    if (!teamObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamObjOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
        case "HR_ADMIN":
          createPermission(role.getCompanyId(), role, module, "prm_okr_create_team_obj_for_any");
          break;

        case "USER":
        case "COMPANY_OKR":
          createPermission(role.getCompanyId(), role, module, "prm_okr_create_team_obj_for_team_lead");
          break;

      }

    }
  }

  /**
   * USER and COMPANY_OKR each get two rows, one for the self option and one for the direct-manager
   * option. Each row is checked and created on its own, so if one option id is missing from the
   * store, the other is still granted.
   */
  private void addDefaultCreateIndiObjPermissions(List<Role> roles) {
    Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_create_indi_obj");
    if (!indiObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiObjOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
        case "HR_ADMIN":
          createPermission(role.getCompanyId(), role, module, "prm_okr_create_indi_obj_for_any");
          break;

        case "USER":
        case "COMPANY_OKR":
          createPermission(role.getCompanyId(), role, module, "prm_okr_create_indi_obj_for_self");
          createPermission(role.getCompanyId(), role, module, "prm_okr_create_indi_obj_for_dir_mngr");
          break;
      }
    }
  }

  /**
   * Grants a module with no option. It asks for an existing grant for this company, role and
   * module, and creates one only when the query comes back empty. The new PermissionsVo carries
   * the populated role, Boolean.TRUE, the populated module and null in the option slot.
   */
  private void createPermission(Long companyId, Role role, PermissionModules module) {
    Optional<Permissions> permOptional = permissionsService.findByRoleIdWithPermission(companyId, role.getId(), module.getId());
    // This existence check lets the upgrade be run more than once: a role that already holds the
    // grant is left untouched.
    if (!permOptional.isPresent()) {
      PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE,
          PermissionModulesVo.populate(module), null);
      permissionsService.create(companyId, permissionsVo);
    }
  }

  /**
   * Grants one option of a module. The existence query includes the option id, so one role can
   * hold several options of the same module, one row per option. For example, an
   * edit-team-objective USER ends up with three rows, one each for owner, creator and team_lead.
   */
  private void createPermission(Long companyId, Role role, PermissionModules module, String optionId) {
    Optional<Permissions> permOptional = permissionsService.findPermission(companyId, role.getId(), module.getId(), optionId);
    // Only when no matching row exists is the option entity looked up at all, so a role that
    // already holds the option costs one query instead of two.
    if (!permOptional.isPresent()) {
      Optional<PermissionOption> option = permissionOptionService.findById(optionId);
      // An option id with no entry produces no row and no log message, so a misspelled id in a
      // grant method fails silently.
      if (option.isPresent()) {
        PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE,
            PermissionModulesVo.populate(module), PermissionOptionVo.populate(option.get()));
        permissionsService.create(companyId, permissionsVo);
      }
    }
  }

  /**
   * Admin roles get the single for_any row. USER and COMPANY_OKR get two rows each, for owner and
   * creator. With one role of each of the four names, a first run creates up to 1 + 1 + 2 + 2 = 6
   * rows.
   */
  private void addDefaultEditCompanyObjPermissions(List<Role> roles) {
    Optional<PermissionModules> companyObjOpt = permissionModulesService.findById("prm_okr_edit_company_obj");
    if (!companyObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = companyObjOpt.get();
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

      }
    }
  }

  /**
   * Same role split as the company-objective edit step, plus a team_lead option for USER and
   * COMPANY_OKR, so each of those roles gets three rows.
   */
  private void addDefaultEditTeamObjPermissions(List<Role> roles) {
    Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_edit_team_obj");
    if (!teamObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamObjOpt.get();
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

      }

    }
  }

  /**
   * Same shape as the company-objective edit step with the individual-objective module: for_any
   * for the admin roles, and owner and creator rows for USER and COMPANY_OKR.
   */
  private void addDefaultEditIndiObjPermissions(List<Role> roles) {
    Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_edit_indi_obj");
    if (!indiObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiObjOpt.get();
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
      }
    }
  }

  /**
   * Each delete step matches the edit step for the same objective level option for option. Here
   * the admin roles get for_any, and USER and COMPANY_OKR get owner and creator.
   */
  private void addDefaultDeleteCompanyObjPermissions(List<Role> roles) {
    Optional<PermissionModules> companyObjOpt = permissionModulesService.findById("prm_okr_delete_company_obj");
    if (!companyObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = companyObjOpt.get();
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

      }
    }
  }

  /**
   * USER and COMPANY_OKR get owner, creator and team_lead rows, three per role, matching the
   * team-objective edit step.
   */
  private void addDefaultDeleteTeamObjPermissions(List<Role> roles) {
    Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_delete_team_obj");
    if (!teamObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamObjOpt.get();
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

      }
    }
  }

  /**
   * USER and COMPANY_OKR get owner and creator rows for individual objectives; the admin roles get
   * for_any.
   */
  private void addDefaultDeleteIndiObjPermissions(List<Role> roles) {
    Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_delete_indi_obj");
    if (!indiObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiObjOpt.get();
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

      }
    }
  }

  /**
   * The view steps split the roles differently from the create, edit and delete steps. Only
   * SUPER_ADMIN gets for_any, while HR_ADMIN shares a branch with USER and COMPANY_OKR and gets
   * the creator and obj_level options.
   */
  private void addDefaultViewCompanyObjPermissions(List<Role> roles) {
    Optional<PermissionModules> companyObjOpt = permissionModulesService.findById("prm_okr_view_company_obj");
    if (!companyObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = companyObjOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
          createPermission(role.getCompanyId(), role, module, "prm_okr_view_company_obj_for_any");
          break;

        // HR_ADMIN falls through to the shared branch here, so with one role of each name this
        // step creates up to 1 + 2 + 2 + 2 = 7 rows.
        case "HR_ADMIN":
        case "USER":
        case "COMPANY_OKR":
          createPermission(role.getCompanyId(), role, module, "prm_okr_view_company_obj_for_creator");
          createPermission(role.getCompanyId(), role, module, "prm_okr_view_company_obj_for_obj_level");
          break;

      }
    }
  }

  /**
   * Same role split as the company-objective view step, applied to the team-objective module and
   * its creator and obj_level options.
   */
  private void addDefaultViewTeamObjPermissions(List<Role> roles) {
    Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_view_team_obj");
    if (!teamObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamObjOpt.get();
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

      }

    }
  }

  /**
   * Same role split as the other view steps, applied to the individual-objective module:
   * SUPER_ADMIN alone gets for_any.
   */
  private void addDefaultViewIndiObjPermissions(List<Role> roles) {
    Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_view_indi_obj");
    if (!indiObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiObjOpt.get();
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
      }
    }
  }

  /**
   * Company-objective punch-in follows the edit pattern: the admin roles get for_any, and USER and
   * COMPANY_OKR get owner and creator rows.
   */
  private void addDefaultPunchInCompanyObjPermissions(List<Role> roles) {
    Optional<PermissionModules> compayObjOpt = permissionModulesService.findById("prm_okr_punch_in_company_obj");
    if (!compayObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = compayObjOpt.get();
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

      }
    }
  }

  /**
   * USER and COMPANY_OKR get three team-objective punch-in rows each: owner, creator and
   * team_lead.
   */
  private void addDefaultPunchInTeamObjPermissions(List<Role> roles) {
    Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_punch_in_team_obj");
    if (!teamObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamObjOpt.get();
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

      }
    }
  }

  /**
   * USER and COMPANY_OKR get owner and creator punch-in rows for individual objectives.
   */
  private void addDefaultPunchInIndiObjPermissions(List<Role> roles) {
    Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_punch_in_indi_obj");
    if (!indiObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiObjOpt.get();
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

      }
    }
  }

  /**
   * Only three names get anything here. The admin roles get for_any and COMPANY_OKR gets the
   * creator option; USER has no case, so USER roles get no reopen row for company objectives.
   */
  private void addDefaultReopenCompanyObjPermissions(List<Role> roles) {
    Optional<PermissionModules> compayObjOpt = permissionModulesService.findById("prm_okr_reopen_company_obj");
    if (!compayObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = compayObjOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
        case "HR_ADMIN":
          createPermission(role.getCompanyId(), role, module, "prm_okr_reopen_company_obj_for_any");
          break;

        case "COMPANY_OKR":
          createPermission(role.getCompanyId(), role, module, "prm_okr_reopen_company_obj_for_creator");
          break;

      }
    }
  }

  /**
   * Only SUPER_ADMIN and HR_ADMIN receive a row. USER and COMPANY_OKR fall out of the switch
   * without any reopen grant for team objectives.
   */
  private void addDefaultReopenTeamObjPermissions(List<Role> roles) {
    Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_reopen_team_obj");
    if (!teamObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamObjOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
        case "HR_ADMIN":
          createPermission(role.getCompanyId(), role, module, "prm_okr_reopen_team_obj_for_any");
          break;

      }
    }
  }

  /**
   * As with team objectives, only the two admin names get the for_any reopen row for individual
   * objectives.
   */
  private void addDefaultReopenIndiObjPermissions(List<Role> roles) {
    Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_reopen_indi_obj");
    if (!indiObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiObjOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
        case "HR_ADMIN":
          createPermission(role.getCompanyId(), role, module, "prm_okr_reopen_indi_obj_for_any");
          break;

      }
    }
  }

  /**
   * COMPANY_OKR is grouped with the admin roles here and receives for_any. USER roles get two
   * rows, for the obj_owner and obj_creator options.
   */
  private void addDefaultCreateCompanyKRPermissions(List<Role> roles) {
    Optional<PermissionModules> compayKrOpt = permissionModulesService.findById("prm_okr_create_company_kr");
    if (!compayKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = compayKrOpt.get();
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

      }
    }
  }

  /**
   * Unlike the company key-result step, COMPANY_OKR is grouped with USER. Both get three rows:
   * obj_owner, obj_creator and obj_team_lead.
   */
  private void addDefaultCreateTeamKRPermissions(List<Role> roles) {
    Optional<PermissionModules> teamKrOpt = permissionModulesService.findById("prm_okr_create_team_kr");
    if (!teamKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamKrOpt.get();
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

      }
    }
  }

  /**
   * USER and COMPANY_OKR get the obj_owner, obj_creator and obj_own_dir_mngr options, three rows
   * per role.
   */
  private void addDefaultCreateIndiKRPermissions(List<Role> roles) {
    Optional<PermissionModules> indiKrOpt = permissionModulesService.findById("prm_okr_create_indi_kr");
    if (!indiKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiKrOpt.get();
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

      }
    }
  }

  /**
   * COMPANY_OKR shares the for_any branch with the admin roles. USER gets four rows: owner,
   * creator, obj_owner and obj_creator. With one role of each name, up to 1 + 1 + 1 + 4 = 7 rows
   * are created.
   */
  private void addDefaultEditCompanyKRPermissions(List<Role> roles) {
    Optional<PermissionModules> compayKrOpt = permissionModulesService.findById("prm_okr_edit_company_kr");
    if (!compayKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = compayKrOpt.get();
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

      }
    }
  }

  /**
   * USER and COMPANY_OKR get five rows each, adding obj_team_lead to the four key-result and
   * objective options. With one role of each name, up to 1 + 1 + 5 + 5 = 12 rows are created.
   */
  private void addDefaultEditTeamKRPermissions(List<Role> roles) {
    Optional<PermissionModules> teamKrOpt = permissionModulesService.findById("prm_okr_edit_team_kr");
    if (!teamKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamKrOpt.get();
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

      }
    }
  }

  /**
   * USER and COMPANY_OKR get five rows each, with obj_own_dir_mngr as the level-specific option.
   */
  private void addDefaultEditIndiKRPermissions(List<Role> roles) {
    Optional<PermissionModules> indiKrOpt = permissionModulesService.findById("prm_okr_edit_indi_kr");
    if (!indiKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiKrOpt.get();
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

      }
    }
  }

  /**
   * Same role split and option set as the company key-result edit step: COMPANY_OKR gets for_any,
   * and USER gets four separate rows.
   */
  private void addDefaultDeleteCompanyKRPermissions(List<Role> roles) {
    Optional<PermissionModules> compayKrOpt = permissionModulesService.findById("prm_okr_delete_company_kr");
    if (!compayKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = compayKrOpt.get();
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

      }
    }
  }

  /**
   * Same as the team key-result edit step, with delete options: five rows each for USER and
   * COMPANY_OKR.
   */
  private void addDefaultDeleteTeamKRPermissions(List<Role> roles) {
    Optional<PermissionModules> teamKrOpt = permissionModulesService.findById("prm_okr_delete_team_kr");
    if (!teamKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamKrOpt.get();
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

      }
    }
  }

  /**
   * Same as the individual key-result edit step, with delete options, ending with
   * obj_own_dir_mngr.
   */
  private void addDefaultDeleteIndiKRPermissions(List<Role> roles) {
    Optional<PermissionModules> indiKrOpt = permissionModulesService.findById("prm_okr_delete_indi_kr");
    if (!indiKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiKrOpt.get();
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
      }
    }
  }

  /**
   * COMPANY_OKR joins the admin roles on for_any for company key-result punch-in; USER gets owner,
   * creator, obj_owner and obj_creator.
   */
  private void addDefaultPunchInCompanyKRPermissions(List<Role> roles) {
    Optional<PermissionModules> compayKrOpt = permissionModulesService.findById("prm_okr_punch_in_company_kr");
    if (!compayKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = compayKrOpt.get();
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

      }
    }
  }

  /**
   * USER and COMPANY_OKR get five punch-in rows each, the last being obj_team_lead.
   */
  private void addDefaultPunchInTeamKRPermissions(List<Role> roles) {
    Optional<PermissionModules> teamKrOpt = permissionModulesService.findById("prm_okr_punch_in_team_kr");
    if (!teamKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamKrOpt.get();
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

      }
    }
  }

  /**
   * USER and COMPANY_OKR get five punch-in rows each, the last being obj_own_dir_mngr.
   */
  private void addDefaultPunchInIndiKRPermissions(List<Role> roles) {
    Optional<PermissionModules> indiKrOpt = permissionModulesService.findById("prm_okr_punch_in_indi_kr");
    if (!indiKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiKrOpt.get();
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

      }
    }
  }

  /**
   * All four known names get the module-level grant with no option, through the three-argument
   * createPermission; any other name gets nothing.
   */
  private void addDefaultCreateCommentPermissions(List<Role> roles) {
    Optional<PermissionModules> createCommentOpt = permissionModulesService.findById("prm_okr_create_comment");
    if (!createCommentOpt.isPresent()) {
      return;
    }

    final PermissionModules module = createCommentOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
        case "HR_ADMIN":
        case "USER":
        case "COMPANY_OKR":
          createPermission(role.getCompanyId(), role, module);
          break;


      }
    }
  }

  /**
   * The admin roles may edit any comment. USER and COMPANY_OKR get only the creator option, one
   * row each.
   */
  private void addDefaultEditCommentPermissions(List<Role> roles) {
    Optional<PermissionModules> editCommentOpt = permissionModulesService.findById("prm_okr_edit_comment");
    if (!editCommentOpt.isPresent()) {
      return;
    }

    final PermissionModules module = editCommentOpt.get();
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


      }
    }
  }

  /**
   * Same split as the comment-edit step: for_any for the admin roles and creator for USER and
   * COMPANY_OKR.
   */
  private void addDefaultDeleteCommentPermissions(List<Role> roles) {
    Optional<PermissionModules> deleteCommentOpt = permissionModulesService.findById("prm_okr_delete_comment");
    if (!deleteCommentOpt.isPresent()) {
      return;
    }

    final PermissionModules module = deleteCommentOpt.get();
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


      }
    }
  }

  /**
   * Like comment creation, all four known names get a module-level row with no option.
   */
  private void addDefaultCreateAttachmentPermissions(List<Role> roles) {
    Optional<PermissionModules> createAttachmentOpt = permissionModulesService.findById("prm_okr_create_attach");
    if (!createAttachmentOpt.isPresent()) {
      return;
    }

    final PermissionModules module = createAttachmentOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
        case "HR_ADMIN":
        case "USER":
        case "COMPANY_OKR":
          createPermission(role.getCompanyId(), role, module);
          break;


      }
    }
  }

  /**
   * The admin roles get for_any; USER and COMPANY_OKR get only the creator option for deleting
   * attachments.
   */
  private void addDefaultDeleteAttachmentPermissions(List<Role> roles) {
    Optional<PermissionModules> deleteAttachmentOpt = permissionModulesService.findById("prm_okr_delete_attach");
    if (!deleteAttachmentOpt.isPresent()) {
      return;
    }

    final PermissionModules module = deleteAttachmentOpt.get();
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


      }
    }
  }

  /**
   * USER and COMPANY_OKR get a single row tied to the kr_owner option; the admin roles get
   * for_any.
   */
  private void addDefaultKrReminderPermissions(List<Role> roles) {
    Optional<PermissionModules> krReminderOpt = permissionModulesService.findById("prm_okr_manage_kr_reminders");
    if (!krReminderOpt.isPresent()) {
      return;
    }

    final PermissionModules module = krReminderOpt.get();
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

      }
    }
  }

  /**
   * COMPANY_OKR shares for_any with the admin roles. USER gets four rows: kr_owner, kr_creator,
   * obj_owner and obj_creator.
   */
  private void addDefaultAddDeleteCompanyKRActionPermissions(List<Role> roles) {
    Optional<PermissionModules> compayKrOpt = permissionModulesService.findById("prm_okr_add_delete_company_kr_action");
    if (!compayKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = compayKrOpt.get();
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

      }
    }
  }

  /**
   * USER and COMPANY_OKR get five rows each, the four key-result and objective options plus
   * obj_team_lead.
   */
  private void addDefaultAddDeleteTeamKRActionPermissions(List<Role> roles) {
    Optional<PermissionModules> teamKrOpt = permissionModulesService.findById("prm_okr_add_delete_team_kr_action");
    if (!teamKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamKrOpt.get();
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

      }
    }
  }

  /**
   * USER and COMPANY_OKR get five rows each, the four key-result and objective options plus
   * obj_own_dir_mngr.
   */
  private void addDefaultAddDeleteIndiKRActionPermissions(List<Role> roles) {
    Optional<PermissionModules> indiKrOpt = permissionModulesService.findById("prm_okr_add_delete_indi_kr_action");
    if (!indiKrOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiKrOpt.get();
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

      }
    }
  }

  /**
   * The module looked up is prm_okr_close_company_obj. The admin roles get for_any, and
   * COMPANY_OKR and USER get owner and creator rows.
   */
  private void addDefaultAbandonCloseCFCompanyObjPermissions(List<Role> roles) {
    Optional<PermissionModules> compayObjOpt = permissionModulesService.findById("prm_okr_close_company_obj");
    if (!compayObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = compayObjOpt.get();
    for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
      switch (role.getName()) {
        case "SUPER_ADMIN":
        case "HR_ADMIN":
          createPermission(role.getCompanyId(), role, module, "prm_okr_close_company_obj_for_any");
          break;

        // The labels list COMPANY_OKR before USER, unlike most other steps; the order of labels
        // that share one branch makes no difference.
        case "COMPANY_OKR":
        case "USER":
          createPermission(role.getCompanyId(), role, module, "prm_okr_close_company_obj_for_owner");
          createPermission(role.getCompanyId(), role, module, "prm_okr_close_company_obj_for_creator");
          break;

      }
    }
  }

  /**
   * COMPANY_OKR and USER get four rows each: owner, creator, team_lead and indirect_team_lead.
   */
  private void addDefaultAbandonCloseCFTeamObjPermissions(List<Role> roles) {
    Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_close_team_obj");
    if (!teamObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamObjOpt.get();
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

      }
    }
  }

  /**
   * COMPANY_OKR and USER get four rows each: owner, creator, dir_mngr and indir_mngr.
   */
  private void addDefaultAbandonCloseCFIndiObjPermissions(List<Role> roles) {
    Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_close_indi_obj");
    if (!indiObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiObjOpt.get();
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

      }
    }
  }

  /**
   * Grade-adding rights for company objectives: for_any for the admin roles, and owner and creator
   * for COMPANY_OKR and USER.
   */
  private void addDefaultAddGradeCompanyObjPermissions(List<Role> roles) {
    Optional<PermissionModules> compayObjOpt = permissionModulesService.findById("prm_okr_add_company_obj_grades");
    if (!compayObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = compayObjOpt.get();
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

      }
    }
  }

  /**
   * COMPANY_OKR and USER get four grade-adding rows each, the same four scopes as the
   * team-objective close step.
   */
  private void addDefaultAddGradeTeamObjPermissions(List<Role> roles) {
    Optional<PermissionModules> teamObjOpt = permissionModulesService.findById("prm_okr_add_team_obj_grades");
    if (!teamObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = teamObjOpt.get();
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

      }
    }
  }

  /**
   * COMPANY_OKR and USER get four grade-adding rows each, the same four scopes as the
   * individual-objective close step.
   */
  private void addDefaultAddGradeIndiObjPermissions(List<Role> roles) {
    Optional<PermissionModules> indiObjOpt = permissionModulesService.findById("prm_okr_add_indi_obj_grades");
    if (!indiObjOpt.isPresent()) {
      return;
    }

    final PermissionModules module = indiObjOpt.get();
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

      }
    }
  }

  /**
   * A single module id with no company, team or individual part, unlike the three add-grade steps.
   * The admin roles get for_any, and COMPANY_OKR and USER get only the creator option.
   */
  private void addDefaultEditGradeObjPermissions(List<Role> roles) {
    Optional<PermissionModules> gradeOpt = permissionModulesService.findById("prm_okr_edit_obj_grades");
    if (!gradeOpt.isPresent()) {
      return;
    }

    final PermissionModules module = gradeOpt.get();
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

      }
    }
  }
}
