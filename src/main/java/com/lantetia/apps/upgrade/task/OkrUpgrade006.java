/*
 * Adds the OKR hierarchy visibility setting for one company as upgrade version 53. upgrade saves
 * OKR_HIERARCHY_VISIBILITY_ENABLED as "false" only when findByKey finds no value, so an existing
 * setting is never overwritten. It writes an error-level log line on every run.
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
public class OkrUpgrade006 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(53);

    private final SettingService settingService;
    private Logger logger = LoggerFactory.getLogger(OkrUpgrade006.class);

    @Inject
    public OkrUpgrade006(SettingService settingService) {
        this.settingService = settingService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {

        // hierarchy visibility
        Optional<Setting> settingOpt = settingService.findByKey(companyId,
                SettingsEnum.OKR_HIERARCHY_VISIBILITY_ENABLED.getSetting());
        // An empty Optional is the only case that writes; a stored "true" or "false" is kept as it
        // is.
        if (!settingOpt.isPresent()) {
            SettingVo vo = new SettingVo(companyId, SettingsEnum.OKR_HIERARCHY_VISIBILITY_ENABLED.getSetting(), Boolean.FALSE.toString());
            settingService.save(companyId, vo);
        }
        logger.error("Upgrade VERSION_53 is executed");
    }

}
