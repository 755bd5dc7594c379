/*
 * Gives a company a reminder frequency at version 103 when it has none. If OKR_REMINDERS_FREQUENCY
 * is absent, it is saved as the id of OkrReminderFrequencyEnum.WEEKLY in text form. An existing
 * value is left as it is, so running the step again changes nothing.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.enums.OkrReminderFrequencyEnum;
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
public class OkrUpgrade014 extends UpgradeTask {
    private static final Logger logger = LoggerFactory.getLogger(OkrUpgrade014.class);
    
    private UpgradeVersion uv = UpgradeVersion.valueOf(103);
	
	private final SettingService settingService;

	@Inject
	public OkrUpgrade014(SettingService settingService) {
		super();
		this.settingService = settingService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		Optional<Setting> opt = settingService.findByKey(companyId, SettingsEnum.OKR_REMINDERS_FREQUENCY.getSetting());
		// Only an empty Optional triggers the write; any stored frequency, whatever its value, is
		// kept.
		if (opt.isEmpty()) {
			SettingVo vo = new SettingVo(companyId, SettingsEnum.OKR_REMINDERS_FREQUENCY.getSetting(),
					OkrReminderFrequencyEnum.WEEKLY.getId().toString());
			settingService.save(companyId, vo);
		}

		// The version number in the message is read from uv, so the log stays in step with that
		// field.
		logger.info("OkrUpgrade014: upgraded to version {}", uv.getVersion());
	}

}
