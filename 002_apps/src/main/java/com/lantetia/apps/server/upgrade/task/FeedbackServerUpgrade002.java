/*
 * Replaces the mail body of every stored event template sent to shared users for feedback comment
 * deleted, added and updated events. It loads all templates and tests each against the three event
 * and participant pairs. On a match it reads the mustache file named for that event, sets it as
 * the body and saves the template through the service. Templates that match none of the pairs are
 * left untouched.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.service.notification.EventTemplateService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.notification.EventTemplateVo;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FeedbackServerUpgrade002 extends UpgradeTask {

	/**
	 * Version reported to the upgrade framework; the final log message calls it VERSION_36.
	 */
	private UpgradeVersion upgradeVersion = UpgradeVersion.valueOf(36);
	private final EventTemplateService tempService;

	private static final Logger logger = LoggerFactory.getLogger(FeedbackServerUpgrade002.class);

	@Inject
	public FeedbackServerUpgrade002(EventTemplateService tempService) {
		this.tempService = tempService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return upgradeVersion;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion version) {

		List<EventTemplate> eventTemplates = tempService.findAll();
		// A null or empty result skips the loop, and only the log line runs.
		if (eventTemplates != null && eventTemplates.size() > 0) {
			for (EventTemplate template : eventTemplates) {

				// Starts as null for each template, so a body loaded for one template never
				// carries over to the next.
				String fileContent = null;
				// Both conditions must hold: a deleted-comment template for any participant type
				// other than shared user keeps its body.
				if (template.getEventParticipant().getEvent().getId()
						.equals(EventEnum.FEEDBACK_COMMENT_DELETED.getId())
						&& template.getEventParticipant().getParticipantType()
								.equals(ParticipantTypeEnum.SHARED_USER.getType())) {

					fileContent = CommonUtils
							.getFileContent("/templates/mail/002_deleted_comment_on_feedback.mustache");
					template.setBody(fileContent);
					// setBody changes only the in-memory entity; populate turns the changed entity
					// into the value object, and update is what stores the new body.
					tempService.update(EventTemplateVo.populate(template));

				}

				// Written as separate ifs rather than else-if, so each template is checked against
				// all three events.
				if (template.getEventParticipant().getEvent().getId()
						.equals(EventEnum.FEEDBACK_COMMENT_ADDED.getId())
						&& template.getEventParticipant().getParticipantType()
								.equals(ParticipantTypeEnum.SHARED_USER.getType())) {

					fileContent = CommonUtils.getFileContent("/templates/mail/003_added_comment_on_feedback.mustache");
					template.setBody(fileContent);
					tempService.update(EventTemplateVo.populate(template));
				}

				if (template.getEventParticipant().getEvent().getId()
						.equals(EventEnum.FEEDBACK_COMMENT_UPDATE.getId())
						&& template.getEventParticipant().getParticipantType()
								.equals(ParticipantTypeEnum.SHARED_USER.getType())) {

					fileContent = CommonUtils.getFileContent("/templates/mail/004_edited_comment_on_feedback.mustache");
					template.setBody(fileContent);
					tempService.update(EventTemplateVo.populate(template));
				}

			}
		}

		// Runs after the loop whether or not any template matched.
		logger.error("Upgrade VERSION_36 is executed");
	}
}
