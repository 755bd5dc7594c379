/*
 * Upgrade task for version 85 that rewrites the body of stored notification templates with the
 * contents of mail template files. It loads every EventTemplate and picks a file for each one from
 * the template's event id. For leave events, the choice also depends on the participant type.
 * updateEventTemplate then reads the chosen file and saves the new body through
 * EventTemplateService. Templates whose event, or whose event and participant type together, have
 * no listed file keep their current body.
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

@Component
/**
 * We use this class to replace the bodies of the
 * notification templates with the bundled mail templates
 */
public class CoreServerUpgrade009 extends UpgradeTask {

  /**
   * Version 85 is what getUpgradeVersion reports, and it is echoed in the log line at the end of
   * upgrade.
   */
  private UpgradeVersion uv = UpgradeVersion.valueOf(85);
  private final EventTemplateService templateService;

  private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade009.class);

  @Inject
  public CoreServerUpgrade009(EventTemplateService templateService) {
    this.templateService = templateService;
  }

  @Override
  public UpgradeVersion getUpgradeVersion() {
    return uv;
  }

  @Override
  public void upgrade(Long companyId, UpgradeVersion mv) {

    // The whole list is read up front, and each entry is then saved one by one through the
    // service.
    List<EventTemplate> eventTemplates = templateService.findAll();

    // CollectionUtils.isNotEmpty is false for both null and an empty list, so either case skips
    // straight to the log line.
    if (CollectionUtils.isNotEmpty(eventTemplates)) {

      // Every template runs through the leave check, the export check and the profile check in
      // turn. These are independent ifs, so no check is skipped because an earlier one did not
      // match.
      for (EventTemplate eventTemplateEntity : eventTemplates) {
        updateAllLeaveTemplate(eventTemplateEntity);
        updateAllExportTemplate(eventTemplateEntity);

        // For USER_PROFILE_EDITED the file is applied whatever the participant type, so every
        // participant row of that event gets the same body.
        if (EventEnum.USER_PROFILE_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
          updateEventTemplate(eventTemplateEntity,
            "/templates/mail/037_user_profile_edited.mustache");
        }
      }
    }

    logger.error("Upgrade VERSION_85 is executed");
  }

  /**
   * Dispatches on the event id to the per-event method. The ifs are not chained with else, so
   * every comparison runs, and each per-event method then narrows by participant type. Example: a
   * template for LEAVE_STATUS_UPDATED with participant type CREATOR reaches
   * updateLeaveStatusUpdatedTemplate. There the approver and requested-for checks fail and the
   * creator check matches, so its body becomes the 015 status-updated creator file.
   */
  private void updateAllLeaveTemplate(EventTemplate eventTemplateEntity) {

    // Reading getEventParticipant().getEvent().getId() assumes every template has a participant
    // with an event. A null at either step throws out of upgrade.
    if (EventEnum.LEAVE_APPLICATION_CREATED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateLeaveApplicationCreatedTemplate(eventTemplateEntity);
    }

    if (EventEnum.LEAVE_APPICATION_CREATED_PAST_DATE.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateLeaveApplicationCreatedPastDateTemplate(eventTemplateEntity);
    }

    if (EventEnum.LEAVE_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateLeaveApplicationEditedTemplate(eventTemplateEntity);
    }

    if (EventEnum.LEAVE_STATUS_UPDATED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateLeaveStatusUpdatedTemplate(eventTemplateEntity);
    }

    if (EventEnum.LEAVE_COMMENT_ADDED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateLeaveCommentAddedTemplate(eventTemplateEntity);
    }

    if (EventEnum.LEAVE_COMMENT_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateLeaveCommentEditedTemplate(eventTemplateEntity);
    }

    if (EventEnum.LEAVE_COMMENT_DELETED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateLeaveCommentDeletedTemplate(eventTemplateEntity);
    }

    if (EventEnum.DEBIT_CREDIT_ADJUSTMENTS.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateDebitCreditAdjustmentTemplate(eventTemplateEntity);
    }

    if (EventEnum.LEAVE_APPROVER_EDITED.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateLeaveApproverEditedTemplate(eventTemplateEntity);
    }
  }

  /**
   * Each call tests the template's participant type against one constant, so a template whose type
   * is none of these four keeps its body.
   */
  private void updateLeaveApplicationCreatedTemplate(EventTemplate eventTemplateEntity) {

    updateNotificationForApprover(eventTemplateEntity, "/templates/mail/001_leave_application_created_for_approver.mustache");
    updateNotificationForRequestedFor(eventTemplateEntity, "/templates/mail/002_leave_application_created_requested_for.mustache");
    updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/003_leave_application_created_shared_user.mustache");
    updateNotificationForSelectedSharedUser(eventTemplateEntity,
        "/templates/mail/004_leave_application_created_selected_shared_user.mustache");
  }

  /**
   * Same shape as the created case, using the past-date files.
   */
  private void updateLeaveApplicationCreatedPastDateTemplate(EventTemplate eventTemplateEntity) {

    updateNotificationForApprover(eventTemplateEntity, "/templates/mail/005_leave_application_created_past_date_approver.mustache");
    updateNotificationForRequestedFor(eventTemplateEntity,
        "/templates/mail/006_leave_application_created_past_date_requested_for.mustache");
    updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/007_leave_application_created_past_date_shared_user.mustache");
    updateNotificationForSelectedSharedUser(eventTemplateEntity,
        "/templates/mail/008_leave_application_created_past_date_selected_shared_user.mustache");
  }

  /**
   * Edited leave events cover the same four participant types as creation.
   */
  private void updateLeaveApplicationEditedTemplate(EventTemplate eventTemplateEntity) {

    updateNotificationForApprover(eventTemplateEntity, "/templates/mail/009_leave_edited_approver.mustache");
    updateNotificationForRequestedFor(eventTemplateEntity, "/templates/mail/010_leave_edited_requested_for.mustache");
    updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/011_leave_edited_shared_user.mustache");
    updateNotificationForSelectedSharedUser(eventTemplateEntity, "/templates/mail/012_leave_edited_selected_shared_user.mustache");
  }

  /**
   * Here the creator, not the selected shared user, is the fourth participant type covered.
   */
  private void updateLeaveStatusUpdatedTemplate(EventTemplate eventTemplateEntity) {

    updateNotificationForApprover(eventTemplateEntity, "/templates/mail/013_leave_status_updated_approver.mustache");
    updateNotificationForRequestedFor(eventTemplateEntity, "/templates/mail/014_leave_status_updated_requested_for.mustache");
    updateNotificationForCreator(eventTemplateEntity, "/templates/mail/015_leave_status_updated_creator.mustache");
    updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/016_leave_status_updated_shared_user.mustache");
  }

  /**
   * Comment events add creators of other comments, for five participant types in all.
   */
  private void updateLeaveCommentAddedTemplate(EventTemplate eventTemplateEntity) {

    updateNotificationForApprover(eventTemplateEntity, "/templates/mail/017_leave_comment_added_approver.mustache");
    updateNotificationForRequestedFor(eventTemplateEntity, "/templates/mail/018_leave_comment_added_requested_for.mustache");
    updateNotificationForCreator(eventTemplateEntity, "/templates/mail/019_leave_comment_added_creator.mustache");
    updateNotificationForCreatorsOfOtherComments(eventTemplateEntity,
        "/templates/mail/020_leave_comment_added_creators_of_other_comments.mustache");
    updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/021_leave_comment_added_shared_user.mustache");
  }

  /**
   * Mirrors the comment-added case, using the edited-comment files.
   */
  private void updateLeaveCommentEditedTemplate(EventTemplate eventTemplateEntity) {

    updateNotificationForApprover(eventTemplateEntity, "/templates/mail/022_leave_comment_edited_approver.mustache");
    updateNotificationForRequestedFor(eventTemplateEntity, "/templates/mail/023_leave_comment_edited_requested_for.mustache");
    updateNotificationForCreator(eventTemplateEntity, "/templates/mail/024_leave_comment_edited_creator.mustache");
    updateNotificationForCreatorsOfOtherComments(eventTemplateEntity,
        "/templates/mail/025_leave_comment_edited_creator_of_other_comments.mustache");
    updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/026_leave_comment_edited_shared_user.mustache");
  }

  /**
   * The deleted-comment event has no shared-user file, so shared-user templates of this event keep
   * their body.
   */
  private void updateLeaveCommentDeletedTemplate(EventTemplate eventTemplateEntity) {

    updateNotificationForApprover(eventTemplateEntity, "/templates/mail/027_leave_comment_deleted_approver.mustache");
    updateNotificationForRequestedFor(eventTemplateEntity, "/templates/mail/028_leave_comment_deleted_requested_for.mustache");
    updateNotificationForCreator(eventTemplateEntity, "/templates/mail/029_leave_comment_deleted_creator.mustache");
    updateNotificationForCreatorsOfOtherComments(eventTemplateEntity,
        "/templates/mail/030_leave_comment_deleted_creators_of_other_comments.mustache");
  }

  /**
   * Only requested-for and shared-user participants are covered for adjustments, so an approver
   * template of this event is left as is.
   */
  private void updateDebitCreditAdjustmentTemplate(EventTemplate eventTemplateEntity) {

    updateNotificationForRequestedFor(eventTemplateEntity,
        "/templates/mail/031_debit_credit_adjustment_requested_for.mustache");
    updateNotificationForSharedUser(eventTemplateEntity, "/templates/mail/032_debit_credit_adjustment_shared_user.mustache");
  }

  /**
   * Covers the approver and requested-for participant types only.
   */
  private void updateLeaveApproverEditedTemplate(EventTemplate eventTemplateEntity) {

    updateNotificationForApprover(eventTemplateEntity, "/templates/mail/035_leave_approver_edited_approver.mustache");
    updateNotificationForRequestedFor(eventTemplateEntity, "/templates/mail/036_leave_approver_edited_requested_for.mustache");
  }

  /**
   * Export events, like the profile event, take one file for every participant type, since no
   * participant check is made here.
   */
  private void updateAllExportTemplate(EventTemplate eventTemplateEntity) {

    if (EventEnum.LEAVE_EXPORT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplate(eventTemplateEntity, "/templates/mail/033_leave_export.mustache");
    }

    if (EventEnum.USAGE_REPORT_EXPORT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplate(eventTemplateEntity, "/templates/mail/034_usage_report_export.mustache");
    }

    if (EventEnum.USER_EXPORT.getId().equals(eventTemplateEntity.getEventParticipant().getEvent().getId())) {
      updateEventTemplate(eventTemplateEntity, "/templates/mail/038_user_export.mustache");
    }
  }

  /**
   * Each participant helper calls equals on the constant's type value with the stored type as the
   * argument, so a null stored type fails the check instead of throwing.
   */
  private void updateNotificationForApprover(EventTemplate eventTemplateEntity, String fileName) {

    if (ParticipantTypeEnum.APPROVER.getType().equals(eventTemplateEntity.getEventParticipant().getParticipantType())) {
      updateEventTemplate(eventTemplateEntity, fileName);
    }
  }

  private void updateNotificationForRequestedFor(EventTemplate eventTemplateEntity, String fileName) {

    if (ParticipantTypeEnum.REQUESTED_FOR.getType().equals(eventTemplateEntity.getEventParticipant().getParticipantType())) {
      updateEventTemplate(eventTemplateEntity, fileName);
    }
  }

  /**
   * Creators are covered for status updates and the three comment events.
   */
  private void updateNotificationForCreator(EventTemplate eventTemplateEntity, String fileName) {

    if (ParticipantTypeEnum.CREATOR.getType().equals(eventTemplateEntity.getEventParticipant().getParticipantType())) {
      updateEventTemplate(eventTemplateEntity, fileName);
    }
  }

  private void updateNotificationForSharedUser(EventTemplate eventTemplateEntity, String fileName) {

    if (ParticipantTypeEnum.SHARED_USER.getType().equals(eventTemplateEntity.getEventParticipant().getParticipantType())) {
      updateEventTemplate(eventTemplateEntity, fileName);
    }
  }

  /**
   * Selected shared users are covered only for the created, past-date and edited leave events.
   */
  private void updateNotificationForSelectedSharedUser(EventTemplate eventTemplateEntity, String fileName) {

    if (ParticipantTypeEnum.SELECTED_SHARED_USER.getType().equals(eventTemplateEntity.getEventParticipant().getParticipantType())) {
      updateEventTemplate(eventTemplateEntity, fileName);
    }
  }

  /**
   * Used only by the added, edited and deleted comment events.
   */
  private void updateNotificationForCreatorsOfOtherComments(EventTemplate eventTemplateEntity, String fileName) {

    if (ParticipantTypeEnum.CREATORS_OF_OTHER_COMMENTS.getType().equals(eventTemplateEntity.getEventParticipant().getParticipantType())) {
      updateEventTemplate(eventTemplateEntity, fileName);
    }
  }

  /**
   * Shared writer for every path. When CommonUtils.getFileContent returns null it does nothing, so
   * the stored body stays and no save is made.
   */
  private void updateEventTemplate(EventTemplate eventTemplateEntity, String fileName) {

    String fileContent = CommonUtils.getFileContent(fileName);

    if (fileContent != null) {
      // setBody runs before populate so that the value object built from the entity carries the
      // new body into templateService.update.
      eventTemplateEntity.setBody(fileContent);
      templateService.update(EventTemplateVo.populate(eventTemplateEntity));
    }
  }
}
