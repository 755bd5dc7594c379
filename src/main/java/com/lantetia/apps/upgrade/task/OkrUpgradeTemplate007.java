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
public class OkrUpgradeTemplate007 extends UpgradeTask {
	
	private UpgradeVersion uv = UpgradeVersion.valueOf(95);
	
	private final EventTemplateService eventTemplateService;
	
	private Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate007.class);
	
	@Inject
	public OkrUpgradeTemplate007(EventTemplateService eventTemplateService){
		this.eventTemplateService = eventTemplateService;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		
		String mustacheFileContent = CommonUtils.getFileContent("/templates/mail/001_kr_reminder_mail_template.mustache");
		if(mustacheFileContent != null){
			List<EventTemplate> eventTemplatesList = eventTemplateService.find(companyId, EventEnum.OKR_REMINDER.getId(),
					Arrays.asList(ParticipantTypeEnum.USER.getType()), NotificationTypeEnum.EMAIL.getType());
			// A null or empty result simply means there is nothing to update for this company.
			if(eventTemplatesList != null && !eventTemplatesList.isEmpty()){
				for(EventTemplate eventTemplate : eventTemplatesList){
					// This guard repeats the event and participant type filter per template. A
					// template outside the OKR reminder and user pairing is never overwritten,
					// whatever the service returned.
					if(eventTemplate.getEventParticipant().getEvent().getId().equals(EventEnum.OKR_REMINDER.getId()) &&
							eventTemplate.getEventParticipant().getParticipantType().equals(ParticipantTypeEnum.USER.getType())){
						eventTemplate.setBody(mustacheFileContent);
						eventTemplateService.update(EventTemplateVo.populate(eventTemplate));
					}
				}
			}
		}
		logger.error("Upgrade VERSION_95 is executed");
	}

}
