/*
 * Ensures that a company has the form-enabled setting, as upgrade step version 5. When findByKey
 * finds no setting under that key, a new one with the value "true" is saved. A setting that is
 * already present is left as it is, whatever its value, so running the step again changes nothing.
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
public class FormUpgrade001 extends UpgradeTask {
	private UpgradeVersion uv = UpgradeVersion.valueOf(5);
	private final SettingService settingService;
	private Logger logger = LoggerFactory.getLogger(FormUpgrade001.class);

	@Inject
	public FormUpgrade001(SettingService settingService) {
		this.settingService = settingService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// The mv argument is not read here; the step depends only on companyId.
		Optional<Setting> formEnabledSetting=this.settingService.findByKey(companyId, SettingsEnum.FORM_ENABLED.getSetting());
		if(!formEnabledSetting.isPresent()) {
			SettingVo vo= new SettingVo(companyId, SettingsEnum.FORM_ENABLED.getSetting(), "true" );
			this.settingService.save(companyId, vo);
		}
		logger.error("Upgrade VERSION_5 is executed");
	}

}
