/*
 * Enables the company, team and individual OKR types for one company as upgrade version 27.
 * upgrade checks each of the three type-enabled settings in turn. It saves a setting as "true",
 * taken from Boolean.TRUE.toString(), only when that key is absent, so values already set,
 * including "false", survive a rerun. One Optional variable is reused for the three lookups, and
 * each lookup replaces it before its check.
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

/**
 * OKR Type Settings
 */

@Component
public class OkrUpgrade003 extends UpgradeTask {

    /**
     * Version 27 is what getUpgradeVersion reports and what the closing log line names.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(27);

    private final SettingService settingService;
    private Logger logger = LoggerFactory.getLogger(OkrUpgrade003.class);

    @Inject
    public OkrUpgrade003(SettingService settingService) {
        this.settingService = settingService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // The three blocks are independent: whether the company setting is created does not affect
        // whether the team or individual settings are created.
        Optional<Setting> setting = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_COMPANY_ENABLED.getSetting());
        if (!setting.isPresent()) {
            SettingVo settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_COMPANY_ENABLED.getSetting(), Boolean.TRUE.toString());
            settingService.save(companyId, settingVo);
        }

        setting = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_TEAM_ENABLED.getSetting());
        if (!setting.isPresent()) {
            SettingVo settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_TEAM_ENABLED.getSetting(), Boolean.TRUE.toString());
            settingService.save(companyId, settingVo);
        }

        setting = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_INDIVIDUAL_ENABLED.getSetting());
        if (!setting.isPresent()) {
            SettingVo settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_INDIVIDUAL_ENABLED.getSetting(), Boolean.TRUE.toString());
            settingService.save(companyId, settingVo);
        }

        logger.error("Upgrade VERSION_27 is executed");
    }

}
