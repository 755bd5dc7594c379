/*
 * Saves a company's default feedback visibility setting, as an upgrade task that reports version
 * 92. It builds a DefaultVisibilityVo, serializes it to JSON with CustomObjectMapper and saves
 * that string under the FEEDBACK_DEFAULT_VISIBILITY setting key.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.DefaultVisibilityVo;
import com.lantetia.apps.vo.settings.SettingVo;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FeedbackUpgrade004 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(92);

    private final SettingService settingService;

    private Logger logger = LoggerFactory.getLogger(FeedbackUpgrade004.class);

    @Inject
    public FeedbackUpgrade004(SettingService settingService) {
        this.settingService = settingService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // users get both flags true; all and teams get the first flag false and the second true.
        DefaultVisibilityVo visibilityVo = new DefaultVisibilityVo();
        visibilityVo.setAll(new DefaultVisibilityVo.Visibility(false, true));
        visibilityVo.setUsers(new DefaultVisibilityVo.Visibility(true, true));
        visibilityVo.setTeams(new DefaultVisibilityVo.Visibility(false, true));

        // The setting is stored as this JSON string, not as the object itself.
        String value = CustomObjectMapper.getJson(visibilityVo);

        SettingVo setting = new SettingVo(companyId, SettingsEnum.FEEDBACK_DEFAULT_VISIBILITY.getSetting(), value);
        // The same companyId goes into the SettingVo and into the save call.
        settingService.save(companyId, setting);

        this.logger.error("Upgrade VERSION_92 is executed");
    }
}
