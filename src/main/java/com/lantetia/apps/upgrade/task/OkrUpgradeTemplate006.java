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

@Component
public class OkrUpgradeTemplate006 extends UpgradeTask {
	
	private UpgradeVersion uv = UpgradeVersion.valueOf(91);
	
	private final EventTemplateService eventTmpService;
	
	@Inject
	public OkrUpgradeTemplate006(EventTemplateService eventTmpService){
		this.eventTmpService = eventTmpService;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}
	
	private Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate006.class);

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		
		String fileContent = CommonUtils.getFileContent("/templates/mail/001_kr_reminder_mail_template.mustache");
		// A null file content skips the whole update, so the existing bodies stay untouched.
		if(fileContent != null){
			List<EventTemplate> eventTemplates = eventTmpService.find(companyId, EventEnum.OKR_REMINDER.getId(),
					Arrays.asList(ParticipantTypeEnum.USER.getType()), NotificationTypeEnum.EMAIL.getType());
			if(eventTemplates != null && !eventTemplates.isEmpty()){
				for(EventTemplate template : eventTemplates){
					// Rechecks the event and participant type on each result before overwriting
					// it. Only the OKR reminder event paired with the user participant gets the
					// new body, even if the lookup returned other templates.
					if(template.getEventParticipant().getEvent().getId().equals(EventEnum.OKR_REMINDER.getId()) &&
							template.getEventParticipant().getParticipantType().equals(ParticipantTypeEnum.USER.getType())){
						template.setBody(fileContent);
						// The body is set on the entity first, then the entity is converted with
						// populate and handed to the service to persist.
						eventTmpService.update(EventTemplateVo.populate(template));
					}
				}
			}
		}
		logger.error("Upgrade VERSION_91 is executed");
	}

}
