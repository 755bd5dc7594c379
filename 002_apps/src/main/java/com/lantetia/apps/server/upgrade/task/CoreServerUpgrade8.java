/*
 * Creates or overwrites the team-view permission module in the directory module's team-management
 * submodule. It looks the module up by id, then either updates or creates it from one shared value
 * object. An existing module's stored values are therefore replaced, unlike a find-or-create step
 * that leaves them alone.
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

@Component
public class CoreServerUpgrade8 extends UpgradeTask {

	private UpgradeVersion upgradeVersion = UpgradeVersion.valueOf(83);
	private final PermissionModulesService permissionModulesService;
	private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade8.class);

	@Inject
	public CoreServerUpgrade8(PermissionModulesService permissionModulesService) {
		this.permissionModulesService = permissionModulesService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return upgradeVersion;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion version) {
		// create or update the team view permission module
		Optional<PermissionModules> moduleReportOpt = permissionModulesService.findById("prm_comp_dir_view_team");
		// The value object is built before the branch so that update and create write identical
		// values: canEdit false and sequence 2.
		PermissionModulesVo vo = new PermissionModulesVo("prm_comp_dir_view_team",
				"com.lantetia.apps.core.permissions.module.directory",
				"com.lantetia.apps.core.permissions.feature.directory.team.view",
				"com.lantetia.apps.core.permissions.submodule.teammgmt", false, 2);
		if (moduleReportOpt.isPresent()) {
			permissionModulesService.update(vo);
		} else {
			permissionModulesService.create(vo);
		}
		// Logged on both branches, whatever the service responses were.
		logger.error("Upgrade VERSION_83 is executed");

	}
}
