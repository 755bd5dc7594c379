package com.lantetia.apps.server.service.migration;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveCommentEventEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.entity.attachment.AttachmentEntity;
import com.lantetia.apps.server.persistence.entity.esserver.AttachmentMapping;
import com.lantetia.apps.server.persistence.entity.esserver.CommentSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveCommentMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveGradeMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveKRProgressConfigMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveLabelMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveLinkMapping;
import com.lantetia.apps.server.persistence.entity.esserver.WatcherMapping;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultProgConfigEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.watcher.WatcherEntity;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.io.File;
import java.util.Map;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Copies OKR data from the old mapping tables into the new entities, one old row per method call.
 * The numbers passed to PKMappingService identify which old-to-new id table to use: 23 for
 * objectives, 24 for key results, 25 for objective comments, 26 for grades, 27 for issue and JQL
 * key results, 4 for labels and 2 for users. A child row can only be migrated after its parent's
 * id mapping has been stored.
 */
@Component
public class OKRMigrationService {

    private final PKMappingService pKMappingService;
    private final MigrationLogService migrationLogService;
    protected final CommonMigrationService commonMigrationService;

    /**
     * Needs the key result to have been migrated already. Without a mapped key result id or an
     * aggregate function, the row is logged and skipped instead of failing.
     */
    private void migrateKrProgressConfig(ActiveObjects ao, ObjectiveKRProgressConfigMapping oldEntity) {

        Long oldKrId = oldEntity.getObjectiveKeyResult() != null ? Long.valueOf(oldEntity.getObjectiveKeyResult().getID()) : null;
        Long newKrId = pKMappingService.getNewId(24, oldKrId, ao);

        try {
            if (null != newKrId && null != oldEntity.getAggrFunction()) {
                // The modified fields are filled from the created fields, so a migrated config
                // looks as if it was never edited.
                ao.create(KeyResultProgConfigEntity.class,
                        new DBParam("aggr_function".toUpperCase(), oldEntity.getAggrFunction()),
                        new DBParam("field".toUpperCase(), oldEntity.getField()),
                        new DBParam("jql".toUpperCase(), oldEntity.getJql()),
                        new DBParam("key_result_id".toUpperCase(), newKrId),
                        new DBParam("created".toUpperCase(), oldEntity.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldEntity.getCreator()),
                        new DBParam("modified".toUpperCase(), oldEntity.getCreated()),
                        new DBParam("modified_by".toUpperCase(), oldEntity.getCreator()));
            } else {
                migrationLogService.log(String.format("### We are skipping KR progress config migration for the old id: %s due to the data is: \nold_keyresult_id: %s \nnew_keyresult_id: %s \nold_aggr_function: %s",
                        oldEntity.getID(), oldKrId, newKrId, oldEntity.getAggrFunction()));
            }
        } catch (Exception e) {
            migrationLogService.log(String.format("### KR progress config migration failed, the data is: \noldId: %s \nkeyResultId: %s \naggrFunction: %s",
                    oldEntity.getID(), newKrId, oldEntity.getAggrFunction()));
            // Rethrown after logging so the caller sees the failure. Only skipped rows end
            // quietly.
            throw e;
        }
    }

