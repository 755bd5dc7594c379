/*
 * Upgrade task for version 36 that rewrites mail template bodies. upgrade loads every event
 * template and, for shared-user templates of the comment-deleted, comment-added and
 * comment-updated events, replaces the body with the matching mustache resource. It then persists
 * each change through the template service. Other templates are left as they are, and the
 * companyId and mv arguments are not read.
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
public class FeedbackServerUpgrade002 extends UpgradeTask{

private static final Logger logger = LoggerFactory.getLogger(FeedbackServerUpgrade002.class);
    
    /**
     * getUpgradeVersion reports this value, and the final log line names the same version.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(36);
    private final EventTemplateService tempService;
    
    @Inject
    public FeedbackServerUpgrade002(EventTemplateService tempService){
    	this.tempService=tempService;
    }
    public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	public void upgrade(Long companyId, UpgradeVersion mv) {
		List<EventTemplate> eventTemplates=tempService.findAll();
		// A null or empty result skips the loop, but the completion message is still logged.
		if(eventTemplates!=null && eventTemplates.size()>0){
			for(EventTemplate template:eventTemplates){
				if(template.getEventParticipant().getEvent().getId().equals(EventEnum.FEEDBACK_COMMENT_DELETED.getId())){
					if(template.getEventParticipant().getParticipantType().equals(ParticipantTypeEnum.SHARED_USER.getType())){
						// The resource is read again for each matching template, not once per
						// upgrade.
						String fileContent=CommonUtils.getFileContent("/templates/mail/002_deleted_comment_on_feedback.mustache");
						template.setBody(fileContent);
						// The body change reaches storage only through this update, which receives
						// a value object built from the modified entity.
						tempService.update(EventTemplateVo.populate(template));
					}
				}
				if(template.getEventParticipant().getEvent().getId().equals(EventEnum.FEEDBACK_COMMENT_ADDED.getId())){
					if(template.getEventParticipant().getParticipantType().equals(ParticipantTypeEnum.SHARED_USER.getType())){
						String fileContent=CommonUtils.getFileContent("/templates/mail/003_added_comment_on_feedback.mustache");
						template.setBody(fileContent);
						tempService.update(EventTemplateVo.populate(template));
					}
				}
				
				if(template.getEventParticipant().getEvent().getId().equals(EventEnum.FEEDBACK_COMMENT_UPDATE.getId())){
					if(template.getEventParticipant().getParticipantType().equals(ParticipantTypeEnum.SHARED_USER.getType())){
						String fileContent=CommonUtils.getFileContent("/templates/mail/004_edited_comment_on_feedback.mustache");
						template.setBody(fileContent);
						tempService.update(EventTemplateVo.populate(template));
					}
				}
			}
		}
		// Logged at error level whether or not any template was changed.
		logger.error("Upgrade VERSION_36 is executed");
	}
}
