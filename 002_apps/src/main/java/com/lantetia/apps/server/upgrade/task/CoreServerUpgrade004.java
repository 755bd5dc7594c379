/*
 * Upgrade step 66 adds two modules, view reports and manage settings, under the
 * reports-and-settings module in its generic submodule. Both have canEdit set to false and use
 * sequences 1 and 2. Each module is checked by id and created independently, so if one already
 * exists the other is still added. The step finishes with a single completion log line.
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
public class CoreServerUpgrade004 extends UpgradeTask {
	
	/**
	 * The version number returned by getUpgradeVersion.
	 */
	private UpgradeVersion uv  = UpgradeVersion.valueOf(66);
	
	private final PermissionModulesService permissionModulesService;
	
	private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade004.class);
	
	@Inject
	public CoreServerUpgrade004(PermissionModulesService permissionModulesService) {
		this.permissionModulesService = permissionModulesService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}
	
	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Both modules here are created with the canEdit flag false, unlike the directory modules
		// added by the other steps.
		Optional<PermissionModules> moduleReportOpt = permissionModulesService.findById("prm_view_reports");
		if (moduleReportOpt.isPresent() == false) {
			PermissionModulesVo vo = new PermissionModulesVo(
					"prm_view_reports",
					"com.lantetia.apps.core.permissions.module.reportssettings",
					"com.lantetia.apps.core.permissions.feature.reportssettings.viewReports",
					"com.lantetia.apps.core.permissions.submodule.generic",
					false,
					1);
			permissionModulesService.create(vo);
		}
		
		// Checked separately from the reports module, so a missing settings module is created even
		// when the reports module already exists.
		Optional<PermissionModules> moduleSettingOpt = permissionModulesService.findById("prm_manage_settings");
		if (moduleSettingOpt.isPresent() == false) {
			PermissionModulesVo vo = new PermissionModulesVo(
					"prm_manage_settings",
					"com.lantetia.apps.core.permissions.module.reportssettings",
					"com.lantetia.apps.core.permissions.feature.reportssettings.manageSettings",
					"com.lantetia.apps.core.permissions.submodule.generic",
					false,
					2);
			permissionModulesService.create(vo);
		}
		// Logged at error level once per run, whatever was created.
		logger.error("Upgrade VERSION_66 is executed");
	}

}
