/*
 * Deletes the setting stored under the literal key "progress_calculation_metric" for one company
 * as upgrade version 102. The key is passed as a plain string instead of through SettingsEnum, and
 * nothing else is read or written.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade013 extends UpgradeTask {
	
	private UpgradeVersion uv = UpgradeVersion.valueOf(102);
	private Logger logger = LoggerFactory.getLogger(OkrUpgrade013.class);
	private final SettingService settingService;
	
	@Inject
	public OkrUpgrade013(SettingService settingService) {
		this.settingService = settingService;
	}

	@Override	
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}	

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {		
		settingService.delete(companyId, "progress_calculation_metric");
		logger.error("Upgrade VERSION_102 is executed");
	}

}
