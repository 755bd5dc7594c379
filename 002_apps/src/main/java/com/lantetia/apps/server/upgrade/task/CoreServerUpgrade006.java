/*
 * Upgrade task for version 76 that hands all its work to the duplicate-user service. The upgrade
 * method passes the company id straight to updateUsers and, once that returns, logs that the step
 * ran; if updateUsers throws, the log line is skipped.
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
public class CoreServerUpgrade006 extends UpgradeTask
{
    /**
     * Version reported through getUpgradeVersion and never reassigned here.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(76);
    private final UpdateDuplicateUserService updateDuplicateUserService;
    private Logger logger             = LoggerFactory.getLogger(CoreServerUpgrade006.class);
    
    @Inject
    public CoreServerUpgrade006(UpdateDuplicateUserService updateDuplicateUserService){
        this.updateDuplicateUserService  =  updateDuplicateUserService ;
    }
    
    @Override
    public UpgradeVersion getUpgradeVersion(){
        return uv;
    }

    @Override
    public void upgrade(Long companyId,UpgradeVersion mv) {
        updateDuplicateUserService.updateUsers(companyId);
        logger.error("Upgrade VERSION_76 is executed");
    }

}
