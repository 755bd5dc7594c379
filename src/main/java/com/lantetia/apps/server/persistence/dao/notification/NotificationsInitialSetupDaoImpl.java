/*
 * Seeds two core user events, a profile edit and a user export, each for the USER participant type
 * with its mail template, through the base class's check-then-create seed helper.
 */
package com.lantetia.apps.server.persistence.dao.notification;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.dao.notification.NotificationsInitialSetupDao;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.service.common.I18n;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Core (directory) notifications, both sent to single users. The usage report export event comes
 * with its upgrade task.
 */
@Component
public class NotificationsInitialSetupDaoImpl extends AbstractNotificationsInitialSetupDao
		implements NotificationsInitialSetupDao {

	@Inject
	public NotificationsInitialSetupDaoImpl(ActiveObjects ao, I18n i18n) {
		super(ao, i18n);
	}

	@Override
	public void initNotifications(Long companyId) {
		// On a repeated call, seed finds the existing event, participant and template rows and
		// creates nothing new.
		seed(EventEnum.USER_PROFILE_EDITED, ParticipantTypeEnum.USER, "051_user_profile_edited");
		seed(EventEnum.USER_EXPORT, ParticipantTypeEnum.USER, "052_user_export");
	}
}
