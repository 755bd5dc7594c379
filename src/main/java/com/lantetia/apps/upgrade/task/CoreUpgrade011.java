/*
 * Grants two permission modules, prm_view_reports and prm_manage_settings, to a company's
 * SUPER_ADMIN and HR_ADMIN roles for upgrade version 67. upgrade loads the roles once. Each of the
 * two add methods looks up its module and, only when the module is present, hands the Optional to
 * setPermissions, which loops over the roles and calls createPermission. createPermission skips
 * any role that already holds a permission for the module, so reruns add nothing.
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

@Component
public class CoreUpgrade011 extends UpgradeTask {

	/**
	 * Version reported through getUpgradeVersion and named in the closing log line.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(67);
    private final PermissionModulesService permissionModulesService;
	private final RoleService roleService;
	private final PermissionsService permissionsService;
	private Logger logger = LoggerFactory.getLogger(CoreUpgrade011.class);

	@Inject
	public CoreUpgrade011(PermissionModulesService permissionModulesService, RoleService roleService, PermissionsService permissionsService) {
		this.permissionModulesService = permissionModulesService;
		this.roleService =  roleService;
		this.permissionsService = permissionsService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		List<Role> roles = roleService.findAll(companyId);
		addDefaultPermissionsForRepoert(companyId, roles);
		addDefaultPermissionsForSetting(companyId, roles);
		logger.error("Upgrade VERSION_67 is executed");
	}

	private void  addDefaultPermissionsForRepoert(Long companyId,List<Role> roles){
		Optional<PermissionModules> permOpt = permissionModulesService.findById("prm_view_reports");
		// A missing reports module skips only this grant; the settings grant in the next method
		// still runs.
		if(!permOpt.isPresent()) return;
		setPermissions(companyId, roles, permOpt);
	}

	private void  addDefaultPermissionsForSetting(Long companyId,List<Role> roles){
		Optional<PermissionModules> permOpt = permissionModulesService.findById("prm_manage_settings");
		if(!permOpt.isPresent()) return;
		setPermissions(companyId, roles, permOpt);
	}

	/**
	 * Calls get() without checking, so callers must pass a present Optional or a
	 * NoSuchElementException follows; both callers return early when the module is absent.
	 */
	private void setPermissions(Long companyId, List<Role> roles, Optional<PermissionModules> permOpt) {
		PermissionModules module = permOpt.get();
		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			// A role with a null name makes this String switch throw NullPointerException; names
			// other than the two admin names are skipped.
			switch(role.getName()){
				case "SUPER_ADMIN":
				case "HR_ADMIN" :
					createPermission(companyId,role,module);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Grants the module with the enabled flag TRUE and no option, and is skipped when a permission
	 * for this role and module already exists.
	 */
	private void createPermission(Long companyId, Role role, PermissionModules module) {
		Optional<Permissions> permOptional = permissionsService.findByRoleIdWithPermission(companyId,
				role.getId(), module.getId());
		if(!permOptional.isPresent()){
			PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE, PermissionModulesVo.populate(module), null);
			permissionsService.create(companyId, permissionsVo);
		}
	}
}
