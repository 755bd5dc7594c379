package com.lantetia.apps.server.persistence.dao.notification;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.dao.notification.OkrNotificationsInitialSetupDao;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.service.common.I18n;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * OKR notifications: edits and moves go to the owner (user) and to the users the OKR is shared
 * with, comments to the shared users, reminders, mentions and exports to single users. The clone
 * events come with their upgrade task.
 */
@Component
public class OkrNotificationsInitialSetupDaoImpl extends AbstractNotificationsInitialSetupDao
		implements OkrNotificationsInitialSetupDao {

	@Inject
	public OkrNotificationsInitialSetupDaoImpl(ActiveObjects ao, I18n i18n) {
		super(ao, i18n);
	}

	@Override
	public void initNotifications(Long companyId) {
		seed(EventEnum.OKR_REMINDER, ParticipantTypeEnum.USER, "001_kr_reminder_mail_template");
		// Seeding the same event with two participant types gives one event row and two
		// participants, each with its own template.
		seed(EventEnum.OBJECTIVE_EDITED, ParticipantTypeEnum.USER, "043_objective_edited_user");
		seed(EventEnum.OBJECTIVE_EDITED, ParticipantTypeEnum.SHARED_USER, "044_objective_edited_shared_user");
		seed(EventEnum.KR_EDITED, ParticipantTypeEnum.USER, "045_kr_edited_user");
		seed(EventEnum.KR_EDITED, ParticipantTypeEnum.SHARED_USER, "046_kr_edited_shared_user");
		seed(EventEnum.OBJECTIVE_EXPORT, ParticipantTypeEnum.USER, "047_objective_export");
		seed(EventEnum.MOVE_KEY_RESULT, ParticipantTypeEnum.USER, "048_move_key_result_user");
		seed(EventEnum.MOVE_KEY_RESULT, ParticipantTypeEnum.SHARED_USER, "049_move_key_result_shared_user");
		// Mentions and reminders have only a USER participant, so shared users get no template for
		// them.
		seed(EventEnum.OBJECTIVE_TAGGING, ParticipantTypeEnum.USER, "060_objective_tagging");
		seed(EventEnum.OBJECTIVE_COMMENT, ParticipantTypeEnum.SHARED_USER, "061_objective_comment");
		seed(EventEnum.KR_COMMENT, ParticipantTypeEnum.SHARED_USER, "062_kr_comment");
		seed(EventEnum.KR_TAGGING, ParticipantTypeEnum.USER, "063_kr_tagging");
	}
}
