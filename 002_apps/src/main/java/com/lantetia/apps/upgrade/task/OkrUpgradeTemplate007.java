/*
 * Performs the same reset as the version 91 task: the OKR reminder email templates for user
 * participants get their body replaced with the reminder mustache file from the classpath.
 * Templates are fetched with EventTemplateService.find, filtered again in the loop, and saved back
 * one by one through update. If the file cannot be read, the step is skipped and only the log line
 * is written.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.persistence.entity.notification.NotificationTypeEnum;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.service.notification.EventTemplateService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.notification.EventTemplateVo;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Upgrade Task to reset the template body of the OKR Reminder Email
 *
 */
@Component
public class OkrUpgradeTemplate007 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(95);

	private final EventTemplateService eventTemplateService;

	@Inject
	public OkrUpgradeTemplate007(EventTemplateService eventTemplateService) {
		this.eventTemplateService = eventTemplateService;
	}

	private Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate007.class);

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// reset okr reminder mail body
		String mustacheFileContent = CommonUtils.getFileContent("/templates/mail/001_kr_reminder_mail_template.mustache");
		if (mustacheFileContent != null) {
			// The lookup narrows by reminder event, user participant type and email notification
			// type; a null or empty result skips the loop.
			List<EventTemplate> eventTemplatesList = this.eventTemplateService.find(companyId,
					EventEnum.OKR_REMINDER.getId(), Arrays.asList(ParticipantTypeEnum.USER.getType()),
					NotificationTypeEnum.EMAIL.getType());

			if (eventTemplatesList != null && !eventTemplatesList.isEmpty())
				for (EventTemplate eventTemplate : eventTemplatesList) {
					// Only templates whose participant points at the reminder event with the user
					// type are rewritten.
					if (eventTemplate.getEventParticipant().getEvent().getId().equals(EventEnum.OKR_REMINDER.getId())
							&& eventTemplate.getEventParticipant().getParticipantType()
							.equals(ParticipantTypeEnum.USER.getType())) {
						eventTemplate.setBody(mustacheFileContent);
						// populate turns the modified entity into the value object that update is
						// called with.
						this.eventTemplateService.update(EventTemplateVo.populate(eventTemplate));
					}
				}
		}

		logger.error("Upgrade VERSION_95 is executed");
	}
}
