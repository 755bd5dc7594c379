/*
 * Rewrites the stored mail body of existing notification templates from bundled mustache files, as
 * the upgrade task for UpgradeVersion 87. upgrade loads every EventTemplate through
 * EventTemplateService and passes each one to six grouped matchers. Each matcher compares the
 * template's event id, and for some events its participant type, with EventEnum and
 * ParticipantTypeEnum values. Every match goes to updateEventTemplateAndSubject, which reads the
 * named file and saves the entity back through the same service. A template whose event matches
 * none of the listed constants is left unchanged.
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

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component public class CoreServerUpgrade010 extends UpgradeTask {

    /**
     * Version number returned by getUpgradeVersion; the completion log line repeats the same
     * number.
     */
    private UpgradeVersion upVersion = UpgradeVersion.valueOf(87);
    private final EventTemplateService              tempService;
    private       Logger                            logger         = LoggerFactory.getLogger(CoreServerUpgrade010.class);

    @Inject
    public CoreServerUpgrade010(EventTemplateService tempService) {
        this.tempService = tempService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return upVersion;
    }

    /**
     * @see UpgradeTask#upgrade(Long, UpgradeVersion)
     */

    @Override public void upgrade(Long companyId, UpgradeVersion mv) {
        // findAll takes no company argument, so every template it returns is processed, whatever
        // companyId is passed in.
        List<EventTemplate> eventTemplates =  tempService.findAll();
        // CollectionUtils.isNotEmpty treats both null and an empty list as empty, so either skips
        // the loop, and the completion message is still logged.
        if(CollectionUtils.isNotEmpty(eventTemplates)){
            // All six matchers run on every template; each tests the event id on its own and does
            // nothing when none of its constants match.
            for(EventTemplate eventTemplateEntity : eventTemplates){
                updateLeaveTemplate(eventTemplateEntity);
                updateExportTemplate(eventTemplateEntity);
                updateAllObjectiveTemplate(eventTemplateEntity);
                updateAllFormTemplate(eventTemplateEntity);
                updateAllDirectoryTemplate(eventTemplateEntity);
                updateFeedbackTemplate(eventTemplateEntity);
            }
        }
        // Runs after the loop, whether or not any template was changed.
        logger.error("Upgrade VERSION_87 is executed");

    }

    /**
     * Feedback events use one file per event for every participant type; for example, a
     * FEEDBACK_SHARED template gets 053_feedback_shared.mustache whoever the participant is.
     */
    private void updateFeedbackTemplate(EventTemplate eventTemplateEntity) {
        if(EventEnum.FEEDBACK_SHARED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/053_feedback_shared.mustache");
        if(EventEnum.FEEDBACK_UPDATED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/054_feedback_updated.mustache");
        if(EventEnum.FEEDBACK_DELETED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/055_feedback_deleted.mustache");
        if(EventEnum.FEEDBACK_COMMENT_ADDED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/056_feedback_comment_added.mustache");
        if(EventEnum.FEEDBACK_COMMENT_UPDATE.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/057_feedback_comment_updated.mustache");
        if(EventEnum.FEEDBACK_COMMENT_DELETED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/058_feedback_comment_deleted.mustache");
        if(EventEnum.FEEDBACK_REQUEST_ADDED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/059_feedback_requested.mustache");
    }

    /**
     * Only USER_PROFILE_EDITED is handled here, and every participant of that event gets the 051
     * file.
     */
    private void updateAllDirectoryTemplate(EventTemplate eventTemplateEntity) {
        if(EventEnum.USER_PROFILE_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/051_user_profile_edited.mustache");

    }

    /**
     * Form notification and form reminder templates get the 040 and 042 files for every
     * participant type.
     */
    private void updateAllFormTemplate(EventTemplate eventTemplateEntity) {
        if(EventEnum.FORM_NOTIFICATION.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/040_form_notification.mustache");
        if(EventEnum.FORM_REMINDER.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/042_form_reminder.mustache");
    }

    /**
     * For the objective edit, KR edit and move events, the file depends on the participant. For
     * example, OBJECTIVE_EDITED with type USER gets 043 and with SHARED_USER gets 044, while any
     * other participant type keeps its body because neither helper matches. The tagging and
     * comment events below use one file for all participants.
     */
    private void updateAllObjectiveTemplate(EventTemplate eventTemplateEntity) {
        if(EventEnum.OBJECTIVE_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
            updateNotificationForUser(eventTemplateEntity, "/templates/mail/043_objective_edited_user.mustache");
            updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/044_objective_edited_shared_user.mustache");
        }
        if(EventEnum.KR_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
            updateNotificationForUser(eventTemplateEntity, "/templates/mail/045_kr_edited_user.mustache");
            updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/046_kr_edited_shared_user.mustache");
        }
        if(EventEnum.MOVE_KEY_RESULT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
            updateNotificationForUser(eventTemplateEntity, "/templates/mail/048_move_key_result_user.mustache");
            updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/049_move_key_result_shared_user.mustache");
        }
        if(EventEnum.OBJECTIVE_TAGGING.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/060_objective_tagging.mustache");
        if(EventEnum.OBJECTIVE_COMMENT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/061_objective_comment.mustache");
        if(EventEnum.KR_COMMENT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/062_kr_comment.mustache");
        if(EventEnum.KR_TAGGING.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/063_kr_tagging.mustache");

    }

    /**
     * Applies the file only when the participant type equals the type of ParticipantTypeEnum.USER;
     * the caller has already checked the event.
     */
    private void updateNotificationForUser(EventTemplate eventTemplateEntity, String address) {
        if(ParticipantTypeEnum.USER.getType().equals(eventTemplateEntity.getEventParticipant().getParticipantType())) {
            updateEventTemplateAndSubject(eventTemplateEntity, address);
        }
    }

    /**
     * Same as the USER helper, but it matches only the SHARED_USER participant type.
     */
    private void updateNotificationForSharedUser(EventTemplate eventTemplateEntity, String address) {
        if(ParticipantTypeEnum.SHARED_USER.getType().equals(eventTemplateEntity.getEventParticipant().getParticipantType())) {
            updateEventTemplateAndSubject(eventTemplateEntity, address);
        }
    }

    /**
     * Both conditions must hold, so a LEAVE_APPROVER_EDITED template for any participant type
     * other than REQUESTED_FOR is not touched.
     */
    private void updateLeaveTemplate(EventTemplate eventTemplateEntity) {
        if (EventEnum.LEAVE_APPROVER_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()) &&
                ParticipantTypeEnum.REQUESTED_FOR.getType().equals(eventTemplateEntity.getEventParticipant().getParticipantType())){
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/050_leave_approver_edited_requested_for.mustache");
        }
    }

    /**
     * Export events, each mapped to its own file for every participant type.
     */
    private void updateExportTemplate(EventTemplate eventTemplateEntity) {
        if(EventEnum.FEEDBACK_EXPORT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/039_feedback_export.mustache");
        if(EventEnum.EXPORT_DISTRIBUTION.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/041_distribution_export.mustache");
        if(EventEnum.OBJECTIVE_EXPORT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/047_objective_export.mustache");
        if(EventEnum.USER_EXPORT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId()))
            updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/052_user_export.mustache");
    }

    /**
     * Only the body is replaced; the subject and every other field keep their stored values.
     */
    private void updateEventTemplateAndSubject(EventTemplate eventTemplateEntity, String fileName){
        String fileContent = CommonUtils.getFileContent(fileName);
        // If getFileContent returns null, the entity is neither modified nor saved, so that
        // template keeps its current body.
        if (fileContent != null) {
            eventTemplateEntity.setBody(fileContent);
            // The entity is converted with EventTemplateVo.populate because update takes the value
            // object rather than the entity.
            tempService.update(EventTemplateVo.populate(eventTemplateEntity));
        }
    }

}
