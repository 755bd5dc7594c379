/*
 * Sets the OKR type display names for one company and saves TEAM_TYPE_AS_OBJ_LEVEL_ENABLED as
 * "false", as upgrade version 28. Unlike the other setting tasks, upgrade does not look up
 * existing values first: it saves all four settings on every run. The three names are resolved
 * through i18n keys at the time the task runs.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * OKR TYPE NAME Setting
 */

@Component
public class OkrUpgrade004 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(28);

    private final SettingService settingService;
    private final I18n i18n;
    private Logger logger = LoggerFactory.getLogger(OkrUpgrade004.class);

    @Inject
    public OkrUpgrade004(SettingService settingService, I18n i18n) {
        this.settingService = settingService;
        this.i18n = i18n;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // The key numbers run opposite to the types: level.2 names the company type, level.1 the
        // team type and level.0 the individual type.
        SettingVo settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_COMPANY_NAME.getSetting(), i18n.getText("com.lantetia.apps.okr.level.2"));
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_TEAM_NAME.getSetting(), i18n.getText("com.lantetia.apps.okr.level.1"));
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_INDIVIDUAL_NAME.getSetting(), i18n.getText("com.lantetia.apps.okr.level.0"));
        settingService.save(companyId, settingVo);

        // settingVo is replaced before each save, so every call gets its own value object.
        settingVo = new SettingVo(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), Boolean.FALSE.toString());
        settingService.save(companyId, settingVo);

        logger.error("Upgrade VERSION_28 is executed");
    }
}
