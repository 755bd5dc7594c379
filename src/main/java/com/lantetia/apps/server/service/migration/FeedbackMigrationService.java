/*
 * Copies feedback data from the old mapping entities into the new Active Objects entities, with
 * one method per table. Each method streams the old rows, turns each old foreign key into a new id
 * through PKMappingService, and creates the new row. Tags, requests, feedback and comments also
 * record their old-to-new id pair, so call order matters: tags and requests before feedback, and
 * feedback before labels, comments and sharing, with users, labels, teams, objectives and key
 * results already mapped. Any exception logs the ids in hand through MigrationLogService and is
 * rethrown. Labels, user sharing and team sharing skip and log rows whose ids do not resolve.
 */
package com.lantetia.apps.server.service.migration;

import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.server.persistence.entity.FeedbackCommentEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackLabelEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackRequestEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackTagEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackTeamsEntity;
import com.lantetia.apps.server.persistence.entity.FeedbackUsersEntity;
import com.lantetia.apps.server.persistence.entity.esserver.FeedbackCommentMapping;
import com.lantetia.apps.server.persistence.entity.esserver.FeedbackLabelMapping;
import com.lantetia.apps.server.persistence.entity.esserver.FeedbackMapping;
import com.lantetia.apps.server.persistence.entity.esserver.FeedbackRequestMapping;
import com.lantetia.apps.server.persistence.entity.esserver.FeedbackSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.FeedbackTagMapping;
import com.lantetia.apps.server.persistence.entity.esserver.FeedbackTeamSharingMapping;
import com.lantetia.apps.server.utils.MigrationUtil;
import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class FeedbackMigrationService {

    /**
     * Looks up and stores old-to-new primary key pairs under an integer entity code; every method
     * here depends on it to rewrite references.
     */
    private final PKMappingService pKMappingService;
    /**
     * Used only to convert feedback and comment message text, with the same ActiveObjects
     * instance, before it is stored.
     */
    private final CommonMigrationService commonMigrationService;
    private final MigrationLogService migrationLogService;

    public FeedbackMigrationService(PKMappingService pKMappingService, CommonMigrationService commonMigrationService, MigrationLogService migrationLogService) {
        this.pKMappingService = pKMappingService;
        this.commonMigrationService = commonMigrationService;
        this.migrationLogService = migrationLogService;
    }

    /**
     * Streams every tag row with no column selection and gives each one a new FeedbackTagEntity.
     */
    public void migrateFeedbackTags(final ActiveObjects ao) {
        migrationLogService.log("### Migrating feedback tags");

        ao.stream(FeedbackTagMapping.class, oldEntry -> {
            String desc = oldEntry.getDescription();
            try {
                // Descriptions over 255 characters are cut to their first 254. For example, a
                // 300-character description is stored as 254 characters; null and shorter values
                // pass through unchanged.
                if (desc != null && desc.length() > 255) {
                    desc = desc.substring(0, 254);
                }
                // Column names are upper-cased before they reach DBParam, so "color_code" is sent
                // as "COLOR_CODE"; every create call in this class follows that pattern.
                FeedbackTagEntity entry = ao.create(FeedbackTagEntity.class,
                        new DBParam("name".toUpperCase(), (Object) oldEntry.getText()),
                        new DBParam("description".toUpperCase(), (Object) desc),
                        new DBParam("sequence".toUpperCase(), (Object) oldEntry.getSequence()),
                        new DBParam("color_code".toUpperCase(), (Object) oldEntry.getColorCode()),
                        new DBParam("is_enabled".toUpperCase(), (Object) oldEntry.isEnabled()));
                // Recorded under ENTITY_FEEDBACK_TAGS so that migrateFeedback can resolve the tag
                // each feedback points to; without it those feedback rows get a null tag.
                pKMappingService.create(PKMappingService.ENTITY_FEEDBACK_TAGS, (long) oldEntry.getID(), entry.getId(), ao);
            } catch (Exception e) {
                // Logs the possibly truncated description, not the original one.
                migrationLogService.log(String.format("### Feedback tags migration failed, the data is: \noldId: %s \ndesc: %s", oldEntry.getID(), desc));
                throw e;
            }
        });
    }

    public void migrateFeedbackRequest(final ActiveObjects ao) {
        migrationLogService.log("### Migrating feedback request");

        // Builds the column list to select, so only those columns of the old rows are loaded.
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.FeedbackRequestMappingColumns.class);

        ao.stream(FeedbackRequestMapping.class, Query.select(querySelect), oldEntry -> {
            // Declared before the try block so the failure log can show whichever user ids were
            // resolved before the error.
            Long feedbackForUserId = null, reviewerUserId = null;
            try {
                if (oldEntry.getFeedbackForUser() != null) {
                    // A user with no mapping gives null, and the request is still created with a
                    // null feedback-for id; the same applies to the reviewer.
                    feedbackForUserId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldEntry.getFeedbackForUser().getID(), ao);
                }
                if (oldEntry.getReviewerUser() != null) {
                    reviewerUserId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) oldEntry.getReviewerUser().getID(), ao);
                }

                FeedbackRequestEntity entry = ao.create(FeedbackRequestEntity.class,
                        new DBParam("message".toUpperCase(), (Object) oldEntry.getMessage()),
                        new DBParam("resource_id".toUpperCase(), (Object) oldEntry.getResourceId()),
                        new DBParam("resource_type".toUpperCase(), (Object) oldEntry.getResourceType()),
                        new DBParam("feedback_for_id".toUpperCase(), feedbackForUserId),
                        new DBParam("reviewer_id".toUpperCase(), reviewerUserId),
                        new DBParam("created".toUpperCase(), (Object) oldEntry.getCreated()),
                        new DBParam("created_by".toUpperCase(), (Object) oldEntry.getCreator()),
                        new DBParam("modified".toUpperCase(), (Object) oldEntry.getModified()));

                // Recorded under ENTITY_FEEDBACK_REQUEST so that migrateFeedback can link each
                // feedback to its new request.
                pKMappingService.create(PKMappingService.ENTITY_FEEDBACK_REQUEST, (long) oldEntry.getID(), entry.getId(), ao);
            } catch (Exception e) {
                migrationLogService.log(String.format("### Feedback request migration failed, the data is: \noldId: %s \nfeedbackForUserId: %s \nreviewerUserId: %s", oldEntry.getID(), feedbackForUserId, reviewerUserId));
                throw e;
            }

        });
    }

    public void migrateFeedback(final ActiveObjects ao) {
        migrationLogService.log("### Migrating feedbacks");

        final String querySelect = MigrationUtil.getColumns(MigrationUtil.FeedbackMappingColumns.class);

        // Each old row resolves up to four references (receiver, tag, creator, request), each left
        // null when the old reference is null or has no mapping.
        ao.stream(FeedbackMapping.class, Query.select(querySelect), e -> {
            Long feedbackReceiverId = null;
            Long fbTagId = null;
            Long fbCreatorId = null;
            Long fbRequestId = null;
            try {
                if (e.getFeedbackReceiver() != null) {
                    feedbackReceiverId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) e.getFeedbackReceiver().getID(), ao);
                }
                if (e.getFeedbackTag() != null) {
                    fbTagId = pKMappingService.getNewId(PKMappingService.ENTITY_FEEDBACK_TAGS, (long) e.getFeedbackTag().getID(), ao);
                }
                if (e.getFeedbackCreator() != null) {
                    fbCreatorId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) e.getFeedbackCreator().getID(), ao);
                }
                if (e.getFeedbackRequest() != null) {
                    fbRequestId = pKMappingService.getNewId(PKMappingService.ENTITY_FEEDBACK_REQUEST, (long) e.getFeedbackRequest().getID(), ao);
                }

                // The resource id is kept as the old string unless the type names an objective or
                // key result and the id is all digits. For example, type "objective" (case is
                // ignored) with id "42" mapped to 107 is stored as "107", while an id of "-5" or
                // "4.2" fails isNumeric and is kept as it is.
                String resourceId = e.getResourceId();
                if (StringUtils.isNotBlank(e.getResourceType()) && e.getResourceType().equalsIgnoreCase(ResourceTypes.OBJECTIVE.name())) {
                    // A digit string too long for a long makes Long.valueOf throw
                    // NumberFormatException, which the catch block logs and rethrows.
                    if (StringUtils.isNotBlank(e.getResourceId()) && StringUtils.isNumeric(e.getResourceId())) {
                        Long objId = Long.valueOf(e.getResourceId());
                        // If old objective id 42 has no mapping, getNewId returns null and
                        // the resource id is stored as null.
                        Long newObjId = pKMappingService.getNewId(PKMappingService.ENTITY_OBJECTIVE, objId, ao);
                        resourceId = newObjId != null ? newObjId.toString() : null;
                    }
                }

                // Runs as a separate check, but a type can equal at most one of OBJECTIVE and
                // KEY_RESULT, so at most one rewrite happens.
                if (StringUtils.isNotBlank(e.getResourceType()) && e.getResourceType().equalsIgnoreCase(ResourceTypes.KEY_RESULT.name())) {
                    if (StringUtils.isNotBlank(e.getResourceId()) && StringUtils.isNumeric(e.getResourceId())) {
                        Long krId = Long.valueOf(e.getResourceId());
                        Long newKrId = pKMappingService.getNewId(PKMappingService.ENTITY_KEY_RESULT, krId, ao);
                        resourceId = newKrId != null ? newKrId.toString() : null;
                    }
                }
                // The message is passed through getComment before storing, and the converted text
                // is what the new row gets.
                final String message = commonMigrationService.getComment(e.getMessage(), ao);

                // Missing references are stored as null columns rather than causing the row to be
                // skipped.
                FeedbackEntity entry = ao.create(FeedbackEntity.class,
                        new DBParam("message".toUpperCase(), message),
                        new DBParam("shared_with".toUpperCase(), (long) e.getSharedWith()),
                        new DBParam("feedback_tag_id".toUpperCase(), fbTagId),
                        new DBParam("resource_id".toUpperCase(), resourceId),
                        new DBParam("resource_type".toUpperCase(), (Object) e.getResourceType()),
                        new DBParam("creator_id".toUpperCase(), fbCreatorId),
                        new DBParam("receiver_id".toUpperCase(), feedbackReceiverId),
                        new DBParam("feedback_request_id".toUpperCase(), fbRequestId),
                        new DBParam("created".toUpperCase(), (Object) e.getCreated()),
                        new DBParam("created_by".toUpperCase(), (Object) e.getCreator()),
                        new DBParam("modified".toUpperCase(), (Object) e.getModified()));

                // Recorded under ENTITY_FEEDBACK; labels, comments, user sharing and team sharing
                // all look up this mapping.
                pKMappingService.create(PKMappingService.ENTITY_FEEDBACK, (long) e.getID(), entry.getId(), ao);
            } catch (Exception ex) {
                // Logs the old resource id and type, not the converted resource id.
                migrationLogService.log(String.format("### Feedback migration failed, the data is: \noldId: %s \nsharedWith: %s \ntagId: %s \nresourceId: %s \nresourceType: %s \nfbCreatorId: %s \nfeedbackReceiverId: %s", e.getID(), e.getSharedWith(), fbTagId, e.getResourceId(), e.getResourceType(), fbCreatorId, feedbackReceiverId));
                throw ex;
            }
        });
    }

    /**
     * Link rows get no id mapping of their own, since nothing later refers to them.
     */
    public void migrateFeedbackLabels(final ActiveObjects ao) {
        migrationLogService.log("### Migrating feedback labels");

        final String querySelect = MigrationUtil.getColumns(MigrationUtil.FeedbackLabelMappingColumns.class);

        ao.stream(FeedbackLabelMapping.class, Query.select(querySelect), e -> {
            Long fbId = null;
            Long labelId = null;
            try {
                // A missing feedback passes a null old id, and getNewId returns null for that
                // without querying; the same holds for the label.
                fbId = pKMappingService.getNewId(PKMappingService.ENTITY_FEEDBACK, e.getFeedback() != null ? (long) e.getFeedback().getID() : null, ao);
                labelId = pKMappingService.getNewId(PKMappingService.ENTITY_LABEL, e.getLabel() != null ? (long) e.getLabel().getID() : null, ao);

                // When either id is unresolved, the row is logged and skipped rather than failing
                // the stream, so later rows still migrate.
                if (fbId == null || labelId == null) {
                    migrationLogService.log(String.format("### We are skipping feedback labels migration for the old id: %s due to the data is: \noldFeedbackId: %s \noldLabelId: %s \nnewFeedbackId: %s \nnewLabelId: %s", e.getID(), e.getFeedback() == null ? null : e.getFeedback().getID(), e.getLabel() == null ? null : e.getLabel().getID(), fbId, labelId));
                } else {
                    ao.create(FeedbackLabelEntity.class, new DBParam("label_id".toUpperCase(), (Object) labelId),
                            new DBParam("feedback_id".toUpperCase(), (Object) fbId));
                }
            } catch (Exception ex) {
                migrationLogService.log(String.format("### Feedback label migration failed, the data is: \noldId: %s \nfeedbackId: %s \nlabelId: %s", e.getID(), fbId, labelId));
                throw ex;
            }
        });
    }

    /**
     * Each comment's new id is recorded under ENTITY_FEEDBACK_COMMENT, so a reply read after its
     * parent comment finds the parent's new id.
     */
    public void migrateFeedbackComments(final ActiveObjects ao) {
        migrationLogService.log("### Migrating feedback comments");

        final String querySelect = MigrationUtil.getColumns(MigrationUtil.FeedbackCommentMappingColumns.class);

        ao.stream(FeedbackCommentMapping.class, Query.select(querySelect), e -> {
            Long fbId = null;
            Long parentId = null;
            try {
                // Unlike labels, the feedback reference is not null-checked here; a comment
                // without feedback throws NullPointerException, which is logged and rethrown.
                fbId = pKMappingService.getNewId(PKMappingService.ENTITY_FEEDBACK, (long) e.getFeedback().getID(), ao);
                // parentId is resolved against ENTITY_FEEDBACK_COMMENT, the comment id mapping. An
                // old parent id with no mapping gives a null parent.
                parentId = pKMappingService.getNewId(PKMappingService.ENTITY_FEEDBACK_COMMENT, (long) e.getParentId(), ao);

                // Comment text goes through the same getComment conversion as feedback messages.
                final String comment = commonMigrationService.getComment(e.getMessage(), ao);

                FeedbackCommentEntity entry = ao.create(FeedbackCommentEntity.class,
                        new DBParam("feedback_id".toUpperCase(), (Object) fbId),
                        new DBParam("comment".toUpperCase(), (Object) comment),
                        new DBParam("parent_id".toUpperCase(), parentId),
                        new DBParam("is_system_event".toUpperCase(), (Object) e.getIsSystemEvent()),
                        new DBParam("created".toUpperCase(), (Object) e.getCreated()),
                        new DBParam("created_by".toUpperCase(), (Object) e.getCreator()),
                        new DBParam("modified".toUpperCase(), (Object) e.getModified()));
                // Must follow create, since the new id comes from the created row.
                pKMappingService.create(PKMappingService.ENTITY_FEEDBACK_COMMENT, (long) e.getID(), entry.getId(), ao);
            } catch (Exception ex) {
                migrationLogService.log(String.format("### Feedback comment migration failed, the data is: \noldId: %s \nfeedbackId: %s \nparentId: %s \nisSystemEvent: %s", e.getID(), fbId, parentId, e.getIsSystemEvent()));
                throw ex;
            }
        });
    }

    /**
     * Each old sharing row becomes a link between a new feedback id and a new user id.
     */
    public void migrateFeedbackSharing(final ActiveObjects ao) {
        migrationLogService.log("### Migrating feedback sharing/users");

        final String querySelect = MigrationUtil.getColumns(MigrationUtil.FeedbackSharingMappingColumns.class);

        ao.stream(FeedbackSharingMapping.class, Query.select(querySelect), e -> {
            Long fbId = null;
            Long userId = null;
            try {
                // The feedback reference is not null-checked, so a null feedback throws and is
                // logged and rethrown; a null user only leads to a skip.
                fbId = pKMappingService.getNewId(PKMappingService.ENTITY_FEEDBACK, (long) e.getFeedback().getID(), ao);
                if (e.getUser() != null) {
                    userId = pKMappingService.getNewId(PKMappingService.ENTITY_USER, (long) e.getUser().getID(), ao);
                }

                // An unmapped or missing user or feedback skips the row with a log entry instead
                // of creating a half-empty link.
                if (userId == null || fbId == null) {
                    migrationLogService.log(String.format("### We are skipping feedback user sharing migration for the old id: %s due to the data is: \noldFeedbackId: %s \noldUserId: %s\nnewFeedbackId: %s \nnewUserId: %s", e.getID(), e.getFeedback().getID(), e.getUser() != null ? e.getUser().getID() : null, fbId, userId));
                } else {
                    ao.create(FeedbackUsersEntity.class,
                            new DBParam("user_id".toUpperCase(), (Object) userId),
                            new DBParam("feedback_id".toUpperCase(), (Object) fbId));
                }
            } catch (Exception ex) {
                migrationLogService.log(String.format("### Feedback user sharing migration failed, the data is: \noldId: %s \nfeedbackId: %s \nuserId: %s", e.getID(), fbId, userId));
                throw ex;
            }
        });
    }

    public void migrateFeedbackTeamSharing(final ActiveObjects ao) {
        migrationLogService.log("### Migrating feedback team sharing");

        final String querySelect = MigrationUtil.getColumns(MigrationUtil.FeedbackTeamSharingMappingColumns.class);

        // Follows the same pattern as user sharing, with team ids resolved through ENTITY_TEAM.
        ao.stream(FeedbackTeamSharingMapping.class, Query.select(querySelect), e -> {
            Long fbId = null;
            Long teamId = null;
            try {
                fbId = pKMappingService.getNewId(PKMappingService.ENTITY_FEEDBACK, (long) e.getFeedback().getID(), ao);
                // Neither the feedback nor the team reference is null-checked; a missing one
                // throws and ends up in the failure log.
                teamId = pKMappingService.getNewId(PKMappingService.ENTITY_TEAM, e.getTeam().getID(), ao);

                // Rows whose feedback or team has no mapping are logged and skipped.
                if (fbId == null || teamId == null) {
                    migrationLogService.log(String.format("### We are skipping feedback team sharing migration for the old id: %s due to the data is: \noldFeedbackId: %s \noldTeamId: %s\nnewFeedbackId: %s \nnewTeamId: %s", e.getID(), e.getFeedback().getID(), e.getTeam().getID(), fbId, teamId));
                } else {
                    ao.create(FeedbackTeamsEntity.class,
                            new DBParam("team_id".toUpperCase(), (Object) teamId),
                            new DBParam("feedback_id".toUpperCase(), (Object) fbId));
                }
            } catch (Exception ex) {
                migrationLogService.log(String.format("### Feedback team sharing migration failed, the data is: \noldId: %s \nfeedbackId: %s \nteamId: %s", e.getID(), fbId, teamId));
                throw ex;
            }
        });
    }
}
