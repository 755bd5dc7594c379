/*
 * Grants the three public-calendar permission modules to a company's roles as upgrade version 129.
 * upgrade loads the roles once and runs three passes in turn: create, edit and delete. Each pass
 * looks its module up by id and returns early when the module is absent, so a missing module skips
 * only its own pass. The create pass grants a module permission with no option, while the edit and
 * delete passes attach a permission option whose id names its scope. Both createPermission
 * overloads only insert missing permissions and never change existing ones.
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
 * Core upgrade task to add the public calendar permission modules and their permission options to roles.
 *
 */
@Component
public class CoreUpgrade020 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(129);
	private final PermissionModulesService permModulesService;
	private final RoleService roleService;
	private final PermissionsService permService;
	private final PermissionOptionService permOptionService;
	private Logger logger = LoggerFactory.getLogger(CoreUpgrade020.class);

	@Inject
	public CoreUpgrade020(PermissionModulesService permissionModulesService, RoleService roleService,
			PermissionOptionService permissionOptionService, PermissionsService permissionsService) {
		this.permModulesService = permissionModulesService;
		this.roleService = roleService;
		this.permOptionService = permissionOptionService;
		this.permService = permissionsService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// The same list feeds all three passes, and each pass treats a null list as empty.
		List<Role> roles = roleService.findAll(companyId);

		//Permissions for new modules
		addDefaultCreatePublicCalendarPerm(roles);
		addDefaultEditPublicCalendarPerm(roles);
		addDefaultDeletePublicCalendarPerm(roles);
		logger.error("Upgrade VERSION_129 is executed");
	}

	private void addDefaultCreatePublicCalendarPerm(List<Role> roles) {
		Optional<PermissionModules> permOpt = permModulesService.findById("perm_cal_create_public_calendar");
		if (!permOpt.isPresent()) {
			return;
		}
		PermissionModules module = permOpt.get();
		// Only SUPER_ADMIN, HR_ADMIN and USER receive the create permission. NO_ACCESS,
		// COMPANY_OKR and custom roles are skipped. The company id is taken from each role rather
		// than from the upgrade argument.
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch (role.getName()) {
			case "SUPER_ADMIN":
			case "HR_ADMIN":
			case "USER":
				createPermission(role.getCompanyId(), role, module);
				break;
			default:
				break;
			}
		}
	}

	private void addDefaultEditPublicCalendarPerm(List<Role> roles) {
		Optional<PermissionModules> permOpt = permModulesService.findById("perm_cal_edit_public_calendar");
		if (!permOpt.isPresent()) {
			return;
		}
		PermissionModules module = permOpt.get();
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			// The scope is split by name. SUPER_ADMIN gets the "_for_any" option and NO_ACCESS
			// gets nothing. Every other role, including HR_ADMIN, USER and custom roles, reaches
			// the default branch and gets "_for_owner"; for example, a role named "COMPANY_OKR"
			// receives the owner option.
			switch (role.getName()) {
			case "SUPER_ADMIN":
				createPermission(role.getCompanyId(), role, module, "perm_cal_edit_public_calendar_for_any");
				break;
			case "NO_ACCESS":
				break;
			default:
				createPermission(role.getCompanyId(), role, module, "perm_cal_edit_public_calendar_for_owner");
				break;
			}
		}
	}

	private void addDefaultDeletePublicCalendarPerm(List<Role> roles) {
		Optional<PermissionModules> permOpt = permModulesService.findById("perm_cal_delete_public_calendar");
		if (!permOpt.isPresent()) {
			return;
		}
		PermissionModules module = permOpt.get();
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			// This uses the same name split as the edit pass, but with the delete module and the
			// delete option ids.
			switch (role.getName()) {
			case "SUPER_ADMIN":
				createPermission(role.getCompanyId(), role, module, "perm_cal_delete_public_calendar_for_any");
				break;
			case "NO_ACCESS":
				break;
			default:
				createPermission(role.getCompanyId(), role, module, "perm_cal_delete_public_calendar_for_owner");
				break;
			}
		}
	}

	/**
	 * Existence is checked by company, role and module only. When a permission is found, it is
	 * left exactly as stored. Otherwise a new one is created with Boolean.TRUE and no option,
	 * which differs from the upsert used by the view-reports task.
	 */
	private void createPermission(Long companyId, Role role, PermissionModules module) {
		Optional<Permissions> permissionOpt = permService.findByRoleIdWithPermission(companyId, role.getId(),
				module.getId());
		if (!permissionOpt.isPresent()) {
			PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE,
					PermissionModulesVo.populate(module), null);
			permService.create(companyId, permissionsVo);
		}
	}

	/**
	 * The existence check includes the option id, so it is made separately for each option. The
	 * option is looked up only when no permission exists. If PermissionOptionService has no option
	 * with that id, no permission is created and nothing is reported.
	 */
	private void createPermission(Long companyId, Role role, PermissionModules module, String optionId) {
		Optional<Permissions> permissionOpt = permService.findPermission(companyId, role.getId(),
				module.getId(), optionId);
		if (!permissionOpt.isPresent()) {
			Optional<PermissionOption> option = permOptionService.findById(optionId);
			if (option.isPresent()) {
				PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE,
						PermissionModulesVo.populate(module), PermissionOptionVo.populate(option.get()));
				permService.create(companyId, permissionsVo);
			}
		}
	}
}
