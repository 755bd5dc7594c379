/*
 * Rewrites the email body of the company's export-distribution notification templates that are
 * sent to users. It asks EventTemplateService for templates that match the event id, the USER
 * participant type and the EMAIL notification type, checks the event and participant type again on
 * each result, sets a fixed HTML body and saves the template through EventTemplateVo.populate.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.persistence.entity.notification.NotificationTypeEnum;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.service.notification.EventTemplateService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.vo.notification.EventTemplateVo;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormServerUpgrade004 extends UpgradeTask{
	private UpgradeVersion uv = UpgradeVersion.valueOf(78);
	
	private final EventTemplateService eventTmpService;
	
	private Logger logger = LoggerFactory.getLogger(FormServerUpgrade004.class);
	
	@Inject
	public FormServerUpgrade004(final EventTemplateService eventTmpService) {
		this.eventTmpService = eventTmpService;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Participant types are passed as a one-element list, so the query asks only for USER
		// templates.
		List<EventTemplate> eventTemplates = eventTmpService.find(companyId,EventEnum.EXPORT_DISTRIBUTION.getId(), Arrays.asList(ParticipantTypeEnum.USER.getType()), NotificationTypeEnum.EMAIL.getType());
		// A null or empty result skips every update but still reaches the log line.
		if(eventTemplates != null && !eventTemplates.isEmpty()){
			for(EventTemplate template : eventTemplates) {
				// Repeats the query's filter, so a template whose event or participant type
				// differs is left unchanged; a template with a null participant or a null event
				// throws here.
				if(template.getEventParticipant().getEvent().getId().equals(EventEnum.EXPORT_DISTRIBUTION.getId()) && 
						template.getEventParticipant().getParticipantType().equals(ParticipantTypeEnum.USER.getType())) {

					// Replaces the previous body entirely; double-brace names such as
					// {{toDisplayName}} and {{fileUrl}} stay in the text as placeholders.
					template.setBody("<div style=\"font:normal 14px/20px arial,sans-serif\">\r\n" + 
							"\t\t\t\t\t<span style=\"color:black;\">Hi {{toDisplayName}},</span><br>\r\n" + 
							"\t\t\t\t\t<p>Please find the download link for exporting {{formName}}-{{distributionName}} within UpRaise.</p>\r\n" + 
							"\t\t\t\t\t<p style=\"color:black;\"><a href=\"{{fileUrl}}\">click here to download</a>.</p>\r\n" + 
							"\t\t\t\t\t<p style=\"color:black;\">Thanks<br>\r\n" + 
							"\t\t\t\t\tTeam UpRaise</p>\r\n" + 
							"\t\t\t\t\t</div>");
					// The change is written through update, using a VO built from the modified
					// entity.
					eventTmpService.update(EventTemplateVo.populate(template));
				}
			}
		}
		logger.error("Upgrade VERSION_78 is executed");
	}
}
