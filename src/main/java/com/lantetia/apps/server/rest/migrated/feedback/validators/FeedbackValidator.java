/*
 * Decides whether the feedback feature may be used by the given user and returns a
 * ValidationResult that has no error messages only when every check passes.
 */
package com.lantetia.apps.server.rest.migrated.feedback.validators;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.PermissionUtils;
import com.lantetia.apps.vo.ValidationResult;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class FeedbackValidator {

    private final I18n i18n;
    private final LicenseService licenseService;
    private final SettingService settingService;

    @Inject
    public FeedbackValidator(I18n i18n, final LicenseService licenseService, final SettingService settingService) {
        this.i18n = i18n;
        this.licenseService = licenseService;
        this.settingService = settingService;
    }

    public ValidationResult feedbackValidate (Optional<User> loggedInUser) {
        ValidationResult result = new ValidationResult();
        //License check
        ValidationResult checkLicense = licenseService.checkLicense();
        // A license failure returns at once with only the license errors, so the feature and
        // permission checks never run.
        if(checkLicense.hasAnyErrors()) {
            result.addErrorMessages(checkLicense.getErrorMessages());
            return result;
        }
        //Feature status check
        boolean enabled = settingService.isFeatureEnable(null, "feedback_enabled");
        // With no logged-in user the permission counts as false, so an anonymous caller always
        // gets the disabled-page message.
        boolean feedbackMenuValue = loggedInUser.isPresent() ? PermissionUtils.
                hasRolePermission(loggedInUser.get().getRole(), "prm_feed_show_menu")
                : Boolean.FALSE;
        // Both the feature setting and the menu role permission must hold; either one failing adds
        // the same single message.
        if(!enabled || !feedbackMenuValue){
            result.addErrorMessage(i18n.getText("com.lantetia.apps.core.feature.disabled.page.msg"));
        }
        return result;
    }
}
