/*
 * Checks OKR permissions for a user, each validator testing one permission through OkrPermission.
 * When the permission is missing, it adds a translated error to the given response and returns
 * normally, so callers must inspect the response.
 */
package com.lantetia.apps.service.common.impl;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.PermissionDataService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.OkrPermission;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("permissionDataServiceImpl")
public class PermissionDataServiceImpl implements PermissionDataService {

	private final I18n i18n;

	@Inject
	public PermissionDataServiceImpl(I18n i18n) {
		this.i18n = i18n;
	}

	@Override
	public void validateManageSetting(ServiceResponse<?> response, User loggedInUser) {
		if (!OkrPermission.hasManageSettings(loggedInUser)) {
			response.addErrorMessage(this.i18n.getText("com.lantetia.apps.okrs.manage.settings.permission.error"));
		}
	}

	@Override
	public void validateViewPermission(ServiceResponse<?> response, User loggedInUser) {
		if (!OkrPermission.hasViewObjective(loggedInUser)) {
			response.addErrorMessage(this.i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}

	}

}
