/*
 * Validates users for directory requests: one method checks a single user against the caller's
 * permissions, and the other checks a list of user keys looked up through UserService. Both return
 * a ValidationResult of localized messages rather than throwing. Only the single-user check runs
 * the license check first, and it returns only the license errors when that check fails.
 */
package com.lantetia.apps.server.rest.migrated.directory.validators;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.vo.ValidationResult;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("deprecation")
public class UserDetailsValidator {

	private final I18n i18n;
	private final LicenseService licenseService;
	private final UserService userService;

	@Inject
	public UserDetailsValidator(I18n i18n, LicenseService licenseService,UserService userService) {
		this.i18n = i18n;
		this.licenseService = licenseService;
		this.userService = userService;
	}

	@SuppressWarnings("null")
	public ValidationResult userValidate(Optional<User> loggedInUser,Optional<User> userOptional) {
		ValidationResult result = new ValidationResult();
		ValidationResult checkLicense = licenseService.checkLicense();
		if (checkLicense.hasAnyErrors()) {
			result.addErrorMessages(checkLicense.getErrorMessages());
			return result;
		}
		if (!userOptional.isPresent()) {// if provided user does not exist
			result.addErrorMessage(i18n.getText("com.lantetia.apps.core.user.not.exist.msg"));
		} else {
			User user = userOptional.get();
			// The checks stop at the first match, so a deleted user is reported even to a caller
			// without access.
			if (User.DELETED.equals(user.getStatus())) {
				result.addErrorMessage(i18n.getText("com.lantetia.apps.core.user.deleted.text"));
			} else if(loggedInUser.isPresent() && !loggedInUser.get().hasAccess()) {
				result.addErrorMessage(i18n.getText("com.lantetia.apps.core.user.no.access.msg"));
			} else if(loggedInUser.isPresent() && (!DirectoryPermission.hasViewOnlyAtiveUser(loggedInUser.get()) || !user.getStatus().equals(User.ACTIVE)) 
					&& !DirectoryPermission.hasViewAllUser(loggedInUser.get()))  {
				result.addErrorMessage(i18n.getText("com.lantetia.apps.core.view.user.permission.error"));
			}
		}
		return result;
	}
	public ValidationResult validateSharedUsers(List<String> usersList) {
		ValidationResult results = new ValidationResult();
		// Each key is checked on its own and errors accumulate, so a list with two missing keys
		// yields two messages, and a repeated key is reported once per occurrence.
		for (String userKey : usersList) {
			Optional<User> user = userService.findByKey(null, userKey,
					new UserConverterConfig());

			if (!user.isPresent()) {
				results.addErrorMessage(i18n.getText("com.lantetia.apps.core.user.provided.user.does.not.exist",
						userKey));
				continue;
			} else {
				User userObject = user.get();
				if (User.DELETED.equals(userObject.getStatus())) {
					results.addErrorMessage(
							i18n.getText("com.lantetia.apps.core.user.provided.user.deleted.error", userKey));
					continue;
				} else if (User.INACTIVE.equals(userObject.getStatus()))// in case of disable user
				{
					results.addErrorMessage(
							i18n.getText("com.lantetia.apps.core.user.provided.user.disabled.error", userKey));
				} 

			}
		}
		return results;
	}

}
