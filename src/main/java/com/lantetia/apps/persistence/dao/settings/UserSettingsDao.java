/*
 * Declares creation, update and lookup of user settings, where lookup uses company, user and a
 * numeric type and returns an Optional.
 */
package com.lantetia.apps.persistence.dao.settings;

import com.lantetia.apps.persistence.entity.settings.UserSettings;
import com.lantetia.apps.vo.UserSettingsVo;

import java.util.Optional;

public interface UserSettingsDao<T extends UserSettings> {

    UserSettings create(UserSettingsVo userSettingsVo);

    UserSettings update(UserSettingsVo userSettingsVo);

    Optional<UserSettings> findByUserIdType(Long companyId, Long userId, Long type);
}
