/*
 * Rewrites the stored email body of event templates for a fixed set of notification events, as
 * upgrade version 87. upgrade loads every EventTemplate through the service and passes each one
 * through six matching helpers in turn. Each helper compares the template's participant event id,
 * and in some branches its participant type, with EventEnum and ParticipantTypeEnum values. On a
 * match it hands a mustache file path to updateEventTemplateAndSubject, which reads the file and,
 * when content comes back, sets the body and saves the template through the same service. Only the
 * body is changed, and a template that matches no branch is left as it was.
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

/**
 * This class is responsible to update all email notifications.
 */
@Component
public class CoreServerUpgrade010 extends UpgradeTask {

  /** The upgrade version. */
  private UpgradeVersion upVersion = UpgradeVersion.valueOf(87);

  /** The event tmp service. */
  private final EventTemplateService tempService;

  private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade010.class);

  /**
   * Parameterized constructor.
   *
   * @param eventTmpService the {@link EventTemplateService}
   */
  @Inject
  public CoreServerUpgrade010(final EventTemplateService eventTmpService) {
    this.tempService = eventTmpService;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lantetia.apps.upgrade.task.UpgradeTask#getUpgradeVersion()
   */
  @Override
  public UpgradeVersion getUpgradeVersion() {
    // The value 87 is the same number written in the completion log message of upgrade.
    return upVersion;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lantetia.apps.upgrade.task.UpgradeTask#upgrade(java.lang.
   * Long, com.lantetia.apps.upgrade.UpgradeVersion)
   */
  @Override
  public void upgrade(Long companyId, UpgradeVersion mv) {

    // companyId and mv play no part here: every template is loaded, not only those of one company.
    List<EventTemplate> eventTemplates = tempService.findAll();

    // CollectionUtils.isNotEmpty is false for both null and an empty list, so the loop is skipped
    // and only the log line runs.
    if (CollectionUtils.isNotEmpty(eventTemplates)) {
      // The helpers do not stop at the first match; each one re-reads the event id, and the
      // template is saved once for every branch that matches it.
      for (final EventTemplate eventTemplateEntity : eventTemplates) {

        /**
         * For approver changes in leave request.
         */
        updateLeaveTemplate(eventTemplateEntity);

        /**
         * For All exports.
         */
        updateExportTemplate(eventTemplateEntity);

        /**
         * For All objective
         */
        updateAllObjectiveTemplate(eventTemplateEntity);

        /**
         * For all form templates
         */
        updateAllFormTemplate(eventTemplateEntity);

        /**
         * For all directory templates.
         */
        updateAllDirectoryTemplate(eventTemplateEntity);      
        
        /**
         * For all feed back
         */
        updateFeedbackTemplate(eventTemplateEntity);

      }
    }

    // Logged at error level, so the message appears even when the logger threshold is set to
    // error.
    logger.error("Upgrade VERSION_87 is executed");
  }
  
  /**
   * Seven independent if checks, not else-if, so every comparison runs for every template. For
   * example, a template whose event id equals FEEDBACK_UPDATED's id gets its body from
   * 054_feedback_updated.mustache, whatever its participant type.
   */
  private void updateFeedbackTemplate(EventTemplate eventTemplateEntity) {
    // The check reads the participant and its event without a null test, so a template lacking
    // either throws a NullPointerException, which ends the loop for all templates after it.
    if (EventEnum.FEEDBACK_SHARED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/053_feedback_shared.mustache");
    }
    if (EventEnum.FEEDBACK_UPDATED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/054_feedback_updated.mustache");
    }
    if (EventEnum.FEEDBACK_DELETED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/055_feedback_deleted.mustache");
    }
    if (EventEnum.FEEDBACK_COMMENT_ADDED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/056_feedback_comment_added.mustache");
    }
    if (EventEnum.FEEDBACK_COMMENT_UPDATE.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/057_feedback_comment_updated.mustache");
    }
    if (EventEnum.FEEDBACK_COMMENT_DELETED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/058_feedback_comment_deleted.mustache");
    }
    if (EventEnum.FEEDBACK_REQUEST_ADDED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/059_feedback_requested.mustache");
    }
  }

  /**
   * Method will update for all directory templates.
   * 
   * @param eventTemplateEntity
   */
  private void updateAllDirectoryTemplate(EventTemplate eventTemplateEntity) {
    // Only the USER_PROFILE_EDITED event is handled here, for every participant type.
    if (EventEnum.USER_PROFILE_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/051_user_profile_edited.mustache");
    }
  }

  /**
   * Method will update all form templates.
   * 
   * @param eventTemplateEntity
   */
  private void updateAllFormTemplate(EventTemplate eventTemplateEntity) {
    // The two form events map to the 040 and 042 files and ignore participant type.
    if (EventEnum.FORM_NOTIFICATION.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/040_form_notification.mustache");
    }
    if (EventEnum.FORM_REMINDER.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/042_form_reminder.mustache");
    }
  }

  /**
   * This method will update all objective templates.
   * 
   * @param eventTemplateEntity
   */
  private void updateAllObjectiveTemplate(EventTemplate eventTemplateEntity) {
    // The first three events are split by participant type. Both helpers are called, but each
    // writes only on its own type: a USER template of OBJECTIVE_EDITED gets 043, a SHARED_USER one
    // gets 044, and any other type is untouched. The last four events ignore participant type.
    if (EventEnum.OBJECTIVE_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateNotificationForUser(eventTemplateEntity, "/templates/mail/043_objective_edited_user.mustache");
      updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/044_objective_edited_shared_user.mustache");
    }
    if (EventEnum.KR_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateNotificationForUser(eventTemplateEntity, "/templates/mail/045_kr_edited_user.mustache");
      updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/046_kr_edited_shared_user.mustache");
    }
    if (EventEnum.MOVE_KEY_RESULT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateNotificationForUser(eventTemplateEntity, "/templates/mail/048_move_key_result_user.mustache");
      updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/049_move_key_result_shared_user.mustache");
    }
    if (EventEnum.OBJECTIVE_TAGGING.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/060_objective_tagging.mustache");
    }
    if (EventEnum.OBJECTIVE_COMMENT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/061_objective_comment.mustache");
    }
    if (EventEnum.KR_COMMENT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/062_kr_comment.mustache");
    }
    if (EventEnum.KR_TAGGING.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/063_kr_tagging.mustache");
    }
  }

  /**
   * Method will update for event participant is {@link ParticipantTypeEnum#USER}.
   */
  private void updateNotificationForUser(final EventTemplate eventTemplateEntity, final String address) {

    // equals is called on the enum's type, so a null participant type on the template simply fails
    // the check.
    if (ParticipantTypeEnum.USER.getType().equals(eventTemplateEntity.getEventParticipant().getParticipantType())) {
      updateEventTemplateAndSubject(eventTemplateEntity, address);
    }
  }

  /**
   * Method will update for event for participant is
   * {@link ParticipantTypeEnum#SHARED_USER}
   */
  private void updateNotificationForSharedUser(final EventTemplate eventTemplateEntity, final String address) {
    // Mirrors updateNotificationForUser for the shared-user participant type, so the two calls in
    // updateAllObjectiveTemplate never both write the same template.
    if (ParticipantTypeEnum.SHARED_USER.getType()
        .equals(eventTemplateEntity.getEventParticipant().getParticipantType())) {
      updateEventTemplateAndSubject(eventTemplateEntity, address);
    }
  }

  /**
   * Method will update leave template.
   */
  private void updateLeaveTemplate(EventTemplate eventTemplateEntity) {
    // Both conditions must hold: other participant types of the LEAVE_APPROVER_EDITED event keep
    // their current body.
    if (EventEnum.LEAVE_APPROVER_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())
        && ParticipantTypeEnum.REQUESTED_FOR.getType()
            .equals(eventTemplateEntity.getEventParticipant().getParticipantType())) {

      updateEventTemplateAndSubject(eventTemplateEntity,
          "/templates/mail/050_leave_approver_edited_requested_for.mustache");
    }

  }

  /**
   * Method will update export.
   * 
   * @param eventTemplateEntity
   */
  private void updateExportTemplate(EventTemplate eventTemplateEntity) {
    // The four export events each map to one file and ignore participant type.
    if (EventEnum.FEEDBACK_EXPORT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/039_feedback_export.mustache");
    }

    if (EventEnum.EXPORT_DISTRIBUTION.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/041_distribution_export.mustache");
    }

    if (EventEnum.OBJECTIVE_EXPORT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/047_objective_export.mustache");
    }

    if (EventEnum.USER_EXPORT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplateAndSubject(eventTemplateEntity, "/templates/mail/052_user_export.mustache");
    }
  }

  /**
   * Method will update the event template body from the given template file.
   * 
   * @param eventTemplateEntity the {@link EventTemplate}.
   * @param fileName            the template file path
   */
  private void updateEventTemplateAndSubject(final EventTemplate eventTemplateEntity, final String fileName) {
    // A null result means the file content was not obtained; the template then stays unchanged and
    // nothing is logged.
    final String fileContent=CommonUtils.getFileContent(fileName);
    if (fileContent != null) {
      // The body is set on the entity first because EventTemplateVo.populate builds the value
      // passed to update from that entity.
      eventTemplateEntity.setBody(fileContent);
      tempService.update(EventTemplateVo.populate(eventTemplateEntity));
    }

  }

}
