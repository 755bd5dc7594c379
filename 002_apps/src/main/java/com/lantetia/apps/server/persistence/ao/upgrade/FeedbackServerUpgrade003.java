/*
 * Upgrade task for version 44 that adds the feedback export notification. It looks up the event by
 * the enum's fixed id and creates rows only if none is found. It then adds three linked rows in
 * order: the event, a user participant pointing at it, and an email template pointing at the
 * participant. Each row needs the id of the one before it, so the order cannot change. On a second
 * run the lookup finds the event and the task only logs.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.notification.NotificationTypeEnum;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.notification.EventEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventTemplateEntity;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FeedbackServerUpgrade003 extends UpgradeTask {
	private static final Logger logger = LoggerFactory.getLogger(FeedbackServerUpgrade003.class);

	/**
	 * Returned by getUpgradeVersion, tying this task to version 44.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(44);

	private final ActiveObjects ao;
	private final I18n i18n;

	@Inject
	public FeedbackServerUpgrade003(final ActiveObjects ao, final I18n i18n) {
		this.ao = ao;
		this.i18n = i18n;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}

	@Override
	public void upgrade(final Long companyId, final UpgradeVersion mv) {

		List<Integer> participantType = new ArrayList<Integer>();
		participantType.add(ParticipantTypeEnum.USER.getType());

		// Searches by the same id that is set explicitly below, which is what keeps a repeated run
		// from creating duplicates.
		EventEntity existing[] = ao.find(EventEntity.class, Query.select().where("ID = ?", EventEnum.FEEDBACK_EXPORT.getId()));

		// create the feedback export event only when it does not exist yet
		if (existing == null || existing.length == 0) {

			// The ID is passed explicitly so it equals EventEnum.FEEDBACK_EXPORT.getId(); the name
			// is the localized text for the enum's name key.
			EventEntity feedbackExport = ao.create(EventEntity.class, new DBParam("id".toUpperCase(), EventEnum.FEEDBACK_EXPORT.getId()),
					new DBParam("name".toUpperCase(), i18n.getText(EventEnum.FEEDBACK_EXPORT.getName())));

			EventParticipantEntity feedbackExportParticipant = ao.create(EventParticipantEntity.class, new DBParam("description".toUpperCase(),
					"Send UpRaise Feedback excel export notification to user"), new DBParam("event_id".toUpperCase(), feedbackExport.getId()),
					new DBParam("participant_type".toUpperCase(), ParticipantTypeEnum.USER.getType()));

			// HTML body whose {{toDisplayName}} and {{fileUrl}} placeholders are stored as literal
			// text.
			String feedbackExportBody = "<div style=\"font:normal 14px/20px arial,sans-serif\">\r\n" + "\t\t\t\t\t<span style=\"color:black;\">Hi {{toDisplayName}},</span><br>\r\n"
					+ "\t\t\t\t\t<p>Please find the download link for exporting Feedback within UpRaise.</p>\r\n"
					+ "\t\t\t\t\t<p style=\"color:black;\"><a href=\"{{fileUrl}}\">click here to download</a>.</p>\r\n"
					+ "\t\t\t\t\t<p style=\"color:black;\">Thanks<br>\r\n" + "\t\t\t\t\tTeam UpRaise</p>\r\n" + "\t\t\t\t\t</div>";
			EventTemplateEntity feedbackExportTemplate = ao.create(EventTemplateEntity.class, new DBParam("notification_type".toUpperCase(),
					NotificationTypeEnum.EMAIL.getType()), new DBParam("event_participant_id".toUpperCase(), feedbackExportParticipant.getId()),
					new DBParam("subject".toUpperCase(), "UpRaise Feedback excel export"),
					new DBParam("body".toUpperCase(), feedbackExportBody));
			// Only the template gets audit fields, with null passed as the user.
			AOUtils.setAuditInfoOnCreate(feedbackExportTemplate, null);
		}

		logger.debug("Upgrade VERSION_44 executed");
	}
}
