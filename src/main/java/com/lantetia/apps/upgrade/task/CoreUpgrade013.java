/*
 * Grants the "prm_comp_dir_view_team" permission module to the SUPER_ADMIN, HR_ADMIN, USER and
 * COMPANY_OKR roles of a company as upgrade version 84. upgrade loads all roles for the company
 * and passes them to addDefaultViewTeamPermissions. That method looks the module up once and
 * delegates each grant to PermissionsService.createPermissionForRole. If the module does not
 * exist, the method returns before the loop and only the log line is written.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Core upgrade task to add default View team permissions to the default roles.
 *
 */
@Component
public class CoreUpgrade013 extends UpgradeTask {

	private UpgradeVersion uv84 = UpgradeVersion.valueOf(84);
	private final PermissionModulesService permModulesService;
	private final RoleService roleService;
	private final PermissionsService permissionsService;
	private Logger logger = LoggerFactory.getLogger(CoreUpgrade013.class);

	@Inject
	public CoreUpgrade013(PermissionModulesService permModulesService, RoleService roleService,
			PermissionsService permissionsService, PermissionOptionService permissionOptionService,
			SettingService settingService) {
		this.permModulesService = permModulesService;
		this.roleService = roleService;
		this.permissionsService = permissionsService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv84;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		List<Role> roles = roleService.findAll(companyId);
		addDefaultViewTeamPermissions(companyId, roles);
		logger.error("Upgrade VERSION_84 is executed");
	}

	private void addDefaultViewTeamPermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> companyDirOpt = permModulesService.findById("prm_comp_dir_view_team");
		if (!companyDirOpt.isPresent()) {
			return;
		}
		PermissionModules module = companyDirOpt.get();
		//Add permission in default roles
		for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch (role.getName()) {
			case "SUPER_ADMIN":
			case "HR_ADMIN":
			case "USER":
			case "COMPANY_OKR":
				permissionsService.createPermissionForRole(companyId, role, module);
				break;
				//do nothing
			default:
				break;
			}
		}
	}
}
