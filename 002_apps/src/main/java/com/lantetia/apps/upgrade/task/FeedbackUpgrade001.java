/*
 * Upgrade task for version 3 that enables the feedback setting for a company only when no value is
 * stored yet.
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

public class FeedbackUpgrade001 extends UpgradeTask {
	private UpgradeVersion uv = UpgradeVersion.valueOf(3);
	private final SettingService settingService;
	private Logger logger = LoggerFactory.getLogger(FeedbackUpgrade001.class);

	@Inject
	public FeedbackUpgrade001(SettingService settingService) {
		this.settingService = settingService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		Optional<Setting> fbEnabledSetting = settingService
				.findByKey(companyId, SettingsEnum.FEEDBACK_ENABLED.getSetting());
		// Checking first keeps any value the company already has; a missing setting is stored as
		// the string "true".
		if (!fbEnabledSetting.isPresent()) {
			SettingVo vo = new SettingVo(companyId, SettingsEnum.FEEDBACK_ENABLED.getSetting(), "true");
			settingService.save(companyId, vo);
		}
		// Completion is logged at error level.
		logger.error("Upgrade VERSION_03 is executed");
	}

}
