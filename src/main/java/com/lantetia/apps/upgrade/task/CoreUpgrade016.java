/*
 * Normalizes the company's default user timezone setting as upgrade version 114. upgrade reads the
 * setting by its SettingsEnum key. If the stored value is exactly "GMT+0" or "GMT-0", it saves the
 * value back as "Etc/GMT". A missing setting or any other value is left unchanged.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reset the default user timezone to Etc/GMT if it was set to GMT+0 or GMT-0
 *
 */
@Component
public class CoreUpgrade016 extends UpgradeTask {
	private static Logger logger = LoggerFactory.getLogger(CoreUpgrade016.class);

	private UpgradeVersion uv = UpgradeVersion.valueOf(114);
	private final SettingDao<Setting> settingDao;

	@Inject
	public CoreUpgrade016(SettingDao<Setting> settingDao) {
		this.settingDao = settingDao;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	@Transactional
	public void upgrade(Long companyId, UpgradeVersion mv) {
		Optional<Setting> settingOpt = settingDao.findByKey(companyId,
				SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting());

		if (settingOpt.isPresent()) {
			Setting setting = settingOpt.get();
			// The comparison is exact and case-sensitive. "GMT+0" becomes "Etc/GMT", while "GMT",
			// "gmt+0" or "GMT+1" are not rewritten. The literal is on the left, so a null value
			// gives false rather than an exception.
			if ("GMT+0".equals(setting.getValue()) || "GMT-0".equals(setting.getValue())) {
				// The existing id and key are reused, so the saved VO carries the same identity
				// and key as the stored setting, and only the value differs.
				SettingVo vo = new SettingVo(setting.getId(), companyId, setting.getKey(), "Etc/GMT");
				settingDao.save(companyId, vo);
			}
		}
		logger.error("Upgrade task {} executed successfully", getUpgradeVersion().getVersion());
	}
}
