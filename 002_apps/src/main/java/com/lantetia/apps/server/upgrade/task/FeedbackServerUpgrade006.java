/*
 * Replaces the email body of one company's feedback-request-added templates for the requested-by
 * participant with the contents of a bundled mustache file, as upgrade version 81. The file is
 * read once before any query. If it reads as null, no template is touched, but the completion
 * message is still logged.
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
public class FeedbackServerUpgrade006 extends UpgradeTask{
    /**
     * Version reported by getUpgradeVersion; set once to 81.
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
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // Read before the query so that an unreadable file skips the database work entirely.
        String fileContent = CommonUtils.getFileContent("/templates/mail/001_fq_request_template_update_for_respond_link.mustache");
        if(fileContent!=null) {
            // Narrowed by company, event id, a single participant type and the email notification
            // type.
            List<EventTemplate> eventTemplates = eventTmpService.find(companyId,
                    EventEnum.FEEDBACK_REQUEST_ADDED.getId(), 
                    Arrays.asList(ParticipantTypeEnum.REQUESTED_BY.getType()), 
                    NotificationTypeEnum.EMAIL.getType());
            // A null or empty result skips the loop.
            if(eventTemplates != null && !eventTemplates.isEmpty()) {
                for (EventTemplate template : eventTemplates) {
                    // Rechecks the event id and participant type on each result before
                    // overwriting, so a returned template with a different event or participant
                    // keeps its body.
                    if(template.getEventParticipant().getEvent().getId().equals(EventEnum.FEEDBACK_REQUEST_ADDED.getId())
                            && template.getEventParticipant().getParticipantType().equals(ParticipantTypeEnum.REQUESTED_BY.getType())) {
                        template.setBody(fileContent);
                        // Each matching template is saved on its own, through a VO built from the
                        // modified entity.
                        eventTmpService.update(EventTemplateVo.populate(template));
                    }
                }
            }
            
        }
        
        logger.error("Upgrade VERSION_81 is executed");
    }
}
