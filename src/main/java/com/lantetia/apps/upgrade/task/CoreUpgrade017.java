/*
 * Makes the company's "USER" role the default role as upgrade version 118, but only when the
 * UPRAISE_ACCESS setting holds the JIRA_GROUP_BASED_ACCESS value. upgrade reads that setting,
 * parses it as an int and compares the result with the constant. On a match, it looks the role up
 * by name and passes it to RoleDao.setDefault. Otherwise nothing is written and only the log line
 * appears.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.SettingsEnum;

import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Make role 'USER' default if the access setting is JIRA_GROUP_BASED_ACCESS
 *
 */
@Component
public class CoreUpgrade017 extends UpgradeTask {
	private static Logger logger = LoggerFactory.getLogger(CoreUpgrade017.class);

	private UpgradeVersion uv = UpgradeVersion.valueOf(118);
	private final SettingDao<Setting> settingDao;
	private final RoleDao<Role> roleDao;

	public CoreUpgrade017(SettingDao<Setting> settingDao, RoleDao<Role> roleDao) {
		this.settingDao = settingDao;
		this.roleDao = roleDao;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() { return uv; }

	@Override
	@Transactional
	public void upgrade(Long companyId, UpgradeVersion mv) {
		Optional<Setting> userAccessOpt = settingDao.findByKey(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting());

		// The Optional chain turns every failed step into false. A missing setting or a null value
		// ends in orElse(false). Text that NumberUtils.toInt cannot parse becomes 0, which matches
		// only if the constant itself equals 0.
		if (userAccessOpt
				.map(Setting::getValue)
				.map(NumberUtils::toInt)
				.map(Constants.JIRA_GROUP_BASED_ACCESS::equals).orElse(false)) {
			Optional<Role> role = roleDao.findByName(companyId, "USER");
			// If the company has no role named "USER", a matching access setting still causes no
			// change.
			if (role.isPresent()) {
				roleDao.setDefault(companyId, role.get());
			}
		}

		logger.error("Upgrade task {} executed successfully", getUpgradeVersion().getVersion());
	}
}
