/*
 * Upgrade step 64 adds the manage-units permission module to the directory's team management
 * submodule if it is not already there. Its sequence of 5 places it after the create, view, edit
 * and delete team modules, which use 1 to 4. The existence check means a rerun creates nothing
 * new.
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
public class CoreServerUpgrade003 extends UpgradeTask {

    /**
     * Version number this task reports through getUpgradeVersion.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(64);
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

    /**
     * companyId and mv are not read. The module is created only when findById finds nothing under
     * its ID.
     */
    @Override
    public void upgrade(final Long companyId, final UpgradeVersion mv){
        Optional<PermissionModules> moduleOpt = permissionModulesService.findById("prm_comp_dir_manage_units");
        if(!moduleOpt.isPresent()) {
            PermissionModulesVo vo = new PermissionModulesVo("prm_comp_dir_manage_units", "com.lantetia.apps.core.permissions.module.directory",
                    "com.lantetia.apps.core.permissions.feature.directory.manage.units",
                    "com.lantetia.apps.core.permissions.submodule.teammgmt", true, 5);
            permissionModulesService.create(vo);
        }
        // Logged at error level, whether or not the module was created.
        logger.error("Upgrade VERSION_64 is executed");
    }
}
