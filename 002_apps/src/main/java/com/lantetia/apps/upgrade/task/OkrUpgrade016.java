/*
 * Replaces the default-visibility setting of one company with JSON from a DefaultVisibilityVo
 * holding all, users, teams and unit entries, as upgrade version 126. The old value is read as a
 * SharedWithOptsEnum id, with ALL_USERS used when it is missing, and it decides the first argument
 * of the all and users entries. The old UNIT_OKR_VISIBILITY boolean is moved into the unit entry
 * and its key is deleted. The new JSON is then saved over the OKR_DEFAULT_VISIBILITY key.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.DefaultVisibilityVo;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade016 extends UpgradeTask {

	private static final Logger logger = LoggerFactory.getLogger(OkrUpgrade016.class);
	private UpgradeVersion uv = UpgradeVersion.valueOf(126);
	
	private final SettingService settingService;

	@Inject
	public OkrUpgrade016(SettingService settingService) {
		this.settingService = settingService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		String unitOkrVisibilityKey = "UNIT_OKR_VISIBILITY";
		Optional<Setting> unitSettingOpt = settingService.findByKey(companyId, unitOkrVisibilityKey);
		// With no old unit key, the unit entry keeps both flags false.
		DefaultVisibilityVo.Visibility unit = new DefaultVisibilityVo.Visibility(false, false);
		if (unitSettingOpt.isPresent()) {
			unit.setEnabled(unitSettingOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false));
			settingService.delete(companyId, unitOkrVisibilityKey);
		}
		
		Optional<Setting> settingOpt = settingService.findByKey(companyId,
				SettingsEnum.OKR_DEFAULT_VISIBILITY.getSetting());
		// The stored value must be a numeric id. After this task has saved JSON under the key,
		// Long.parseLong would throw on it.
		Long oldVisibility = settingOpt.map(Setting::getValue).map(Long::parseLong)
				.orElse(SharedWithOptsEnum.ALL_USERS.getId());

		DefaultVisibilityVo visibilityVo = new DefaultVisibilityVo();
		// Example: an id equal to ALL_USERS, or no setting, gives all true and users false as
		// first argument. Any other id, such as OWNER, gives the reverse.
		visibilityVo.setAll(new DefaultVisibilityVo.Visibility(SharedWithOptsEnum.ALL_USERS.getId().equals(oldVisibility), true));
		visibilityVo.setUsers(new DefaultVisibilityVo.Visibility(!SharedWithOptsEnum.ALL_USERS.getId().equals(oldVisibility), true));
		visibilityVo.setTeams(new DefaultVisibilityVo.Visibility(false, true));
		visibilityVo.setUnit(unit);

		String value = CustomObjectMapper.getJson(visibilityVo);

		SettingVo setting = new SettingVo(companyId, SettingsEnum.OKR_DEFAULT_VISIBILITY.getSetting(), value);
		settingService.save(companyId, setting);
		
		logger.error("Upgrade task {} executed successfully", this.getUpgradeVersion().getVersion());
	}

}
