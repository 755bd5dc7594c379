/*
 * Upserts the directory permission module "prm_comp_dir_view_team" with the team-management
 * sub-module, canEdit false and sequence 2. It updates the row when the id is found and creates it
 * otherwise, so each run rewrites the stored fields with these values.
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

	/**
	 * Version reported to the upgrade framework through getUpgradeVersion.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(83);

	private final PermissionModulesService permissionModulesService;
	private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade8.class);

	@Inject
	public CoreServerUpgrade8(final PermissionModulesService permissionModulesService) {
		this.permissionModulesService = permissionModulesService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(final Long companyId, final UpgradeVersion mv) {
		Optional<PermissionModules> moduleReportOpt = permissionModulesService.findById("prm_comp_dir_view_team");
		// The same value object feeds both branches, so the stored row ends with identical fields
		// whether it was created or updated.
		PermissionModulesVo vo = new PermissionModulesVo("prm_comp_dir_view_team",
				"com.lantetia.apps.core.permissions.module.directory",
				"com.lantetia.apps.core.permissions.feature.directory.team.view",
				"com.lantetia.apps.core.permissions.submodule.teammgmt", false, 2);
		if (moduleReportOpt.isPresent()) {
			permissionModulesService.update(vo);
		} else {
			permissionModulesService.create(vo);
		}
		logger.error("Upgrade VERSION_83 is executed");

	}

}
