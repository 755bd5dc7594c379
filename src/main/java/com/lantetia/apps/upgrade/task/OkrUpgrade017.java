/*
 * Makes sure the company has a SHOW_OKR_PROGRESS_CHART setting at version 130. When the setting is
 * missing it is saved as "true", and an existing value, true or false, is kept. SettingService
 * handles the single lookup and the conditional save, and the step ends with a log line naming
 * version 130.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade017 extends UpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(OkrUpgrade017.class);

    private UpgradeVersion uv = UpgradeVersion.valueOf(130);

    private final SettingService settingService;

    @Inject
    public OkrUpgrade017(SettingService settingService) {
        super();
        this.settingService = settingService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        Optional<Setting> showOkrProgressChartOpt = settingService.findByKey(companyId,
                SettingsEnum.SHOW_OKR_PROGRESS_CHART.getSetting());
        
        // Only absence triggers the write; a stored false is a choice this step leaves alone.
        if (!showOkrProgressChartOpt.isPresent() ) {
            SettingVo okrProgressChartSettingVo = new SettingVo(companyId,
                    SettingsEnum.SHOW_OKR_PROGRESS_CHART.getSetting(), Boolean.TRUE.toString());
            settingService.save(companyId, okrProgressChartSettingVo);
        }

        // The message has the version written in as fixed text, unlike the steps that read it from
        // uv.
        logger.error("Upgrade VERSION_130 is executed");
    }
}
