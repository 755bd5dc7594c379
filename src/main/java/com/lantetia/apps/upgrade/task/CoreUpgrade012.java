/*
 * Grants the permission module with id "prm_view_reports" to the SUPER_ADMIN, HR_ADMIN, USER and
 * COMPANY_OKR roles of one company as upgrade version 73. upgrade loads the company's roles and
 * that module, then hands each matching role to createPermission, which either creates a new
 * permission or overwrites the one already stored for that role and module. When the module is not
 * found, no role is touched, but the completion message is still logged.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionsVo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Core upgrade task to add 'View reports' permission for each role.
 *
 */
@Component
public class CoreUpgrade012 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(73);
	private final PermissionModulesService permissionModulesService;
	private final RoleService roleService;
	private final PermissionsService permissionsService;
	private Logger logger = LoggerFactory.getLogger(CoreUpgrade012.class);

	@Inject
	public CoreUpgrade012(PermissionModulesService permissionModulesService, RoleService roleService,
			PermissionsService permissionsService) {
		this.permissionModulesService = permissionModulesService;
		this.roleService = roleService;
		this.permissionsService = permissionsService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		List<Role> roles = roleService.findAll(companyId);
		Optional<PermissionModules> permOpt = permissionModulesService.findById("prm_view_reports");

		if (permOpt.isPresent()) {
			PermissionModules module = permOpt.get();
			//Add permission to view reports for roles
			for (Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
				switch (role.getName()) {
				case "SUPER_ADMIN":
				case "HR_ADMIN":
				case "USER":
				case "COMPANY_OKR":
					createPermission(companyId, role, module);
					break;

				default:
					//Do nothing
				}
			}
		}
		logger.error("Upgrade VERSION_73 is executed");
	}

	/**
	 * Works as an upsert keyed by company, role and module. The VO always carries Boolean.TRUE and
	 * a null option. When a permission already exists, its id is copied into the VO before update,
	 * so the stored row is reset to these values instead of a second permission being created for
	 * the same role and module.
	 */
	private void createPermission(Long companyId, Role role, PermissionModules module) {
		Optional<Permissions> permOptional = permissionsService.findByRoleIdWithPermission(companyId, role.getId(),
				module.getId());
		PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE,
				PermissionModulesVo.populate(module), null);

		if (!permOptional.isPresent()) {
			permissionsService.create(companyId, permissionsVo);
		} else {
			permissionsVo.setId(permOptional.get().getId());
			permissionsService.update(companyId, permissionsVo);
		}
	}
}
