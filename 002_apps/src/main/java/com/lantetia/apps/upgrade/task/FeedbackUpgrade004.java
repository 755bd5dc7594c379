/*
 * Upgrade task for version 92 that serializes a three-entry DefaultVisibilityVo to JSON and saves
 * it under the FEEDBACK_DEFAULT_VISIBILITY setting for a company.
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
		DefaultVisibilityVo visibilityVo = new DefaultVisibilityVo();
		// Each Visibility takes two booleans: the all and teams entries get (false, true) and the
		// users entry gets (true, true), so only users differs in the first flag.
		visibilityVo.setAll(new DefaultVisibilityVo.Visibility(false, true));
		visibilityVo.setUsers(new DefaultVisibilityVo.Visibility(true, true));
		visibilityVo.setTeams(new DefaultVisibilityVo.Visibility(false, true));
		String value = CustomObjectMapper.getJson(visibilityVo);
		SettingVo setting = new SettingVo(companyId, SettingsEnum.FEEDBACK_DEFAULT_VISIBILITY.getSetting(), value);
		// No existing value is looked up, so each run passes this JSON to save.
		settingService.save(companyId, setting);
		// Completion is logged at error level.
		logger.error("Upgrade VERSION_92 is executed");
	}

}
