/*
 * Seeds notification data for the form comment added, edited and deleted events as the version 105
 * upgrade step. upgrade calls addFormCommentEventData once per event. Each call first looks for an
 * event row with that ID, and only when none exists does it create three rows: the event, a
 * user-type participant tied to it, and an email template whose body is read from the given
 * mustache path. Running the step again skips events that are already stored, so no rows are
 * duplicated; companyId and mv are not used.
 */
package com.lantetia.apps.server.upgrade.task;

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
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormServerUpgrade008 extends UpgradeTask {
    private static final Logger logger = LoggerFactory.getLogger(FormServerUpgrade008.class);
    /**
     * Returned by getUpgradeVersion to tag this task as version 105.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(105);
    
    private final ActiveObjects ao;
    private final I18n i18n;
    
    @Inject
    public FormServerUpgrade008(ActiveObjects ao, I18n i18n) {
        this.ao = ao;
        this.i18n = i18n;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // The stored event name is the i18n translation of the enum's name key as it resolves at
        // upgrade time, while the subject keeps {{formName}} as a literal placeholder.
        addFormCommentEventData(
                EventEnum.FORM_COMMENT_ADDED.getId(), 
                i18n.getText(EventEnum.FORM_COMMENT_ADDED.getName()),
                "Form comment added notification", "Comment added on {{formName}}", 
                "/templates/mail/064_form_comment_added.mustache");
        
        addFormCommentEventData(
                EventEnum.FORM_COMMENT_EDITED.getId(), 
                i18n.getText(EventEnum.FORM_COMMENT_EDITED.getName()),
                "Form comment edited notification", "Comment edited on {{formName}}", 
                "/templates/mail/065_form_comment_edited.mustache");
        
        addFormCommentEventData(
                EventEnum.FORM_COMMENT_DELETED.getId(), 
                i18n.getText(EventEnum.FORM_COMMENT_DELETED.getName()),
                "Form comment deleted notification", "Comment deleted on {{formName}}", 
                "/templates/mail/066_form_comment_deleted.mustache");
        
        logger.error("Upgrade VERSION_105 is executed");
    }
    
    /**
     * Creates the event, participant and template chain for one event ID, but only if no event row
     * with that ID exists yet.
     */
    private void addFormCommentEventData(Long eventId, String eventName, String description, String subject, String path) {
        // Only the event row decides whether work is done, so a missing participant or template
        // next to an existing event is never recreated here.
        EventEntity[] e = ao.find(EventEntity.class, Query.select().where("ID = ?", eventId));
        if(null == e || e.length == 0) {
            // The ID is passed explicitly so the stored event ID equals the enum ID instead of a
            // generated key; column names are uppercased to match the database columns.
            EventEntity event = ao.create(EventEntity.class, new DBParam("id".toUpperCase(), eventId), new DBParam("name".toUpperCase(), eventName));
            
            // This must follow the event insert because it links through event.getId().
            EventParticipantEntity eventParticipant = ao
                .create(EventParticipantEntity.class, new DBParam("description".toUpperCase(), description),
                        new DBParam("event_id".toUpperCase(), event.getId()),
                        new DBParam("participant_type".toUpperCase(), ParticipantTypeEnum.USER.getType()));
            
            // If the file content comes back null, the event and participant stay without a
            // template, and later runs will not add one because the event now exists.
            String fileContent = CommonUtils.getFileContent(path);
            if(fileContent != null) {
                EventTemplateEntity template = ao
                    .create(EventTemplateEntity.class, 
                            new DBParam("notification_type".toUpperCase(), NotificationTypeEnum.EMAIL.getType()),
                            new DBParam("event_participant_id".toUpperCase(), eventParticipant.getId()),
                            new DBParam("subject".toUpperCase(), subject),
                            new DBParam("body".toUpperCase(), fileContent)
                            );
                
                // Audit info is set only on the template; the event and participant rows get none
                // in this method.
                AOUtils.setAuditInfoOnCreate(template, null);
            }
        }
    }
}
