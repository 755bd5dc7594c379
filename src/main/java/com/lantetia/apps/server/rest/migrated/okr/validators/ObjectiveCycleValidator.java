/*
 * Decides whether a request for objective cycles may proceed and collects localized error messages
 * in a ValidationResult. A failed license check returns at once. Otherwise the permission, the
 * feature flag, and the requested cycle's existence and deletion state are checked, and their
 * errors accumulate.
 */
package com.lantetia.apps.server.rest.migrated.okr.validators;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.vo.ValidationResult;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ObjectiveCycleValidator {

    private final I18n i18n;
    private final LicenseService licenseService;
    private final SettingService settingService;

    @Inject
    public ObjectiveCycleValidator(I18n i18n, LicenseService licenseService, SettingService settingService) {

        this.i18n = i18n;
        this.licenseService = licenseService;
        this.settingService = settingService;
    }

    public ValidationResult objectiveCycleValidate(Optional<User> loggedInUser, Long id, Optional<ObjectiveCycle> objectiveCycle){
        ValidationResult result = new ValidationResult();

        ValidationResult checkLicense = licenseService.checkLicense();
        if (checkLicense.hasAnyErrors()) {
            result.addErrorMessages(checkLicense.getErrorMessages());
            return result;
        }

        boolean enabled = settingService.isFeatureEnable(null, "okr_enabled");

        // Permission is checked before the okr_enabled flag and the two checks exclude each other,
        // so a user without manage-settings permission gets only the permission error even when
        // the feature is off; with no user, only the flag is checked.
        if (loggedInUser.isPresent() && !OkrPermission.hasManageSettings(loggedInUser.get())) {
            result.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.manage.settings.permission.error"));
        } else if (!enabled) {
            result.addErrorMessage(i18n.getText("com.lantetia.apps.core.feature.disabled.page.msg"));
        }

        // When id is non-null the caller must pass a non-null Optional, because it is dereferenced
        // here.
        if(id != null){
            if(!objectiveCycle.isPresent()){
                result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.cycle.doesnt.exist"));
            }
            else if(Boolean.TRUE.equals(objectiveCycle.get().getIsDeleted())){
                result.addErrorMessage(i18n.getText("com.lantetia.apps.okr.api.objective.cycle.deleted.text"));
            }
        }


        return result;
    }
}
