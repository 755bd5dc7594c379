/*
 * Upgrade task at version 29 that saves two leave settings, LEAVE_AVAILED_PAST_DATED and
 * LEAVE_AVAILED_WITHOUT_APPROVAL, both with the value true.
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
public class CoreUpgrade004 extends UpgradeTask {
	private UpgradeVersion uv = UpgradeVersion.valueOf(29);
	private SettingService settingService;

	private Logger logger = LoggerFactory.getLogger(CoreUpgrade004.class);

	@Inject
	public CoreUpgrade004(SettingService settingService) {
		this.settingService = settingService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {

		// Unlike CoreUpgrade001, no lookup comes first. Both settings are saved whatever value
		// they had before.
		SettingVo settingVo = new SettingVo(companyId, SettingsEnum.LEAVE_AVAILED_PAST_DATED.getSetting(),
				"true");
		settingService.save(companyId, settingVo);

		settingVo = new SettingVo(companyId, SettingsEnum.LEAVE_AVAILED_WITHOUT_APPROVAL.getSetting(),
				"true");
		settingService.save(companyId, settingVo);

		logger.error("Upgrade VERSION_29 is executed");
	}
}
