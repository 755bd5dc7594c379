/*
 * Saves the OKR_MULTIPLE_ALIGNMENT_ENAMBED setting as "false" for one company as upgrade version
 * 54, then logs at error level.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade007 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(54);

    /**
     * Not final, unlike the service fields of the other tasks, but assigned only in the
     * constructor.
     */
    private SettingService settingService;
    private Logger logger = LoggerFactory.getLogger(OkrUpgrade007.class);

    @Inject
   public OkrUpgrade007(SettingService settingService) {
        this.settingService = settingService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // No existence check precedes this save, unlike the tasks that first call findByKey, so
        // the value is written on every run.
        SettingVo settingVo = new SettingVo(companyId, SettingsEnum.OKR_MULTIPLE_ALIGNMENT_ENAMBED.getSetting(), "false");
        settingService.save(companyId, settingVo);
        logger.error("Upgrade VERSION_54 is executed");
    }

}
