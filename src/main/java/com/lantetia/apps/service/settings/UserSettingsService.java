/*
 * Declares reading a user setting by company, user id and type, and saving a user setting for the
 * logged-in user.
 */
package com.lantetia.apps.service.settings;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.UserSettings;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.UserSettingsVo;

import java.util.Optional;

public interface UserSettingsService {
    Optional<UserSettings> findByUserIdType(Long accountId, Long id, Long type);

    ServiceResponse<UserSettings> saveUserSetting(Long companyId, User loggedInUser, UserSettingsVo userSettingsVo);
}
