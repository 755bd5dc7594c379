/*
 * Upgrade task for version 72 that makes sure the permission module with id prm_view_reports holds
 * a fixed set of values. It looks the id up through PermissionModulesService, then either updates
 * the existing row or creates a new one from the same value object.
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
/**
 * upgrade changes: added viewReports node into permission node
 */
public class CoreServerUpgrade005 extends UpgradeTask {

    /**
     * Version 72 is what getUpgradeVersion reports, and it matches the log line at the end of
     * upgrade.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(72);
    private final PermissionModulesService permissionModulesService;

    private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade005.class);

    @Inject
    public CoreServerUpgrade005(PermissionModulesService permissionModulesService) {
        this.permissionModulesService = permissionModulesService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // The lookup result only chooses between update and create. Its contents are never read,
        // and the value object built below is what gets written in both branches.
        Optional<PermissionModules> moduleReportOpt = permissionModulesService.findById("prm_view_reports");
        PermissionModulesVo vo = new PermissionModulesVo("prm_view_reports",
                "com.lantetia.apps.core.permissions.module.reportssettings",
                "com.lantetia.apps.core.permissions.feature.reportssettings.viewReports",
                "com.lantetia.apps.core.permissions.submodule.generic", true, 1);
        if (moduleReportOpt.isPresent()) {
            permissionModulesService.update(vo);
        } else {
            permissionModulesService.create(vo);
        }

        logger.error("Upgrade VERSION_72 is executed");
    }

}
