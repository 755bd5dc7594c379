/*
 * Runs UpdateDuplicateUserService.updateUsers for the given company as the upgrade task for
 * UpgradeVersion 89, then logs that the step ran.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.service.upgrade.UpdateDuplicateUserService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component public class CoreServerUpgrade011 extends UpgradeTask {

    /**
     * Version number returned by getUpgradeVersion and repeated in the completion log line.
     */
    private UpgradeVersion                  uv  =  UpgradeVersion.valueOf(89);
    private final UpdateDuplicateUserService updateDuplicateUserService;
    private       Logger                     logger      = LoggerFactory.getLogger(CoreServerUpgrade011.class);

    @Inject
    public CoreServerUpgrade011(UpdateDuplicateUserService updateDuplicateUserService) {
        this.updateDuplicateUserService = updateDuplicateUserService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    /**
     * @see UpgradeTask#upgrade(Long, UpgradeVersion)
     */

    @Override public void upgrade(Long companyId, UpgradeVersion mv) {
        // All duplicate-user handling is delegated to the service. This task passes companyId
        // through unchanged and adds no checks, so an exception from the service leaves upgrade
        // before the log line is written.
        updateDuplicateUserService.updateUsers(companyId);
        logger.error("Upgrade VERSION_89 is executed");
    }

}
