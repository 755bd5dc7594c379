/*
 * Seeds three form-module notification events, all for the USER participant type, by calling the
 * base class's seed helper with each event and its template name.
 */
package com.lantetia.apps.server.persistence.dao.notification;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.dao.notification.FormNotificationsInitialSetupDao;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.service.common.I18n;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Form notifications, each sent to single users. The form comment events come with their upgrade
 * task.
 */
@Component
public class FormNotificationsInitialSetupDaoImpl extends AbstractNotificationsInitialSetupDao
		implements FormNotificationsInitialSetupDao {

	@Inject
	public FormNotificationsInitialSetupDaoImpl(ActiveObjects ao, I18n i18n) {
		super(ao, i18n);
	}

	@Override
	public void initNotifications(Long companyId) {
		// Template names are file stems: seed adds the /templates/mail/ path and the .mustache
		// extension, and a file it cannot read gives an empty body.
		seed(EventEnum.FORM_NOTIFICATION, ParticipantTypeEnum.USER, "040_form_notification");
		seed(EventEnum.EXPORT_DISTRIBUTION, ParticipantTypeEnum.USER, "041_distribution_export");
		seed(EventEnum.FORM_REMINDER, ParticipantTypeEnum.USER, "042_form_reminder");
	}
}
