/*
 * Version 144 upgrade step that adjusts the permission options of the "prm_frm_view_temp" module.
 * Nothing happens unless that module exists. If it does, the existing "_default_temp" option is
 * read through ActiveObjects directly and moved to sequence 4. Then the PermissionOptionService
 * creates a "_for_shared" option at sequence 3, but only if the service finds no option with that
 * ID. A second run only writes sequence 4 again, since the shared option then already exists.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.server.persistence.entity.permission.PermissionOptionEntity;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.vo.permission.PermissionOptionVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormServerUpgrade010 extends UpgradeTask {

    private static Logger logger = LoggerFactory.getLogger(FormServerUpgrade010.class);

    private UpgradeVersion uv = UpgradeVersion.valueOf(144);

    private final PermissionOptionService permissionOptionService;
    private final PermissionModulesService permissionModulesService;
    private final ActiveObjects ao;

    @Inject
    public FormServerUpgrade010(PermissionOptionService permissionOptionService,
            PermissionModulesService permissionModulesService, ActiveObjects ao) {
        this.permissionOptionService = permissionOptionService;
        this.permissionModulesService = permissionModulesService;
        this.ao = ao;

    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {

        // The whole step is gated on this module; if it is absent, only the log line runs.
        Optional<PermissionModules> viewOpt = permissionModulesService.findById("prm_frm_view_temp");

        if (viewOpt.isPresent()) {

            Query query = Query.select().where("id".toUpperCase() + " = ?",
                    "prm_frm_view_temp_default_temp");
            PermissionOptionEntity[] entities = ao.find(PermissionOptionEntity.class, query);

            // With no row for that ID the sequence change is skipped, and otherwise only the first
            // returned row is updated.
            if (entities.length > 0) {
                PermissionOptionEntity entity = entities[0];
                entity.setSequence(4);
                entity.save();
            }
            
            Optional<PermissionOption> permOptionOpt = permissionOptionService.findById("prm_frm_view_temp_for_shared");
            if(!permOptionOpt.isPresent()) {
                // Passes the module found above as the parent, the key string unchanged and
                // sequence 3, one below the 4 just given to the default option.
                PermissionOptionVo vo = new PermissionOptionVo("prm_frm_view_temp_for_shared",viewOpt.get(),"com.lantetia.apps.core.permissions.option.4",3);
                permissionOptionService.create(vo);
            }
        }

        // Logs the version number through getVersion, not the UpgradeVersion object itself.
        logger.info("Upgrade task {} executed successfully", getUpgradeVersion().getVersion());

    }

}
