/*
 * Grants the prm_comp_dir_edit_user_role permission module to a company's SUPER_ADMIN and HR_ADMIN
 * roles for upgrade version 62. upgrade loads the roles, addDefaultPermissions resolves the module
 * by id and walks the roles, and createPermission writes a grant only when none is found for that
 * role and module, so a rerun adds nothing.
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
public class CoreUpgrade009 extends UpgradeTask {

	/**
	 * Version reported through getUpgradeVersion and named in the closing log line.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(62);
    private final PermissionModulesService permissionModulesService;
	private final RoleService roleService;
	private final PermissionsService permissionsService;
	private Logger logger = LoggerFactory.getLogger(CoreUpgrade009.class);

	@Inject
	public CoreUpgrade009(PermissionModulesService permissionModulesService, RoleService roleService, PermissionsService permissionsService) {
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
		addDefaultPermissions(companyId, roles);
		logger.error("Upgrade VERSION_62 is executed");
	}

	private void  addDefaultPermissions(Long companyId,List<Role> roles){
		Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_edit_user_role");
		// A missing module ends the helper without granting anything, and upgrade still writes its
		// log line.
		if(!companyDirOpt.isPresent()) return;
		PermissionModules module = companyDirOpt.get();
		// A null role list is treated as empty.
		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			// A role with a null name makes this String switch throw NullPointerException; names
			// other than the two admin names are skipped.
			switch(role.getName()){
				case "SUPER_ADMIN":
				case "HR_ADMIN" :	createPermission(companyId,role,module);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Grants the module with the enabled flag TRUE and no option (null fourth argument), and is
	 * skipped when a permission for this role and module already exists.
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
