/*
 * Resets the body of the company's OKR reminder email templates for user participants to the
 * contents of the reminder mustache file on the classpath. It reads the file, looks the templates
 * up through EventTemplateService.find, and writes each matching template back through update.
 * When the file cannot be read, no template changes, but the completion message is still logged.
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

@Component
public class OkrUpgradeTemplate006 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(91);

    private final EventTemplateService eventTmpService;

    @Inject
    public OkrUpgradeTemplate006(EventTemplateService eventTmpService) {
    	this.eventTmpService = eventTmpService;
    }

    private Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate006.class);

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {

        // reset okr reminder mail body
        String fileContent = CommonUtils.getFileContent("/templates/mail/001_kr_reminder_mail_template.mustache");
        if(fileContent != null) {
            // Filtered by the reminder event, a one-element participant type list and the email
            // notification type.
            List<EventTemplate> eventTemplates = this.eventTmpService
                    .find(companyId, EventEnum.OKR_REMINDER.getId(), Arrays.asList(ParticipantTypeEnum.USER.getType()), NotificationTypeEnum.EMAIL.getType());

            if(eventTemplates != null && ! eventTemplates.isEmpty())
                for(EventTemplate template: eventTemplates) {
                    // Each result is checked again for the reminder event and the user participant
                    // type before its body is overwritten; rows failing either test are left as
                    // they are.
                    if(template.getEventParticipant().getEvent().getId().equals(EventEnum.OKR_REMINDER.getId())
                            && template.getEventParticipant().getParticipantType().equals(ParticipantTypeEnum.USER.getType())) {
                        template.setBody(fileContent);
                        // The changed entity is converted with EventTemplateVo.populate because
                        // update is called with a value object.
                        this.eventTmpService.update(EventTemplateVo.populate(template));
                    }
                }
        }

        logger.error("Upgrade VERSION_91 is executed");
    }
}
