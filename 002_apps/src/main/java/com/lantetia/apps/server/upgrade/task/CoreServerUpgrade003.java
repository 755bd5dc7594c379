/*
 * Upgrade step 64 adds the prm_comp_dir_manage_units module to the directory module's
 * team-management submodule, with editing enabled and sequence 5. It looks the id up first and
 * creates the module only when it is absent, so an existing row is kept as it is. The completion
 * line is logged in both cases.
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
public class CoreServerUpgrade003 extends UpgradeTask {
	
	/**
	 * The version number returned by getUpgradeVersion.
	 */
	private UpgradeVersion uv  = UpgradeVersion.valueOf(64);
	
	private final PermissionModulesService permissionModulesService;
	
	private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade003.class);
	
	@Inject
	private CoreServerUpgrade003(PermissionModulesService permissionModulesService) {
		this.permissionModulesService = permissionModulesService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}
	
	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Sequence 5 places this module after the create, view, edit and delete team modules,
		// which use sequences 1 to 4.
		Optional<PermissionModules> moduleOpt = permissionModulesService.findById("prm_comp_dir_manage_units");
		if (moduleOpt.isPresent() == false) {
			PermissionModulesVo vo = new PermissionModulesVo(
					"prm_comp_dir_manage_units",
					"com.lantetia.apps.core.permissions.module.directory",
					"com.lantetia.apps.core.permissions.feature.directory.manage.units",
					"com.lantetia.apps.core.permissions.submodule.teammgmt",
					true,
					5);
			permissionModulesService.create(vo);
		}		
		// Logged at error level on every run, whether or not the module was created.
		logger.error("Upgrade VERSION_64 is executed");
	}

}
