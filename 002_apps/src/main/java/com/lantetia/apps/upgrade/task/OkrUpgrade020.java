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

/**
 * This is task that will add a system setting for OKR JIRA Issue properties visibility
 *
 */
@Component
public class OkrUpgrade020 extends UpgradeTask {
	private UpgradeVersion uv = UpgradeVersion.valueOf(147);

	private final SettingService settingService;

	@Inject
	public OkrUpgrade020(SettingService settingService) {
		this.settingService = settingService;
	}

	private Logger logger = LoggerFactory.getLogger(OkrUpgrade020.class);

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}

	/**
	 * Reading the setting first makes the task safe to rerun. An existing value, including one a
	 * user has changed, is left as is.
	 */
	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Add OKR JIRA Issue properties settings
		Optional<Setting> settingOpt = settingService.findByKey(companyId,
				SettingsEnum.OKR_ISSUE_PROPERTIES_ENABLED.getSetting());

		// add the setting only if it does not exist yet
		if (!settingOpt.isPresent()) {
			// The new setting starts as "false", so issue properties stay off until they are
			// enabled.
			SettingVo vo = new SettingVo(companyId, SettingsEnum.OKR_ISSUE_PROPERTIES_ENABLED.getSetting(),
					Boolean.FALSE.toString());
			settingService.save(companyId, vo);
		}

		logger.error("Upgrade VERSION_147 is executed");
	}
}
