/*
 * Upgrade task at version 26 that picks the company's default role from the LIMITED_ROLLOUT
 * setting. It looks up that role by name and sets it as the default.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CoreUpgrade003 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(26);
	private final SettingService settingService;
	private final RoleService roleService;

	private Logger logger = LoggerFactory.getLogger(CoreUpgrade003.class);

	@Inject
	public CoreUpgrade003(SettingService settingService, RoleService roleService) {
		this.settingService = settingService;
		this.roleService = roleService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		Optional<Setting> limitedRollOut = settingService.findByKey(companyId,
				SettingsEnum.LIMITED_ROLLOUT.getSetting());
		// If the setting is missing, or the chosen role is not found, the default role is left as
		// it was.
		if (limitedRollOut.isPresent()) {
			// Boolean.parseBoolean is true only for the text true, ignoring case. So a value of
			// TRUE selects NO_ACCESS, while false or any other text selects USER.
			String roleName = Boolean.parseBoolean(limitedRollOut.get().getValue()) ? "NO_ACCESS"
					: "USER";
			Optional<Role> role = roleService.findByName(companyId, roleName);
			if (role.isPresent()) {
				roleService.setDefault(companyId, role.get());
			}
		}
		logger.error("Upgrade VERSION_26 is executed");
	}
}