    /**
     * A label link is created only when both the objective and the label resolve to new ids.
     * Otherwise it is logged and skipped.
     */
    private void migrateObjectiveLabel(ActiveObjects ao, ObjectiveLabelMapping oldEntity) {

        Long oldObjectiveId = oldEntity.getObjective() != null ? Long.valueOf(oldEntity.getObjective().getID()) : null;
        Long newObjectiveId = pKMappingService.getNewId(23, oldObjectiveId, ao);
        Long oldLabelId = oldEntity.getLabel() != null ? Long.valueOf(oldEntity.getLabel().getID()) : null;
        Long newLabelId = pKMappingService.getNewId(4, oldLabelId, ao);

        if (newObjectiveId == null || newLabelId == null) {
            migrationLogService.log(String.format("### We are skipping objective label migration for the old id: %s due to the data is: \nold_objective_id: %s \nold_label_id: %s\nnew_objective_id: %s \nnew_label_id: %s",
                    oldEntity.getID(), oldObjectiveId, oldLabelId, newObjectiveId, newLabelId));
            return;
        }

        try {
            ao.create(ObjectiveLabelEntity.class,
                    new DBParam("label_id".toUpperCase(), newLabelId),
                    new DBParam("objective_id".toUpperCase(), newObjectiveId));
        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective labels migration failed, the data is: \noldId: %s \nobjectiveId: %s \nlabelId: %s",
                    oldEntity.getID(), newObjectiveId, newLabelId));
            throw e;
        }
    }

    /**
     * The watched entity can be an objective or a key result, and the watcher type chooses which
     * mapping table is used. Any other type leaves newEntityId null, so the row is skipped.
     */
    private void migrateOkrWatcher(ActiveObjects ao, WatcherMapping oldEntity) {

        Long oldEntityId = oldEntity.getEntityId() != null ? Long.valueOf(oldEntity.getEntityId().longValue()) : null;
        Long newEntityId = null; //Either objective or key result
        if (Constants.WATCHER_TYPE_OBJECTIVE.equals(oldEntity.getType())) {
            newEntityId = pKMappingService.getNewId(23, oldEntityId, ao);
        } else if (Constants.WATCHER_TYPE_KR.equals(oldEntity.getType())) {
            newEntityId = pKMappingService.getNewId(24, oldEntityId, ao);
        }

        Long oldUserId = oldEntity.getUser() != null ? Long.valueOf(oldEntity.getUser().getID()) : null;
        // The user id is not checked. A watcher whose user has no mapping is still created, with a
        // null user_id.
        Long newUserId = pKMappingService.getNewId(2, oldUserId, ao);

        try {
            if (null != newEntityId && oldEntity.getType() != null) {
                ao.create(WatcherEntity.class,
                        new DBParam("entity_id".toUpperCase(), newEntityId),
                        new DBParam("user_id".toUpperCase(), newUserId),
                        new DBParam("type".toUpperCase(), oldEntity.getType()),
                        new DBParam("created".toUpperCase(), oldEntity.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldEntity.getCreator()),
                        new DBParam("modified".toUpperCase(), oldEntity.getCreated()),
                        new DBParam("modified_by".toUpperCase(), oldEntity.getCreator()));
            } else {
                migrationLogService.log(String.format("### We are skipping watcher migration for the old id: %s due to the data is: \nold_entity_id: %s \nold_type: %s \nnew_entity_id: %s",
                        oldEntity.getID(), oldEntityId, oldEntity.getType(), newEntityId));
            }

        } catch (Exception e) {
            migrationLogService.log(String.format("### Okr watcher migration failed, the data is: \noldId: %s \nuserId: %s \ntype: %s \nentityId: %s",
                    oldEntity.getID(), newUserId, oldEntity.getType(), newEntityId));
            throw e;
        }
    }

    /**
     * Stores a mapping of type 26 for every grade it creates. Only the objective mapping is
     * required. The key result id may stay null when the type is null or not one of the four known
     * kinds.
     */
    private void migrateOkrGrade(ActiveObjects ao, ObjectiveGradeMapping oldGrade) {
        Long krType = oldGrade.getOkrType() != null ? getKeyResultType(oldGrade.getOkrType().intValue()) : null;
        Long objectiveOldId = oldGrade.getObjective() != null ? Long.valueOf(oldGrade.getObjective().getID()) : null;
        Long objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);
        //Either a key result id or an issue/JQL key result id, depending on the type
        Long krNewId = null;
        Long krOldId = oldGrade.getOkrId() != null ? oldGrade.getOkrId() : null;

        if (null != krType) {
            // To-do and metric key results are looked up in table 24. Issue and JQL key results
            // are kept in a separate table, 27.
            if (krType.equals(KeyResultsEnum.TO_DO.getSelection()) || krType.equals(KeyResultsEnum.METRIC.getSelection())) {
                krNewId = pKMappingService.getNewId(24, krOldId, ao);
            } else if (krType.equals(KeyResultsEnum.JIRA_ISSUES.getSelection()) || krType.equals(KeyResultsEnum.JQL.getSelection())) {
                krNewId = pKMappingService.getNewId(27, krOldId, ao);
            }
        }

        // The creator is resolved by name from the directory, and a null result gives a null
        // creator_id. The grade message is always left empty.
        User creatorUser = commonMigrationService.getUserFromDB(oldGrade.getCreator(), ao);

        try {
            if (null != objectiveNewId) {
                ObjectiveGradeEntity entity = ao.create(ObjectiveGradeEntity.class,
                        new DBParam("okr_type".toUpperCase(), krType),
                        new DBParam("grade".toUpperCase(), oldGrade.getGrade()),
                        new DBParam("message".toUpperCase(), ""),
                        new DBParam("objective_id".toUpperCase(), objectiveNewId),
                        new DBParam("okr_id".toUpperCase(), krNewId),
                        new DBParam("creator_id".toUpperCase(),
                                (creatorUser != null && creatorUser.getId() != null) ? creatorUser.getId() : null),
                        new DBParam("created".toUpperCase(), oldGrade.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldGrade.getCreator()),
                        new DBParam("modified".toUpperCase(), oldGrade.getModified()),
                        new DBParam("modified_by".toUpperCase(), oldGrade.getModifiedBy()));

                pKMappingService.create(26, oldGrade.getID(), entity.getId(), ao);
            } else {
                migrationLogService.log(String.format("### We are skipping grade migration for the old id: %s due to the data is: \nold_objective_id: %s \nnew_objective_id: %s",
                        oldGrade.getID(), objectiveOldId, objectiveNewId));
            }
        } catch (Exception e) {
            migrationLogService.log(String.format("### Okr grade migration failed, the data is: \noldId: %s \nobjectiveId: %s \nkrId: %s \ncreatorId: %s",
                    oldGrade.getID(), objectiveNewId, krNewId, (creatorUser != null && creatorUser.getId() != null) ? creatorUser.getId() : null));
            throw e;
        }
    }

    /**
     * The old link table mixes several kinds of rows, and the link type decides which migration
     * runs. Types 6 and 1 become issue or JQL key results, and 7 and 8 become key result actions;
     * these two groups are migrated even when flagged deleted. Types 3, 4 and 5 (objective
     * relations) and type 2 (objective links) are migrated only when isDeleted is FALSE. Any other
     * type is ignored. A null link type or, for types 2 to 5, a null isDeleted throws a
     * NullPointerException.
     */
    private void migrateOkrLink(ActiveObjects ao, Map userMap, Map confidenceStatusMap, ObjectiveLinkMapping oldLink) {
        if (oldLink.getLinkType().intValue() == 6 || oldLink.getLinkType().intValue() == 1) {
            migrateIssueJqlKeyResults(oldLink, ao, userMap, confidenceStatusMap);
        } else if (oldLink.getLinkType().intValue() == 7 || oldLink.getLinkType().intValue() == 8) {
            migrateKRActions(oldLink, ao, userMap);
        } else if ((oldLink.getLinkType().intValue() == 3 || oldLink.getLinkType().intValue() == 4
                || oldLink.getLinkType().intValue() == 5) && oldLink.getIsDeleted().equals(Boolean.FALSE)) {
            migrateObjectiveRelation(oldLink, ao);
        } else if (oldLink.getLinkType().intValue() == 2 && oldLink.getIsDeleted().equals(Boolean.FALSE)) {
            migrateObjectiveLinks(oldLink, ao);
        }
    }

    /**
     * Old parent types "OBJ" and "KR" (any case) become "objective" and "keyresult". Any other
     * type leaves entityId null, so the attachment is skipped.
     */
    private void migrateOkrAttachment(ActiveObjects ao, StringBuilder filePathPrefix, AttachmentMapping oldAttachment) {
        String parentType = oldAttachment.getParentType();
        Long entityId = null;
        if ("OBJ".equalsIgnoreCase(parentType)) {
            parentType = "objective";
            Long objectiveOldId = (oldAttachment.getParentId() != null) ? Long.valueOf(oldAttachment.getParentId().longValue()) : null;
            entityId = pKMappingService.getNewId(23, objectiveOldId, ao);
        } else if ("KR".equalsIgnoreCase(parentType)) {
            parentType = "keyresult";
            Long krOldId = oldAttachment.getParentId() != null ? oldAttachment.getParentId() : null;
            entityId = pKMappingService.getNewId(24, krOldId, ao);
        }
        try {
            if (null != entityId) {
                final AttachmentEntity created = ao.create(AttachmentEntity.class,
                        new DBParam("entity_type".toUpperCase(), parentType),
                        new DBParam("entity_id".toUpperCase(), entityId),
                        new DBParam("name".toUpperCase(), oldAttachment.getFileName()),
                        new DBParam("size".toUpperCase(), oldAttachment.getSize()),
                        new DBParam("content_type".toUpperCase(), oldAttachment.getMimeType()),
                        new DBParam("deleted".toUpperCase(), Boolean.FALSE),
                        new DBParam("created".toUpperCase(), oldAttachment.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldAttachment.getCreator()),
                        new DBParam("modified".toUpperCase(), oldAttachment.getCreated()),
                        new DBParam("modified_by".toUpperCase(), oldAttachment.getCreator()));

                // The old path is built from the raw old parent type, not the renamed one.
                // Example: prefix /data, type OBJ, parent 5, id 9, name a.txt gives
                // /data/OBJ/OBJ-5/9/a.txt on a system using "/".
                String oldFilePath = new StringBuilder(filePathPrefix)
                        .append(File.separator).append(oldAttachment.getParentType())
                        .append(File.separator).append(oldAttachment.getParentType())
                        .append("-").append(oldAttachment.getParentId())
                        .append(File.separator).append(oldAttachment.getID())
                        .append(File.separator).append(oldAttachment.getFileName()).toString();

                AttachmentVo vo = new AttachmentVo(null, created.getId(), parentType, entityId,
                        oldAttachment.getFileName(), oldAttachment.getSize(), oldAttachment.getMimeType(), null);
                // The row is created before the file is copied. If the copy throws, the failure is
                // logged and rethrown, and the new row stays unless the caller rolls it back.
                copyFile(vo, oldFilePath);
            } else {
                migrationLogService.log(String.format("### We are skipping attachment migration for the old id: %s due to the data is: \nentityType: %s \noldParentId: %s \nentityId: %s \nold_file_name: %s",
                        oldAttachment.getID(), parentType, oldAttachment.getParentId(), entityId, oldAttachment.getFileName()));
            }
        } catch (Exception e) {
            migrationLogService.log(String.format("### Okr attachment migration failed, the data is: \noldId: %s \nentityType: %s \nentityId: %s \nname: %s",
                    oldAttachment.getID(), parentType, entityId, oldAttachment.getFileName()));
            throw e;
        }
    }

    private void migrateObjectiveCommentSharing(ActiveObjects ao, CommentSharingMapping oldCommentSharing) {

        // Rows with no comment or a blank username carry nothing to share, so they return without
        // logging.
        if (oldCommentSharing.getObjectiveComment() == null || StringUtils.isBlank(oldCommentSharing.getUsername())) {
            return;
        }

        // Both the comment and the user must resolve. A missing user logs the username and then
        // the skip details.
        User user = commonMigrationService.getUserFromDB(oldCommentSharing.getUsername(), ao);
        Long objectiveCommentOldId = oldCommentSharing.getObjectiveComment() != null ?
                Long.valueOf(oldCommentSharing.getObjectiveComment().getID()) : null;
        Long objectiveCommentNewId = pKMappingService.getNewId(25, objectiveCommentOldId, ao);

        try {
            if (null != objectiveCommentNewId && user != null) {
                ao.create(ObjectiveCommentSharingEntity.class,
                        new DBParam("user_id".toUpperCase(), user.getId()),
                        new DBParam("obj_comment_id".toUpperCase(), objectiveCommentNewId));
            } else {
                migrationLogService.log(String.format("### Unable to locate with username : %s",
                        oldCommentSharing.getUsername()));
                migrationLogService.log(String.format("### We are skipping objective comment sharing migration for the old id: %s due to the data is: \nold_objective_comment_id: %s \nold_user: %s\nnew_objective_comment_id: %s \nnew_user_id: %s",
                        oldCommentSharing.getID(), objectiveCommentOldId, oldCommentSharing.getUsername(),
                        objectiveCommentNewId, user != null ? user.getId() : null));
            }

        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective comment sharing migration failed, the data is: \noldId: %s \nobjectiveCommentId: %s \nuserId: %s",
                    oldCommentSharing.getID(), objectiveCommentNewId, user != null ? user.getId() : null));
            throw e;
        }
    }

    /**
     * Rows with event 3 are dropped without logging. A null event falls back to the DEFAULT event
     * id. Old event 4 becomes UPDATE_CONF_STATUS. A sharedWith value of 2 is mapped to
     * SELECT_USERS, and other values are copied unchanged.
     */
    private void migrateObjectiveComment(ActiveObjects ao, ObjectiveCommentMapping oldObjectiveComment) {

        Long event = oldObjectiveComment.getEvent() != null ? (long) oldObjectiveComment.getEvent().intValue()
                : ObjectiveCommentEventEnum.DEFAULT.getId().longValue();

        if (event == null || event.equals(3L)) {
            return;
        }

        User user = commonMigrationService.getUserFromDB(oldObjectiveComment.getCreator(), ao);

        Long krType = oldObjectiveComment.getOkrType() != null ?
                getKeyResultType(oldObjectiveComment.getOkrType().intValue()) : null;
        Long objectiveOldId = oldObjectiveComment.getObjective() != null ? Long.valueOf(oldObjectiveComment.getObjective().getID()) : null;
        Long objectiveNewId = pKMappingService.getNewId(23, objectiveOldId, ao);
        Long krOldId = oldObjectiveComment.getOkrId() != null ? oldObjectiveComment.getOkrId() : null;
        // The key result id is always looked up in table 24, even when krType marks an issue or
        // JQL key result.
        Long krNewId = pKMappingService.getNewId(24, krOldId, ao);
        Long sharedWith = oldObjectiveComment.getSharedWith();

        if (oldObjectiveComment.getSharedWith() != null && oldObjectiveComment.getSharedWith().equals(2L))
            sharedWith = SharedWithOptsEnum.SELECT_USERS.getId();

        if (event != null && event.equals(4L))
            event = ObjectiveCommentEventEnum.UPDATE_CONF_STATUS.getId();

        // Comments written by "System" are given to the key result owner when one exists, which
        // replaces any user resolved by name. The creator must not be null here, or this line
        // throws.
        if (oldObjectiveComment.getCreator().equalsIgnoreCase("System") && krNewId != null) {
            KeyResultEntity krMapping = ao.get(KeyResultEntity.class, krNewId);
            if (krMapping != null && krMapping.getOwner() != null) {
                user = new UserVo();
                user.setId(krMapping.getOwner().getId());
            }
        }

        // As a last resort, a comment with no resolved user is given to the objective owner.
        if (user == null && objectiveNewId != null) {

            ObjectiveEntity objMapping = ao.get(ObjectiveEntity.class, objectiveNewId);
            if (objMapping != null && objMapping.getOwner() != null) {
                user = new UserVo();
                user.setId(objMapping.getOwner().getId());
            }

        }

        try {
            // User, sharedWith and event must all be present, together with the mapped objective.
            // The mapping stored afterwards is what later lets comment sharing resolve table 25.
            if (null != objectiveNewId && user != null && sharedWith != null && event != null) {

                // The stored message is whatever getComment returns for the old text, not the raw
                // old message.
                String message = commonMigrationService.getComment(oldObjectiveComment.getMessage(), ao);
                ObjectiveCommentEntity entity = ao.create(ObjectiveCommentEntity.class,
                        new DBParam("message".toUpperCase(), message),
                        new DBParam("objective_id".toUpperCase(), objectiveNewId),
                        new DBParam("okr_id".toUpperCase(), krNewId),
                        new DBParam("user_id".toUpperCase(), user != null ? user.getId() : null),
                        new DBParam("kr_type".toUpperCase(), krType),
                        new DBParam("shared_with".toUpperCase(), sharedWith),
                        new DBParam("event".toUpperCase(), event),
                        new DBParam("created".toUpperCase(), oldObjectiveComment.getCreated()),
                        new DBParam("created_by".toUpperCase(), oldObjectiveComment.getCreator()),
                        new DBParam("modified".toUpperCase(), oldObjectiveComment.getModified()),
                        new DBParam("modified_by".toUpperCase(), oldObjectiveComment.getCreator()));

                pKMappingService.create(25, (long) oldObjectiveComment.getID(), entity.getId(), ao);
            } else {
                migrationLogService.log(String.format("### We are skipping objective comment migration for the old id: %s due to the data is: \nold_objective_id: %s \nold_shared_with: %s \nold_event: %s \nold_user: %s\nnew_objective_id: %s \nnew_shared_with: %s \nnew_event: %s \nnew_user: %s",
                        oldObjectiveComment.getID(), objectiveOldId, oldObjectiveComment.getSharedWith(), oldObjectiveComment.getEvent(),
                        oldObjectiveComment.getCreator(), objectiveNewId, sharedWith, event, user != null ? user.getId() : null));
            }
        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective comment migration failed, the data is: \noldId: %s \nobjectiveId: %s \nsharedWith: %s \nevent: %s \nuser: %s",
                    oldObjectiveComment.getID(), objectiveNewId, sharedWith, event, user != null ? user.getId() : null));
            throw e;
        }
    }
}
