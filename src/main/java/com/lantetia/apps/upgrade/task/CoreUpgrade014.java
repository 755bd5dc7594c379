/*
 * Clears the stored job-running settings of one company as upgrade version 86. It does this in a
 * single call to SettingDao.deleteJobRunningSettings and then logs completion. Which setting rows
 * are affected is decided by that DAO method, not here.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.upgrade.UpgradeVersion;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Core upgrade task to reset all job running settings
 *
 */
@Component
public class CoreUpgrade014 extends UpgradeTask {

	private static final Logger logger = LoggerFactory.getLogger(CoreUpgrade014.class);
	private UpgradeVersion uv = UpgradeVersion.valueOf(86);
	private final SettingDao<Setting> settingDao;

	@Inject
	public CoreUpgrade014(SettingDao<Setting> settingDao) {
		this.settingDao = settingDao;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		settingDao.deleteJobRunningSettings(companyId);
		logger.error("Upgrade VERSION_86 is executed");
	}
}
