/*
 * Upgrade step 61 adds the prm_comp_dir_edit_user_role module to the directory module's
 * user-management submodule, with editing enabled and sequence 4. The module is created only when
 * no module with that id exists, so a repeat run leaves an existing row unchanged. The completion
 * message is logged whether or not a row was created.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.vo.permission.PermissionModulesVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Entry for version information. The method upgrade will executed when plugin version is upgraded.
 *
 */
@Component
public class CoreServerUpgrade002 extends UpgradeTask {
	
	/**
	 * The version number returned by getUpgradeVersion.
	 */
	private UpgradeVersion uv  = UpgradeVersion.valueOf(61);
	
	private final PermissionModulesService permissionModulesService;
	
	private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade002.class);
	
	@Inject
	public CoreServerUpgrade002(PermissionModulesService permissionModulesService) {
		this.permissionModulesService = permissionModulesService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}
	
	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// The existence check by id is what keeps this step from inserting a second row on a later
		// run.
		Optional<PermissionModules> moduleOpt = permissionModulesService.findById("prm_comp_dir_edit_user_role");
		if (moduleOpt.isPresent() == false) {
			PermissionModulesVo vo = new PermissionModulesVo(
					"prm_comp_dir_edit_user_role",
					"com.lantetia.apps.core.permissions.module.directory",
					"com.lantetia.apps.core.permissions.feature.directory.user.editRole",
					"com.lantetia.apps.core.permissions.submodule.usermgmt",
					true,
					4);
			permissionModulesService.create(vo);
		}		
		// Logged at error level on every run, including runs where the module already existed.
		logger.error("Upgrade VERSION_61 is executed");
	}

}
