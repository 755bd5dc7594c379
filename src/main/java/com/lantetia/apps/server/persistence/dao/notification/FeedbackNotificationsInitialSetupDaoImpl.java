/*
 * Seeds the feedback module's notification rows through the base class's seed helper. Each call
 * passes an event, a participant type and the name of a mail template file. Each seed call looks
 * up its rows before creating them, so initNotifications can run again without making duplicates.
 */
package com.lantetia.apps.server.persistence.dao.notification;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.dao.notification.FeedbackNotificationsInitialSetupDao;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.service.common.I18n;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Feedback notifications: shared, updated and deleted feedback and its comments go to the shared
 * users, a new request to the requested reviewer. The export event comes with its upgrade task.
 */
@Component
public class FeedbackNotificationsInitialSetupDaoImpl extends AbstractNotificationsInitialSetupDao
		implements FeedbackNotificationsInitialSetupDao {

	@Inject
	public FeedbackNotificationsInitialSetupDaoImpl(ActiveObjects ao, I18n i18n) {
		super(ao, i18n);
	}

	/**
	 * The calls run in the order written, and an exception in one stops the calls after it; the
	 * rows already seeded stay.
	 */
	@Override
	public void initNotifications(Long companyId) {
		// Six feedback and comment events use the SHARED_USER participant type, each with its own
		// template file.
		seed(EventEnum.FEEDBACK_SHARED, ParticipantTypeEnum.SHARED_USER, "053_feedback_shared");
		seed(EventEnum.FEEDBACK_UPDATED, ParticipantTypeEnum.SHARED_USER, "054_feedback_updated");
		seed(EventEnum.FEEDBACK_DELETED, ParticipantTypeEnum.SHARED_USER, "055_feedback_deleted");
		seed(EventEnum.FEEDBACK_COMMENT_ADDED, ParticipantTypeEnum.SHARED_USER, "056_feedback_comment_added");
		seed(EventEnum.FEEDBACK_COMMENT_UPDATE, ParticipantTypeEnum.SHARED_USER, "057_feedback_comment_updated");
		seed(EventEnum.FEEDBACK_COMMENT_DELETED, ParticipantTypeEnum.SHARED_USER, "058_feedback_comment_deleted");
		// The request event is the only one addressed to REQUESTED_BY.
		seed(EventEnum.FEEDBACK_REQUEST_ADDED, ParticipantTypeEnum.REQUESTED_BY, "059_feedback_requested");
	}
}
