/*
 * Replaces the email body of the feedback-request-added notification for the requesting
 * participant with a bundled mustache template, as upgrade step 81. upgrade reads the template,
 * finds the company's event templates for that event, participant type and email, and updates each
 * result whose event and participant type match.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.persistence.entity.notification.NotificationTypeEnum;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.service.notification.EventTemplateService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.notification.EventTemplateVo;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FeedbackServerUpgrade006 extends UpgradeTask {

	/**
	 * Version 81; the completion log message in upgrade names the same number.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(81);

	private final EventTemplateService eventTmpService;
	
	private Logger logger = LoggerFactory.getLogger(FeedbackServerUpgrade006.class);

	@Inject
	public FeedbackServerUpgrade006(EventTemplateService eventTmpService) {
		this.eventTmpService = eventTmpService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion version) {
		
		String fileContent = CommonUtils.getFileContent("/templates/mail/001_fq_request_template_update_for_respond_link.mustache");
		// A null read skips every update, but the completion message is still logged.
		if(fileContent != null) {
			List<EventTemplate> eventTemplates = eventTmpService.find(companyId, 
								EventEnum.FEEDBACK_REQUEST_ADDED.getId(), 
								Arrays.asList(ParticipantTypeEnum.REQUESTED_BY.getType()), 
								NotificationTypeEnum.EMAIL.getType());
			
			if(eventTemplates != null && !eventTemplates.isEmpty()) {
				for(EventTemplate template : eventTemplates) {
					// Re-checks event id and participant type on each result before overwriting,
					// so any template returned by find that fails either check is left untouched;
					// notification type is not re-checked.
					if(template.getEventParticipant().getEvent().getId().equals(EventEnum.FEEDBACK_REQUEST_ADDED.getId())
					&& template.getEventParticipant().getParticipantType().equals(ParticipantTypeEnum.REQUESTED_BY.getType())) {
						template.setBody(fileContent);
						// The whole body is replaced, not merged; the entity is converted back to
						// a values object for the update call.
						eventTmpService.update(EventTemplateVo.populate(template));
					}
				}
			}
		}
		logger.error("Upgrade VERSION_81 is executed");
	}
}
