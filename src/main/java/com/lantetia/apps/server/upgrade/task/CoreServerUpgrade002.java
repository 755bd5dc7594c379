/*
 * Upgrade step 61 adds the edit-user-role permission module to the directory's user management
 * submodule if it is not already there. Its sequence of 4 places it after the add (1), view (2)
 * and edit (3) user modules created in step 47. The existence check means a rerun creates nothing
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
public class CoreServerUpgrade002 extends UpgradeTask {

    /**
     * Version number this task reports through getUpgradeVersion.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(61);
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

    /**
     * companyId and mv are not read. The module is created only when findById finds nothing under
     * its ID.
     */
    @Override
    public void upgrade(final Long companyId, final UpgradeVersion mv) {
        Optional<PermissionModules> moduleOpt = permissionModulesService.findById("prm_comp_dir_edit_user_role");
        if(!moduleOpt.isPresent()) {
            PermissionModulesVo vo = new PermissionModulesVo("prm_comp_dir_edit_user_role", "com.lantetia.apps.core.permissions.module.directory",
                    "com.lantetia.apps.core.permissions.feature.directory.user.editRole",
                    "com.lantetia.apps.core.permissions.submodule.usermgmt", true, 4);
            permissionModulesService.create(vo);
        }
        // Logged at error level, matching the other upgrade tasks, whether or not the module was
        // created.
        logger.error("Upgrade VERSION_61 is executed");
    }
}
