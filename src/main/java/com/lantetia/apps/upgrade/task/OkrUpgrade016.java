/*
 * Converts the OKR default visibility setting at version 126 from a single shared-with id into a
 * JSON DefaultVisibilityVo, and folds the separate UNIT_OKR_VISIBILITY setting into it. First the
 * unit flag is read and its setting deleted. Then the old visibility id is read and mapped onto
 * the all, users, teams and unit entries. The result is serialized with CustomObjectMapper and
 * saved under OKR_DEFAULT_VISIBILITY, replacing the old value.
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
        super();
        this.settingService = settingService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {

        String unitOkrVisibilityKey = "UNIT_OKR_VISIBILITY";

        // remove UNIT_OKR_VISIBILITY from setting
        Optional<Setting> unitSettingOpt = settingService.findByKey(companyId, unitOkrVisibilityKey);
        // The unit entry starts as Visibility(false, false); only setEnabled below changes it, and
        // only when the old setting exists.
        DefaultVisibilityVo.Visibility unit = new DefaultVisibilityVo.Visibility(false, false);
        if (unitSettingOpt.isPresent()) {
            // parseBoolean gives false for any text other than a case-insensitive "true". The old
            // key is deleted right after it is read, so a second run finds nothing and keeps the
            // unit entry at its starting flags.
            unit.setEnabled(unitSettingOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false));
            // delete
            settingService.delete(companyId, unitOkrVisibilityKey);
        }

        Optional<Setting> settingOpt = settingService.findByKey(companyId, SettingsEnum.OKR_DEFAULT_VISIBILITY.getSetting());

        // A missing setting counts as ALL_USERS. A stored value has to parse as a long;
        // Long.parseLong throws NumberFormatException on other text, including the JSON this step
        // itself saves.
        Long oldVisibility = settingOpt.map(Setting::getValue).map(Long::parseLong).orElse(SharedWithOptsEnum.ALL_USERS.getId());

        DefaultVisibilityVo visibilityVo = new DefaultVisibilityVo();

        // Exactly one of the all and users entries gets true as its first flag: all when the old
        // id equals ALL_USERS's id, and users for any other id. Both get true as the second flag.
        visibilityVo.setAll(new DefaultVisibilityVo.Visibility(SharedWithOptsEnum.ALL_USERS.getId().equals(oldVisibility), true));
        visibilityVo.setUsers(new DefaultVisibilityVo.Visibility(!SharedWithOptsEnum.ALL_USERS.getId().equals(oldVisibility), true));
        // Teams always gets false then true, whatever the old value was.
        visibilityVo.setTeams(new DefaultVisibilityVo.Visibility(false, true));
        visibilityVo.setUnit(unit);

        String value = CustomObjectMapper.getJson(visibilityVo);

        SettingVo setting = new SettingVo(companyId, SettingsEnum.OKR_DEFAULT_VISIBILITY.getSetting(), value);

        // The save writes the JSON under the same key that held the plain id, so the id form is
        // gone afterwards.
        settingService.save(companyId, setting);

        logger.error("Upgrade task {} executed successfully", this.getUpgradeVersion().getVersion());
    }

}
