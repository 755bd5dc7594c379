/*
 * Saves and reads per-user settings keyed by company, user and numeric type. saveUserSetting first
 * runs validateUserSetting, which records errors on the shared response, and only when none were
 * added does it look up an existing row and then update it or create one. Validation checks that
 * the setting belongs to the logged-in user in the same company. It then applies type-specific
 * gates: the view-user permission for one type, and the OKR feature flag plus an OKR view check
 * for others.
 */
package com.lantetia.apps.service.settings.impl;

import com.lantetia.apps.persistence.dao.settings.UserSettingsDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.UserSettings;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.PermissionDataService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.service.settings.UserSettingsService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.vo.UserSettingsVo;

import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UserSettingsServiceImpl implements UserSettingsService{

    private static final Logger logger = LoggerFactory.getLogger(UserSettingsServiceImpl.class);
    private final UserSettingsDao<UserSettings> dao;
    private final SettingService settingService;
    private final I18n i18n;
    /**
     * Both the ownership check and the view-user check use this i18n key, so the two failures show
     * the same text.
     */
    private static final String NO_PER_MSG = "com.lantetia.apps.role.permissions.not.enough.permissions";

    @Inject
    public UserSettingsServiceImpl(UserSettingsDao<UserSettings> dao, SettingService settingService, I18n i18n) {
        this.dao = dao;
        this.settingService = settingService;
        this.i18n = i18n;
    }

    @Transactional
    @Override
    public ServiceResponse<UserSettings> saveUserSetting(Long companyId, User loggedInUser, UserSettingsVo userSettingsVo) {

        ServiceResponse<UserSettings> response = ServiceResponse.createInstance();
        validateUserSetting(companyId, response,loggedInUser, userSettingsVo);
        // Returning here, before any DAO call, means a rejected request writes nothing.
        if (response.hasAnyErrors()) {
            return response;
        }
        // The lookup uses the company id from the VO, which validation has already required to
        // equal companyId.
        Optional<UserSettings> userOpt = dao.findByUserIdType(userSettingsVo.getCompanyId(), userSettingsVo.getUser().getId(), userSettingsVo.getType());
        UserSettings userSettings;
        // A row that already exists for the same company, user and type is updated rather than
        // duplicated; the DAO gets the whole VO in both branches.
        if (userOpt.isPresent()) {
            userSettings = dao.update(userSettingsVo);
        } else {
            userSettings = dao.create(userSettingsVo);
        }
        response.setInstance(userSettings);
        return response;
    }

    /**
     * Each rule adds one message and returns, so later rules run only when earlier ones pass;
     * getType must be non-null because it is compared with equals.
     */
    private void validateUserSetting(Long companyId, ServiceResponse<UserSettings> response, User loggedInUser, UserSettingsVo userSettingsVo) {

        // settings are saved only for the logged-in user of the current company
        if (!Objects.equals(companyId, userSettingsVo.getCompanyId()) || userSettingsVo.getUser() == null
                || loggedInUser == null || !Objects.equals(loggedInUser.getId(), userSettingsVo.getUser().getId())) {
            response.addErrorMessage(i18n.getText(NO_PER_MSG));
            return;
        }
        // type 8 needs the view-user permission
        if(userSettingsVo.getType().equals(8L) && !DirectoryPermission.hasViewUser(loggedInUser)) {
            response.addErrorMessage(i18n.getText(NO_PER_MSG));
            return;
        }
        // these types belong to the OKR feature
        if(userSettingsVo.getType().equals(1L) || userSettingsVo.getType().equals(2L) ||
        userSettingsVo.getType().equals(3L) || userSettingsVo.getType().equals(4L) ||
                userSettingsVo.getType().equals(5L) || userSettingsVo.getType().equals(6L) ||
                userSettingsVo.getType().equals(7L) || userSettingsVo.getType().equals(10L)) {
            // Types 1 to 7 and 10 get the feature-disabled message when okr_enabled is off, before
            // any permission check. Example: type 3 with the flag off returns that message, while
            // type 9 skips this block and needs only the ownership check.
            boolean enabled = settingService.isFeatureEnable(companyId, "okr_enabled");
            if (!enabled) {
                response.addErrorMessage(i18n.getText("com.lantetia.apps.core.feature.disabled.page.msg"));
                return;
            }
            // The permission service gets the same response, so any error it records stops the
            // save in saveUserSetting.
            validateOkrPermission(response, loggedInUser);
        }
    }

    private void validateOkrPermission(ServiceResponse<UserSettings> response, User loggedInUser) {
        try {
            // The service is fetched by bean name at call time; if the lookup or the check throws,
            // the exception is only logged, the response gets no error, and the save goes ahead.
            PermissionDataService service = BeanCreator.getBean("permissionDataServiceImpl", PermissionDataService.class);
            service.validateViewPermission(response, loggedInUser);
        } catch (Exception e) {
            logger.error("Error while getting Okr view permission service = {}", e.getMessage());
        }
    }

    @Transactional
    @Override
    public Optional<UserSettings> findByUserIdType(Long companyId, Long userId, Long type) {
        return dao.findByUserIdType(companyId, userId, type);
    }
}
