/*
 * Seeds two notification events for cloning OKRs, one for success and one for failure, each with
 * one user participant and one email template. Each block first looks for an event row with the
 * enum id and creates the chain only when none exists, so running the task again adds nothing. The
 * rows must be created in order, because the participant stores the new event's id and the
 * template stores the participant's id. Template bodies come from classpath mustache files, and
 * the subjects carry an {{intoCycleName}} placeholder; companyId is not used.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.notification.NotificationTypeEnum;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.notification.EventEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventTemplateEntity;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgradeTemplate008 extends UpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate008.class);

    private UpgradeVersion uv = UpgradeVersion.valueOf(97);
    private final ActiveObjects ao;

    /**
     * Used only to translate the event names stored on the new event rows.
     */
    private final I18n i18n;

    @Inject
    public OkrUpgradeTemplate008(ActiveObjects activeObjects, I18n i18n) {
        this.ao = activeObjects;
        this.i18n = i18n;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        
        // Create OKR Cycle Cloned Success events if not exists
        EventEntity[] existing = ao.find(EventEntity.class,
                Query.select().where("ID = ?", EventEnum.CLONE_OKRS_SUCCESS.getId()));
        // A null or empty result means the success event is missing, so the whole chain is
        // created.
        if(existing == null || existing.length==0) {
            // The id comes from the enum, so the existence check above matches this row on a later
            // run.
            EventEntity event = ao.create(EventEntity.class,
                    new DBParam("id".toUpperCase(), EventEnum.CLONE_OKRS_SUCCESS.getId()),
                    new DBParam("name".toUpperCase(), i18n.getText(EventEnum.CLONE_OKRS_SUCCESS.getName())));
            // Links the new event to user recipients through EVENT_ID, which takes the id of the
            // event just created.
            EventParticipantEntity eventParticipant = ao.create(EventParticipantEntity.class,
                    new DBParam("description".toUpperCase(), "Send clone OKRs success notification"),
                    new DBParam("event_id".toUpperCase(), event.getId()),
                    new DBParam("participant_type".toUpperCase(), ParticipantTypeEnum.USER.getType()));

            String body = CommonUtils.getFileContent("/templates/mail/002_clone_okrs_success.mustache");
            // The email template is tied to the participant through EVENT_PARTICIPANT_ID; its body
            // is the file content read above.
            EventTemplateEntity template = ao.create(EventTemplateEntity.class,
                    new DBParam("notification_type".toUpperCase(), NotificationTypeEnum.EMAIL.getType()),
                    new DBParam("event_participant_id".toUpperCase(), eventParticipant.getId()),
                    new DBParam("subject".toUpperCase(), "OKRs cloned into {{intoCycleName}} successfully"),
                    new DBParam("body".toUpperCase(), body));
            // Audit fields are filled in with a null second argument.
            AOUtils.setAuditInfoOnCreate(template, null);
        }

        // Create OKR Cycle Clone Failed events if not exists
        existing = ao.find(EventEntity.class,
                Query.select().where("ID = ?", EventEnum.CLONE_OKRS_FAIL.getId()));
        // This check is made on its own, so a database that holds only the success event still
        // gets the failure event.
        if(existing == null || existing.length==0) {
            EventEntity event = ao.create(EventEntity.class,
                    new DBParam("id".toUpperCase(), EventEnum.CLONE_OKRS_FAIL.getId()),
                    new DBParam("name".toUpperCase(), i18n.getText(EventEnum.CLONE_OKRS_FAIL.getName())));
            EventParticipantEntity eventParticipant = ao.create(EventParticipantEntity.class,
                    new DBParam("description".toUpperCase(), "Clone OKRs fail"),
                    new DBParam("event_id".toUpperCase(), event.getId()),
                    new DBParam("participant_type".toUpperCase(), ParticipantTypeEnum.USER.getType()));

            // The body for the failure mail is read from its own mustache file.
            String body = CommonUtils.getFileContent("/templates/mail/003_clone_okrs_fail.mustache");
            EventTemplateEntity template = ao.create(EventTemplateEntity.class,
                    new DBParam("notification_type".toUpperCase(), NotificationTypeEnum.EMAIL.getType()),
                    new DBParam("event_participant_id".toUpperCase(), eventParticipant.getId()),
                    new DBParam("subject".toUpperCase(), "Cloning OKRs into {{intoCycleName}} failed"),
                    new DBParam("body".toUpperCase(), body));
            AOUtils.setAuditInfoOnCreate(template, null);
        }

        logger.error("Upgrade VERSION_97 is executed");
    }
}
