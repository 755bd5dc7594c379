/*
 * Upgrade step for version 3 that makes sure a company has the feedback-enabled setting. The
 * setting is created as "true" only when no value is stored, so a value already present, true or
 * false, stays unchanged.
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
public class FeedbackUpgrade001 extends UpgradeTask {
    /**
     * Returned by getUpgradeVersion to place this task at version 3.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(3);

    private final SettingService settingService;

    private Logger logger = LoggerFactory.getLogger(FeedbackUpgrade001.class);

    @Inject
    public FeedbackUpgrade001(SettingService SettingService){
        this.settingService = SettingService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
    	//Handle the case where setting has not yet been created.
    	Optional<Setting> fbEnabledSetting = settingService.findByKey(companyId,SettingsEnum.FEEDBACK_ENABLED.getSetting());
    	// Because of this check, running the task again saves nothing new once the setting exists.
    	if (!fbEnabledSetting.isPresent()) {
    		SettingVo vo = new SettingVo(companyId, SettingsEnum.FEEDBACK_ENABLED.getSetting(), "true");
    		settingService.save(companyId, vo);
    	}

        // Logged at error level whether or not a setting was created.
        logger.error("Upgrade VERSION_03 is executed");
    }

}
