/*
 * Turns on the OKR feature setting for a company that has none, as upgrade version 4. upgrade
 * reads the OKR_ENABLED setting and saves it as "true" only when it is absent, so an existing
 * value, including "false", is left as it is. The closing log line is written at error level on
 * every run.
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
public class OkrUpgrade001 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(4);

    private final SettingService settingService;
    private Logger logger = LoggerFactory.getLogger(OkrUpgrade001.class);

    @Inject
    public OkrUpgrade001(SettingService settingService) {
        this.settingService = settingService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        Optional<Setting> okrEnabledSetting = settingService.findByKey(companyId, SettingsEnum.OKR_ENABLED.getSetting());
        // Checking first keeps a rerun from overriding a company's existing choice.
        if (!okrEnabledSetting.isPresent()) {
            SettingVo vo = new SettingVo(companyId, SettingsEnum.OKR_ENABLED.getSetting(), "true");
            settingService.save(companyId, vo);
        }
        logger.error("Upgrade VERSION_04 is executed");
    }

}
