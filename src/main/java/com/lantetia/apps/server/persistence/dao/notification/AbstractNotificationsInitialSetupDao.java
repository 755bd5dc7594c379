package com.lantetia.apps.server.persistence.dao.notification;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.notification.NotificationTypeEnum;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.notification.EventEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventTemplateEntity;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Seeds the notification data of a module: for each event the module sends, the event row, one
 * participant per participant type its notification addresses, and the email template of that
 * participant, whose body is the bundled mustache file. Rows already present are kept, so running
 * the setup again (or after an upgrade task that added an event) adds nothing twice.
 */
public abstract class AbstractNotificationsInitialSetupDao {

	protected final ActiveObjects ao;
	protected final I18n i18n;

	protected AbstractNotificationsInitialSetupDao(ActiveObjects ao, I18n i18n) {
		this.ao = ao;
		this.i18n = i18n;
	}

	/**
	 * Makes sure the event, its participant of the given type and that participant's email
	 * template exist. A template file that cannot be read gives an empty body.
	 */
	protected void seed(EventEnum event, ParticipantTypeEnum participantType, String templateFile) {
		// The translated name is used three times: as the event name, as the prefix of the
		// participant description, and as the email subject.
		String eventName = i18n.getText(event.getName());
		EventEntity[] events = ao.find(EventEntity.class, Query.select().where("ID = ?", event.getId()));
		// The event row is created with the enum's id as an explicit ID, so later lookups by
		// event.getId() find it.
		EventEntity eventEntity = events.length > 0 ? events[0]
				: ao.create(EventEntity.class, new DBParam("ID", event.getId()), new DBParam("NAME", eventName));

		EventParticipantEntity[] participants = ao.find(EventParticipantEntity.class,
				Query.select().where("EVENT_ID = ? AND PARTICIPANT_TYPE = ?", eventEntity.getId(), participantType.getType()));
		// The description reads "<event name> - <participant label>".
		EventParticipantEntity participant = participants.length > 0 ? participants[0]
				: ao.create(EventParticipantEntity.class,
						new DBParam("DESCRIPTION", eventName + " - " + participantType.getLabel()),
						new DBParam("EVENT_ID", eventEntity.getId()),
						new DBParam("PARTICIPANT_TYPE", participantType.getType()));

		Integer email = NotificationTypeEnum.EMAIL.getType();
		// The check matches only the participant and the EMAIL type. An existing template is never
		// replaced, so an edited mustache file does not change a seeded body.
		if (ao.count(EventTemplateEntity.class, Query.select().where("EVENT_PARTICIPANT_ID = ? AND NOTIFICATION_TYPE = ?",
				participant.getId(), email)) == 0) {
			// For example, "040_form_notification" reads
			// "/templates/mail/040_form_notification.mustache".
			String body = CommonUtils.getFileContent("/templates/mail/" + templateFile + ".mustache");
			EventTemplateEntity template = ao.create(EventTemplateEntity.class,
					new DBParam("NOTIFICATION_TYPE", email),
					new DBParam("EVENT_PARTICIPANT_ID", participant.getId()),
					new DBParam("SUBJECT", eventName),
					new DBParam("BODY", body != null ? body : ""));
			AOUtils.setAuditInfoOnCreate(template, null);
		}
	}
}
