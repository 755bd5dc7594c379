/*
 * Upgrade task for version 76 that passes the company id to
 * UpdateDuplicateUserService.updateUsers, which does all the duplicate-user work, then logs that
 * the version ran.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.service.upgrade.UpdateDuplicateUserService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
/**
 * upgrade duplicate users of the company
 */
public class CoreServerUpgrade006 extends UpgradeTask {

    /**
     * Version 76, reported by getUpgradeVersion.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(76);
    private final  UpdateDuplicateUserService updateDuplicateUserService;

    private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade006.class);

    @Inject
    public CoreServerUpgrade006(UpdateDuplicateUserService updateDuplicateUserService){
        this.updateDuplicateUserService = updateDuplicateUserService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // The companyId is handed on unchanged with no checks here, so a null value reaches the
        // service as is.
        updateDuplicateUserService.updateUsers(companyId);

        logger.error("Upgrade VERSION_76 is executed");
    }

}
