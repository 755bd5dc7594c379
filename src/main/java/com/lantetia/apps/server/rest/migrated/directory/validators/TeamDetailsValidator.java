/*
 * Checks whether one team, or the team list, may be shown to a caller, and collects localized
 * error messages in a ValidationResult. Both methods first run the license check and, if it
 * reports errors, return only those errors without looking at the team or the user. An absent
 * logged-in user skips the permission check, so only existence and deletion are enforced then.
 */
package com.lantetia.apps.server.rest.migrated.directory.validators;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.vo.ValidationResult;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class TeamDetailsValidator {
  
    private final I18n i18n;
    private final LicenseService licenseService;
    
    @Inject
    public TeamDetailsValidator(I18n i18n, LicenseService licenseService) {
        this.i18n = i18n;
        this.licenseService = licenseService;
    }
    
    /**
     * At most one team error is added: missing, deleted, or lacking view permission, checked in
     * that order.
     */
    public ValidationResult teamValidate(Optional<User> loggedInUser,Optional<Team> team) {
		ValidationResult result = new ValidationResult();
		ValidationResult checkLicense = licenseService.checkLicense();
		if (checkLicense.hasAnyErrors()) {
			result.addErrorMessages(checkLicense.getErrorMessages());
			return result;
		}

		if (!team.isPresent()) {
			result.addErrorMessage(i18n.getText("com.lantetia.apps.team.doesnt.exist"));
		} else {
			// A null deleted flag counts as not deleted, because only Boolean.TRUE matches; a
			// deleted team gets that error without any permission check.
			if (Boolean.TRUE.equals(team.get().getDeleted())) {
				result.addErrorMessage(i18n.getText("com.lantetia.apps.team.deleted.text"));
			} else if(loggedInUser.isPresent() && !DirectoryPermission.hasViewTeam(loggedInUser.get())){
				result.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.team.permission.error"));
			}
		}
		return result;
	}
    public ValidationResult allTeamValidate(Optional<User> loggedInUser) {
		ValidationResult result = new ValidationResult();
		ValidationResult checkLicense = licenseService.checkLicense();
		if (checkLicense.hasAnyErrors()) {
			result.addErrorMessages(checkLicense.getErrorMessages());
			return result;
		}

		if (loggedInUser.isPresent() && !DirectoryPermission.hasViewTeam(loggedInUser.get())) {
			result.addErrorMessage(i18n.getText("com.lantetia.apps.cant.view.teams.permission"));
		}
		return result;
	}
}
