/*
 * Implements PermissionDataService for feedback. Each check asks FeedbackPermission about the user
 * and, when the right is absent, adds a localized error message to the caller's ServiceResponse
 * instead of throwing, leaving the caller to inspect the response.
 */
package com.lantetia.apps.service.common.impl;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.PermissionDataService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.FeedbackPermission;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The qualifier name lets injection points select this bean by name.
 */
@Component
@Qualifier("feedbackPermissionDataServiceImpl")
public class FeedbackPermissionDataServiceImpl implements PermissionDataService {

	private final I18n i18n;

	@Inject
	public FeedbackPermissionDataServiceImpl(I18n i18n) {
		this.i18n = i18n;
	}

	@Override
	public void validateManageSetting(ServiceResponse<?> serviceResponse, User loggedInUser) {

		if (!FeedbackPermission.hasManageSetting(loggedInUser)) {
			// Adds to the response instead of throwing, so the method returns normally in both
			// cases.
			serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.manage.settings.permission.error"));
		}
	}

	@Override
	public void validateViewPermission(ServiceResponse<?> serviceResponse, User loggedInUser) {

		if (!FeedbackPermission.hasViewFeedback(loggedInUser)) {
			// Uses a generic not-enough-permissions key, unlike the settings-specific key above.
			serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
	}
}
