/*
 * Removes the progress_calculation_metric setting for the company at version 102. The injected
 * SettingService is the only collaborator, and nothing is read before the delete.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade013 extends UpgradeTask {
    
    private UpgradeVersion uv = UpgradeVersion.valueOf(102);
    
    private Logger logger = LoggerFactory.getLogger(OkrUpgrade013.class);

    private final SettingService settingService;
    
    @Inject
    public OkrUpgrade013(SettingService settingService) {
        super();
        this.settingService = settingService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv; 
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // The key is given as a literal string rather than through SettingsEnum, so it has to
        // match the stored key exactly.
        settingService.delete(companyId, "progress_calculation_metric");
        
        logger.error("Upgrade VERSION_102 is executed");

    }

}
