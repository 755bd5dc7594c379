/*
 * Upgrade task at version 1 that, when the configured application modules include calendar,
 * creates the CALENDAR_ENABLED setting with the value true. An existing value is left untouched.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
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
public class CoreUpgrade001 extends UpgradeTask {
	private static final Logger logger = LoggerFactory.getLogger(CoreUpgrade001.class);

	private UpgradeVersion uv = UpgradeVersion.valueOf(1);
	private final SettingService settingService;
	protected String appModules;

	@Inject
	public CoreUpgrade001(SettingService settingService, ApplicationPropertiesProvider applicationPropertiesProvider) {
		this.settingService = settingService;
		// The property is read once at construction and kept for every later upgrade call.
		this.appModules = applicationPropertiesProvider.getValue("app.modules");
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// This is a substring test, so any module list containing the text calendar anywhere
		// matches.
		if (appModules.contains("calendar")) {
			// only do when it is calendar application
			// check if setting exists
			Optional<Setting> calendarEnabledSetting = settingService.findByKey(companyId,
					SettingsEnum.CALENDAR_ENABLED.getSetting());
			// The setting is saved only when absent, so a company that already set it keeps its
			// choice even if the task runs again.
			if (!calendarEnabledSetting.isPresent()) {
				// enable calendar by default
				SettingVo vo = new SettingVo(companyId, SettingsEnum.CALENDAR_ENABLED.getSetting(), "true");
				settingService.save(companyId, vo);
			}
		}
		// The completion message is logged at error level, so it appears even when lower log
		// levels are turned off.
		logger.error("Upgrade VERSION_1 is executed");
	}
}
