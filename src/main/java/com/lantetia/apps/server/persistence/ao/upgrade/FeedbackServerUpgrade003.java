/*
 * Upgrade step for version 44 that registers a feedback export notification: an event row, one
 * user participant for it, and an email template with subject and HTML body. Each entity is
 * created with the previous one's id, event then participant then template, so the create calls
 * must stay in this order. The step first looks for an event with the export event's id and
 * creates nothing if one exists, so running it again adds no duplicate rows.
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
public class FeedbackServerUpgrade003 extends UpgradeTask{
	
	private static final Logger logger = LoggerFactory.getLogger(FeedbackServerUpgrade003.class);
	
	/**
	 * Version this task reports to the upgrade framework through getUpgradeVersion.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(44);
	
    private final ActiveObjects ao;
    private final I18n i18n;

	 @Inject
	public FeedbackServerUpgrade003(ActiveObjects ao, I18n i18n) {
		this.ao = ao;
		this.i18n = i18n;
	}
	 
	 @Override
	 public UpgradeVersion getUpgradeVersion() {
		 return uv;
	 }
	 

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {

		List<Integer> participantType  = new ArrayList<Integer>();
		participantType.add(ParticipantTypeEnum.USER.getType());
		
		// Looks up by the fixed enum id rather than by name, so the check matches the id inserted
		// just below.
		EventEntity[] existing = ao.find(EventEntity.class, Query.select().where("ID = ?",
						EventEnum.FEEDBACK_EXPORT.getId()));
				
		if (existing == null || existing.length == 0)
		{
			// The event id is set from the enum instead of being generated, and the name is
			// resolved through i18n when the upgrade runs, so it is stored in the language active
			// at that time.
			EventEntity feedbackExport = ao.create(
					EventEntity.class,
					new DBParam("id".toUpperCase(), EventEnum.FEEDBACK_EXPORT.getId()),
					new DBParam("name".toUpperCase(), i18n.getText(EventEnum.FEEDBACK_EXPORT.getName())));
						
			EventParticipantEntity feedbackExportParticipant = ao.create(
					EventParticipantEntity.class,
					new DBParam("description".toUpperCase(), "Send UpRaise Feedback excel export notification to user"),
					new DBParam("event_id".toUpperCase(), feedbackExport.getId()),
					new DBParam("participant_type".toUpperCase(),
							ParticipantTypeEnum.USER.getType()));
						
			// Placeholders in double braces are kept as literal text in the stored body.
			String feedbackExportBody = "<div style=\"font:normal 14px/20px arial,sans-serif\">\r\n" + 
					"\t\t\t\t\t<span style=\"color:black;\">Hi {{toDisplayName}},</span><br>\r\n" + 
					"\t\t\t\t\t<p>Please find the download link for exporting Feedback within UpRaise.</p>\r\n" + 
					"\t\t\t\t\t<p style=\"color:black;\"><a href=\"{{fileUrl}}\">click here to download</a>.</p>\r\n" + 
					"\t\t\t\t\t<p style=\"color:black;\">Thanks<br>\r\n" + 
					"\t\t\t\t\tTeam UpRaise</p>\r\n" + 
					"\t\t\t\t\t</div>";
						
			EventTemplateEntity feedbackExportTemplate = ao.create(
					EventTemplateEntity.class,
					new DBParam("notification_type".toUpperCase(),
							NotificationTypeEnum.EMAIL.getType()),
					new DBParam("event_participant_id"
							.toUpperCase(), feedbackExportParticipant.getId()),
					new DBParam("subject".toUpperCase(),"UpRaise Feedback excel export"),
					new DBParam("body".toUpperCase(),feedbackExportBody));
		
			// Audit fields are set only on the template, with null as the second argument.
			AOUtils.setAuditInfoOnCreate(feedbackExportTemplate, null);
		}
		
		// Logged whether or not rows were created.
		logger.debug("Upgrade VERSION_44 executed");
	}


}
