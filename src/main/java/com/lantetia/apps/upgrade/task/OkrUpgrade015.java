/*
 * Turns on metric and to-do key results at version 119 for a company that has not set them.
 * METRIC_KR_ENABLED and TO_DO_KR_ENABLED are checked separately, and each is saved as "true" only
 * when it is missing. A company that set either one to false keeps that value, and one key can be
 * created while the other is kept.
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
public class OkrUpgrade015 extends UpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(OkrUpgrade015.class);

    private UpgradeVersion uv = UpgradeVersion.valueOf(119);

    private final SettingService settingService;

    @Inject
    public OkrUpgrade015(SettingService settingService) {
        super();
        this.settingService = settingService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        Optional<Setting> opt = settingService.findByKey(companyId, SettingsEnum.METRIC_KR_ENABLED.getSetting());
        // A stored "false" counts as present and is kept; only a missing key gets the default.
        if (opt.isEmpty()) {
            SettingVo metricSettingVo = new SettingVo(companyId, SettingsEnum.METRIC_KR_ENABLED.getSetting(), "true");
            settingService.save(companyId, metricSettingVo);
        }

        // The to-do check uses its own lookup, opt1, and does not depend on the metric result.
        Optional<Setting> opt1 = settingService.findByKey(companyId, SettingsEnum.TO_DO_KR_ENABLED.getSetting());
        if (opt1.isEmpty()) {
            SettingVo toDoSettingVo = new SettingVo(companyId, SettingsEnum.TO_DO_KR_ENABLED.getSetting(), "true");
            settingService.save(companyId, toDoSettingVo);
        }
        
        // The version number in the message is read from uv rather than written in by hand.
        logger.info("OkrUpgrade015: upgraded to version {}", uv.getVersion());
    }
}
