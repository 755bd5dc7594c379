/*
 * Decides whether a request on form templates or distributions may go on, and returns a
 * ValidationResult whose messages come from I18n keys. Each check method asks LicenseService first
 * and, if that reports errors, returns only those. Next it checks the view permission of the
 * logged-in user, if one is given, and then whether the target entity exists and is not marked
 * deleted. formValidate wraps commonValidate and distributionUserValidate wraps
 * distributionValidate, and each returns as soon as the inner result has errors.
 */
package com.lantetia.apps.server.rest.migrated.form.validators;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.vo.ValidationResult;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class FormValidator {

    private final I18n i18n;
    private final LicenseService licenseService;

    @Inject
    public FormValidator(I18n i18n, LicenseService licenseService) {
        this.i18n = i18n;
        this.licenseService = licenseService;
    }

    /**
     * License errors are added to a new result rather than returned as is. An empty Optional skips
     * the permission check, so with a valid license a call without a user yields no errors.
     */
    public ValidationResult commonValidate(Optional<User> loggedInUser) {
        ValidationResult result = new ValidationResult();
        ValidationResult checkLicense = licenseService.checkLicense();
        if (checkLicense.hasAnyErrors()) {
            result.addErrorMessages(checkLicense.getErrorMessages());
            return result;
        }
        if (loggedInUser.isPresent() && !FormPermission.hasViewTemlatePermission(loggedInUser.get())) {
            result.addErrorMessage(i18n.getText("com.lantetia.apps.cant.view.form.templates.permission"));
        }
        return result;
    }

    public ValidationResult formValidate(Optional<User> loggedInUser, Form form) {
        ValidationResult result = commonValidate(loggedInUser);

        if (result.hasAnyErrors()) {
            return result;
        }
        // This runs only after the license and permission checks passed. A null deleted flag
        // counts as not deleted, because Boolean.TRUE.equals is false for null.
        if (form == null) {
            result.addErrorMessage(i18n.getText("com.lantetia.apps.form.template.doesnt.exist"));
        } else if (Boolean.TRUE.equals(form.getDeleted())) {
            result.addErrorMessage(i18n.getText("com.lantetia.apps.form.template.deleted.text"));
        }
        return result;
    }

    public ValidationResult distributionValidate(Optional<User> loggedInUser, Long id, Distribution distribution) {
        ValidationResult result = new ValidationResult();
        ValidationResult checkLicense = licenseService.checkLicense();
        if (checkLicense.hasAnyErrors()) {
            result.addErrorMessages(checkLicense.getErrorMessages());
            return result;
        }
        // Without a user, none of the checks below run. With a user but a null id, only the
        // general distribution permission is checked, so the entity checks apply only when a
        // specific id was given.
        if (loggedInUser.isPresent()) {
            if (!FormPermission.hasViewDistPermission(loggedInUser.get())) {
                result.addErrorMessage(i18n.getText("com.lantetia.apps.cant.view.form.distributions.permission"));
                return result;
            } else {
                if (id != null) {
                    if (distribution == null) {
                        result.addErrorMessage(i18n.getText("com.lantetia.apps.form.distribution.doesnt.exist"));
                    } else if (Boolean.TRUE.equals(distribution.isDeleted())) {
                        result.addErrorMessage(i18n.getText("com.lantetia.apps.form.distribution.deleted.text"));
                    } else if (!FormPermission.hasViewDistributionPermission(loggedInUser.get(), distribution)) {
                        result.addErrorMessage(i18n.getText("com.lantetia.apps.forms.view.dist.permission.error"));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Adds to distributionValidate a check that the distribution's form exists and is not deleted,
     * reusing the message keys of formValidate.
     */
    public ValidationResult distributionUserValidate(Optional<User> loggedInUser, Long id, Distribution distribution) {
        ValidationResult result = distributionValidate(loggedInUser, id, distribution);
        if (result.hasAnyErrors()) {
            return result;
        }
        if (distribution.getForm() == null) {
            result.addErrorMessage(i18n.getText("com.lantetia.apps.form.template.doesnt.exist"));
        } else if (Boolean.TRUE.equals(distribution.getForm().getDeleted())) {
            result.addErrorMessage(i18n.getText("com.lantetia.apps.form.template.deleted.text"));
        }
        return result;
    }

    /**
     * Hands back the LicenseService result itself, with none of the wrapping in a new
     * ValidationResult that the other methods do.
     */
    public ValidationResult licenseValidate() {
        return licenseService.checkLicense();
    }
}
