/*
 * Permission validator for feedback settings and viewing that adds a localized error to the
 * caller's response when a `FeedbackPermission` check fails. It is selected by its qualifier, and
 * the caller must inspect the response afterwards because nothing is returned or thrown.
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

@Component
@Qualifier("feedbackPermissionDataServiceImpl")
public class FeedbackPermissionDataServiceImpl implements PermissionDataService {
  private final I18n i18n;

  @Inject
  public FeedbackPermissionDataServiceImpl(I18n i18n) {
    this.i18n = i18n;
  }

  @Override
  public void validateManageSetting(ServiceResponse<?> response, User loggedInUser) {
    // Lacking the manage-setting right adds an error specific to feedback settings, not the
    // generic permission message.
    if (!FeedbackPermission.hasManageSetting(loggedInUser)) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.manage.settings.permission.error"));
    }
  }

  @Override
  public void validateViewPermission(ServiceResponse<?> response, User loggedInUser) {
    // Lacking view rights adds the shared not-enough-permissions message.
    if (!FeedbackPermission.hasViewFeedback(loggedInUser)) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
    }
  }
}
