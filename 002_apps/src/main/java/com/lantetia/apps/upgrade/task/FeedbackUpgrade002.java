/*
 * Upgrade task for version 25 that stores three feedback link settings for a company: issue
 * linking set to true, objective linking and LINK_KR_TO_FEEDBACK set to false.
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
public class FeedbackUpgrade002 extends UpgradeTask {
	private UpgradeVersion uv = UpgradeVersion.valueOf(25);

	private final SettingService settingService;

	private Logger logger = LoggerFactory.getLogger(FeedbackUpgrade002.class);

	@Inject
	public FeedbackUpgrade002(SettingService settingService) {
		this.settingService = settingService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// No existing value is looked up before saving, unlike the version 3 task, so all three
		// saves are issued on every run; the values are Boolean.toString results, "true" or
		// "false".
		SettingVo settingVo = new SettingVo(companyId, SettingsEnum.LINK_ISSUE_TO_FEEDBACK.getSetting(),
				Boolean.TRUE.toString());
		settingService.save(companyId, settingVo);

		SettingVo settingVo1 = new SettingVo(companyId, SettingsEnum.LINK_OBJECTIVE_TO_FEEDBACK.getSetting(),
				Boolean.FALSE.toString());
		settingService.save(companyId, settingVo1);

		SettingVo settingVo2 = new SettingVo(companyId, SettingsEnum.LINK_KR_TO_FEEDBACK.getSetting(),
				Boolean.FALSE.toString());
		settingService.save(companyId, settingVo2);

		// Completion is logged at error level.
		logger.error("Upgrade VERSION_25 is executed");
	}

}
