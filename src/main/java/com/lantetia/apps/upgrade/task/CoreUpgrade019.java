/*
 * Removes the PROJECT_PROFILE_ENABLED setting from a company as upgrade version 123. upgrade first
 * looks the setting up by key and calls SettingService.delete with the same key only when the
 * setting exists, so a company without it gets no delete call. The completion message is logged in
 * both cases.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Core upgrade task to delete project_profile_enabled setting if one exist
 *
 */
@Component
public class CoreUpgrade019 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(123);
	private final SettingService settingService;
	private Logger logger = LoggerFactory.getLogger(CoreUpgrade019.class);

	@Inject
	public CoreUpgrade019(SettingService settingService) {
		this.settingService = settingService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override public void upgrade(Long companyId, UpgradeVersion mv) {
		Optional<Setting> projectProfileEnabledSetting = settingService.findByKey(companyId, SettingsEnum.PROJECT_PROFILE_ENABLED.getSetting());
		// The lookup and the delete take the key from the same SettingsEnum constant, so both
		// target the same setting name.
		if (projectProfileEnabledSetting.isPresent()) {
			settingService.delete(companyId, SettingsEnum.PROJECT_PROFILE_ENABLED.getSetting());
		}
		logger.error("Upgrade VERSION_123 is executed");
	}
}
