/*
 * Makes sure a company has the OKR issue properties setting. If no setting exists under that key,
 * it is created with the value "false"; an existing one is left as it is, whatever its value.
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
public class OkrUpgrade020 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(147);

	private final SettingService settingService;

	private Logger logger = LoggerFactory.getLogger(OkrUpgrade020.class);

	@Inject
	public OkrUpgrade020(SettingService settingService) {
		this.settingService = settingService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		Optional<Setting> settingOpt = settingService.findByKey(companyId,
				SettingsEnum.OKR_ISSUE_PROPERTIES_ENABLED.getSetting());
		// Only a missing key is filled in, so running this again, or after the value has been set
		// elsewhere, changes nothing.
		if (!settingOpt.isPresent()) {
			SettingVo vo = new SettingVo(companyId, SettingsEnum.OKR_ISSUE_PROPERTIES_ENABLED.getSetting(),
					Boolean.FALSE.toString());
			settingService.save(companyId, vo);
		}
		logger.error("Upgrade VERSION_147 is executed");
	}

}
