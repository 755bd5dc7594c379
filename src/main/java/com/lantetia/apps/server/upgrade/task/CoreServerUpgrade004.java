/*
 * Upgrade step 66 adds two permission modules, view reports and manage settings, under the
 * reports-and-settings module's generic submodule. Each one is created only if its ID is not
 * found, so the two checks are independent and a rerun adds only what is missing. Unlike the
 * directory modules, both are created with the editable flag set to false.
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
public class CoreServerUpgrade004 extends UpgradeTask {

    /**
     * Version number this task reports through getUpgradeVersion.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(66);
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

    /**
     * companyId and mv are not read. The first module is checked and created before the second.
     */
    @Override
    public void upgrade(final Long companyId, final UpgradeVersion mv){

        Optional<PermissionModules> moduleReportOpt = permissionModulesService.findById("prm_view_reports");
        // View reports takes sequence 1 in its submodule.
        if(!moduleReportOpt.isPresent()) {
            PermissionModulesVo vo = new PermissionModulesVo("prm_view_reports", "com.lantetia.apps.core.permissions.module.reportssettings",
                    "com.lantetia.apps.core.permissions.feature.reportssettings.viewReports",
                    "com.lantetia.apps.core.permissions.submodule.generic", false, 1);
            permissionModulesService.create(vo);
        }
        Optional<PermissionModules> moduleSettingOpt = permissionModulesService.findById("prm_manage_settings");
        // Manage settings takes sequence 2, after view reports.
        if(!moduleSettingOpt.isPresent()) {
            PermissionModulesVo vo = new PermissionModulesVo("prm_manage_settings", "com.lantetia.apps.core.permissions.module.reportssettings",
                    "com.lantetia.apps.core.permissions.feature.reportssettings.manageSettings",
                    "com.lantetia.apps.core.permissions.submodule.generic", false, 2);
            permissionModulesService.create(vo);
        }
        // Logged at error level, matching the other upgrade tasks, whether or not either module
        // was created.
        logger.error("Upgrade VERSION_66 is executed");
    }
}
