package com.lantetia.apps.server.service.migration;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.ObjectiveRelationTypeEnum;
import com.lantetia.apps.enums.OkrReminderFrequencyEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveCommentMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveGradeMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveKRProgressConfigMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveLabelMapping;
import com.lantetia.apps.server.persistence.entity.esserver.ObjectiveLinkMapping;
import com.lantetia.apps.server.persistence.entity.esserver.SFSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.SFTeamSharingMapping;
import com.lantetia.apps.server.persistence.entity.esserver.StoredFilterMapping;
import com.lantetia.apps.server.persistence.entity.esserver.WatcherMapping;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultActionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveGradeEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveRelationEntity;
import com.lantetia.apps.server.utils.MigrationUtil;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.vo.jira.Issue;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.springframework.stereotype.Component;

@Component
public class OKRMigrationService {

    private final PKMappingService pKMappingService;
    private final MigrationLogService migrationLogService;
    protected final JiraService jiraService;
    private final KeyResultService krService;
    private final TransactionalExecutorFactory executorFactory;

    private void createIssueJqlKeyResult(ObjectiveLinkMapping oldLink, final ActiveObjects ao, Long objectiveNewId, String title, Long krType,
            Date startDate, Long ownerId, Boolean isDeleted, Long issueId, String issuedetails, Date punchInDate, int confStatusType, Long objectiveOldId) {
        // When the old link has no index number, the index falls back to whatever krService
        // returns for the new objective. That lookup runs before the null guard, so it is called
        // even when objectiveNewId is null.
        Integer indexNumber = oldLink.getIndexNo() != null ? oldLink.getIndexNo()
            : krService.getKrMaxIndexNumber(null, objectiveNewId);
        // A key result needs a new objective, an index and a type. If any is missing, the row is
        // only logged and skipped, and no id mapping is recorded for it.
        if (objectiveNewId == null || indexNumber == null || krType == null) {
            migrationLogService.log(String.format("### We are skipping objective key result migration for the old id: %s due to the data is: \nold_objective_id: %s "
                            + "\nold_index_no: %s \nold_type: %s \nold_title: %s\nnew_objective_id: %s \nnew_index_no: %s \nnew_type: %s",
                    oldLink.getID(), objectiveOldId, oldLink.getIndexNo(), oldLink.getLinkType(), oldLink.getTitle(), objectiveNewId, indexNumber, krType));
            return;
        }

        // Current and original values start at 0.0, and the old progress becomes the target value.
        // The reminder frequency is always NONE, whatever the old row held.
        KeyResultEntity keyResultEntity = ao.create(KeyResultEntity.class,
            new DBParam("title".toUpperCase(), title),
            new DBParam("okr_type".toUpperCase(), krType),
            new DBParam("start_date".toUpperCase(), startDate),
            new DBParam("objective_id".toUpperCase(), objectiveNewId),
            new DBParam("owner_id".toUpperCase(), ownerId != null ? ownerId : null),
            new DBParam("current_value".toUpperCase(), 0.0D),
            new DBParam("target_value".toUpperCase(), oldLink.getProgress()),
            new DBParam("original_value".toUpperCase(), 0.0D),
            new DBParam("is_deleted".toUpperCase(), isDeleted),
            new DBParam("index_number".toUpperCase(), indexNumber),
            new DBParam("issue_id".toUpperCase(), issueId),
            new DBParam("issue_details".toUpperCase(), issuedetails),
            new DBParam("reminder_frequency".toUpperCase(), OkrReminderFrequencyEnum.NONE.getId()),
            new DBParam("weightage".toUpperCase(), oldLink.getWeightage().longValue()),
            new DBParam("punched_in_time".toUpperCase(), punchInDate),
            new DBParam("conf_status".toUpperCase(), confStatusType),
            new DBParam("conf_score".toUpperCase(), getConfidanceScore(oldLink.getConfidenceScore(), confStatusType)),
            new DBParam("created".toUpperCase(), oldLink.getCreated()),
            new DBParam("created_by".toUpperCase(), oldLink.getCreator()),
            new DBParam("modified".toUpperCase(), oldLink.getModified()),
            new DBParam("modified_by".toUpperCase(), oldLink.getModifiedBy()));

        // The concatenated field is set after creation, once the entity has its new id.
        setkeyResultConcatField(keyResultEntity);
        // This records the old-to-new id pair so that later steps can resolve this key result by
        // its old id. A skipped row leaves no pair, so any lookup for it returns nothing.
        pKMappingService.create(27, oldLink.getID(), keyResultEntity.getId(), ao);
    }

    private void migrateKRActions(ObjectiveLinkMapping oldLink, final ActiveObjects ao, Map<String, Long> userMap) {
        Long krNewId = null;
        Boolean isDeleted = Boolean.FALSE;
        try {
            Long ownerId = userMap.get(oldLink.getOwner());
            String issuedetails = oldLink.getJql();
            Date dueDate = null;
            Long issueId = null;
            String title = oldLink.getTitle();
            Long krOldId = oldLink.getSourceId() != null ? oldLink.getSourceId() : null;
            // The key result this action belongs to must already have been migrated. The action is
            // looked up under the same mapping kind that key results use here, and it is skipped
            // when no new id is found.
            krNewId = pKMappingService.getNewId(24, krOldId, ao);
            isDeleted = oldLink.getIsDeleted();
            // link type 7: linked Jira issue
            if (oldLink.getLinkType().intValue() == 7) {
                issueId = oldLink.getLinkedId();
                // Jira is queried only for links that are not deleted. A deleted linked issue
                // keeps the old JQL text and title, and gets no due date.
                if (!oldLink.getIsDeleted()) {
                    Issue issue = jiraService.getIssueById(null, oldLink.getLinkedId());
                    // If the issue no longer exists in Jira, the action is still migrated but
                    // marked deleted instead of being dropped. When the issue is found, its key
                    // replaces the stored title and its details and due date are copied.
                    if (issue != null) {
                        issuedetails = issue.getIssueDetails();
                        dueDate = issue.getDueDate();
                        title = issue.getKey();
                    } else {
                        isDeleted = Boolean.TRUE;
                    }

                }
            }
            if (krNewId != null) {
                createKRActions(oldLink, ao, title, dueDate, krNewId, isDeleted, issueId, issuedetails, ownerId);
            } else {
                migrationLogService.log(String.format("### We are skipping key result action migration for the old id: %s due to the data is: \nold_key_result_id: %s\n"
                                + "old_title: %s\nnew_key_result_id: %s", oldLink.getID(), oldLink.getSourceId(), oldLink.getTitle(), krNewId));
            }

        } catch (Exception e) {
            // Link type 8 is logged as a JQL action and every other type as Jira issues, the same
            // rule createKRActions uses for action_type.
            migrationLogService.log(String.format("### Key result action migration failed, the data is: \noldId: %s \nkeyResultId: %s "
                        + "\ntype: %s \nisDeleted: %s",
                    oldLink.getID(), krNewId, oldLink.getLinkType().intValue() == 8 ? KeyResultActionTypeEnum.JQL.getType()
                        : KeyResultActionTypeEnum.JIRA_ISSUES.getType(), isDeleted));
            // The failure is logged with whatever ids were resolved so far, then rethrown. The
            // caller decides whether the whole migration stops.
            throw e;
        }
    }

    private void createKRActions(ObjectiveLinkMapping oldLink, final ActiveObjects ao, String title, Date dueDate, Long krNewId,
            Boolean isDeleted, Long issueId, String issuedetails, Long ownerId) {
        KeyResultActionEntity keyResultActionEntity = ao.create(KeyResultActionEntity.class,
            new DBParam("title".toUpperCase(), title),
            new DBParam("due_date".toUpperCase(), dueDate),
            new DBParam("key_result_id".toUpperCase(), krNewId),
            new DBParam("is_deleted".toUpperCase(), isDeleted),
            new DBParam("issue_id".toUpperCase(), issueId),
            new DBParam("issue_details".toUpperCase(), issuedetails),
            new DBParam("progress_percentage".toUpperCase(), oldLink.getProgress()),
            new DBParam("owner_id".toUpperCase(), ownerId != null ? ownerId : null),
            new DBParam("action_type".toUpperCase(), oldLink.getLinkType().intValue() == 8 ? KeyResultActionTypeEnum.JQL.getType()
                : KeyResultActionTypeEnum.JIRA_ISSUES.getType()),
            new DBParam("created".toUpperCase(), oldLink.getCreated()),
            new DBParam("created_by".toUpperCase(), oldLink.getCreator()),
            new DBParam("modified".toUpperCase(), oldLink.getModified()),
            new DBParam("modified_by".toUpperCase(), oldLink.getModifiedBy()));

        pKMappingService.create(28, oldLink.getID(), keyResultActionEntity.getId(), ao);
    }

    private void migrateObjectiveRelation(ObjectiveLinkMapping oldLink, final ActiveObjects ao) {
        Long linkId = null;
        Long sourceId = null;
        Long type = null;

        // Only link types 3, 4 and 5 give a relation type. For any other type, linkId, sourceId
        // and type stay null and the row is skipped below.
        if (oldLink.getLinkType().intValue() == 3) {
            linkId = oldLink.getLinkedId();
            sourceId = oldLink.getSourceId();
            type = ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CLONED.getType();

        } else if (oldLink.getLinkType().intValue() == 4) {
            // A moved objective uses the old source OKR id as both link and source, so both new
            // ids resolve to the same objective.
            linkId = oldLink.getSourceOkrId();
            sourceId = oldLink.getSourceOkrId();
            type = ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_MOVED.getType();

        } else if (oldLink.getLinkType().intValue() == 5) {
            linkId =  oldLink.getLinkedId();
            sourceId = oldLink.getSourceId();
            type = ObjectiveRelationTypeEnum.OKR_LINK_TYPE_OBJ_CARRIED_FORWARD.getType();
        }

        // Both ends must map to already migrated objectives. If either was skipped earlier, this
        // relation is skipped too.
        Long objectiveLinkId = pKMappingService.getNewId(23, linkId, ao);
        Long objectiveSourceId = pKMappingService.getNewId(23, sourceId, ao);

        if (objectiveLinkId == null || objectiveSourceId == null || type == null) {
            migrationLogService.log(String.format("### We are skipping objective relation migration for the old id: %s due to the data is: \nold_source_id: %s "
                            + "\nold_link_id: %s \nold_link_type: %s\nnew_source_id: %s \nnew_link_id: %s \nnew_relation_type: %s",
                    oldLink.getID(), sourceId, linkId, oldLink.getLinkType(), objectiveSourceId, objectiveLinkId, type));
            return;
        }

        try {
            ObjectiveRelationEntity objectiveRelationEntity = ao.create(ObjectiveRelationEntity.class,
                new DBParam("LINK_ID", objectiveLinkId),
                new DBParam("SOURCE_ID", objectiveSourceId),
                new DBParam("RELATION_TYPE", type),
                new DBParam("created_by".toUpperCase(), oldLink.getCreator()),
                new DBParam("modified_by".toUpperCase(), oldLink.getModifiedBy()),
                new DBParam("created".toUpperCase(), oldLink.getCreated()),
                new DBParam("modified".toUpperCase(), oldLink.getModified()));

            pKMappingService.create(29, oldLink.getID(), objectiveRelationEntity.getId(), ao);
        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective relation migration failed, the data is: \noldId: %s \nsourceId: %s \nlinkId: %s \nrelationType: %s",
                    oldLink.getID(), objectiveSourceId, objectiveLinkId, type));
            throw e;
        }
    }

    private void migrateObjectiveLinks(ObjectiveLinkMapping oldLink, final ActiveObjects ao) {

        // The linked and source objectives are resolved through the same objective id mapping as
        // relations.
        Long objectiveOldLinkId = oldLink.getLinkedId() != null ? oldLink.getLinkedId() : null;
        Long objectiveNewLinkId = pKMappingService.getNewId(23, objectiveOldLinkId, ao);

        Long objectiveOldSourceId = oldLink.getSourceId() != null ? oldLink.getSourceId() : null;
        Long objectiveNewSourceId = pKMappingService.getNewId(23, objectiveOldSourceId, ao);

        try {
            // A missing weightage is checked here because weightage is unboxed with longValue()
            // when the entity is created.
            if (objectiveNewSourceId == null || objectiveNewLinkId == null || oldLink.getWeightage() == null) {
                migrationLogService.log(String.format("### We are skipping objective link migration for the old id: %s due to the data is: "
                            + "\nold_source_id: %s \nold_link_id: %s \nold_weightage: %s\nnew_source_id: %s \nnew_link_id: %s",
                        oldLink.getID(), objectiveOldSourceId, objectiveOldLinkId, oldLink.getWeightage(), objectiveNewSourceId, objectiveNewLinkId));
                return;
            }

            ObjectiveLinkEntity entity = ao.create(ObjectiveLinkEntity.class,
                new DBParam("weightage".toUpperCase(), oldLink.getWeightage().longValue()),
                new DBParam("source_id".toUpperCase(), objectiveNewSourceId),
                new DBParam("link_id".toUpperCase(), objectiveNewLinkId),
                new DBParam("created_by".toUpperCase(), oldLink.getCreator()),
                new DBParam("modified_by".toUpperCase(), oldLink.getModifiedBy()),
                new DBParam("created".toUpperCase(), oldLink.getCreated()),
                new DBParam("modified".toUpperCase(), oldLink.getModified()));
            pKMappingService.create(30, oldLink.getID(), entity.getId(), ao);
        } catch (Exception e) {
            migrationLogService.log(String.format("### Objective link migration failed, the data is: \noldId: %s \nsourceId: %s \nlinkId: %s \nweightage: %s",
                        oldLink.getID(), objectiveNewSourceId, objectiveNewLinkId, oldLink.getWeightage().longValue()));
            throw e;
        }
    }

    public void migrateOkrGrade(ActiveObjects ao) {
        migrationLogService.log("### Starting okr grade migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.GradeMappingColumns.class);
        // Each old grade row is streamed and handled one at a time. Comments are copied only
        // afterwards, because setGradeMessage needs the new grade ids that handleOkrGrade records.
        ao.stream(ObjectiveGradeMapping.class, Query.select(querySelect),
            (row) -> handleOkrGrade(ao, (ObjectiveGradeMapping) row));
        // Objective-level comments run first and key-result-level comments second. Each pass
        // builds its own map, so the two never overwrite each other.
        upgradeGradeComment(false, ao);
        upgradeGradeComment(true, ao);
        migrationLogService.log("### Okr grade migration complete");
    }

    /**
     * Copies the grade comment message of each old grade onto the migrated grade,
     * either for key result grades or for objective grades.
     */
    private void upgradeGradeComment(boolean isKrComment, final ActiveObjects ao) {
        migrationLogService.log("### Okr attachment migration complete");
        // The map is keyed by old grade id. If several comments match one grade, the row read last
        // overwrites the earlier ones, so only one message survives per grade.
        final Map<Integer, String> gradeCommentMap = new HashMap<>();

        final TransactionalExecutor executor = executorFactory.createExecutor().readOnly();
        executor.execute((Connection connection) -> {
            try {
                final JdbcQuery query = new JdbcQuery(connection, ao, "g.ID, c.MESSAGE", false);
                query.from(ObjectiveGradeMapping.class);
                query.alias(ObjectiveGradeMapping.class, "g").alias(ObjectiveCommentMapping.class, "c");
                // A comment matches a grade when it has the same objective and the same creator,
                // event 3, and is not deleted. The creator column name goes through processId so
                // it is quoted the way the database expects.
                query.join(ObjectiveCommentMapping.class, "c.OBJECTIVE_ID = g.OBJECTIVE_ID", "LEFT");
                StringBuilder whereClause = new StringBuilder("c.EVENT = ? AND c.IS_DELETED = ? ");
                whereClause.append(" AND g.CREATOR = c").append(".").append(query.processId("CREATOR"));
                if (isKrComment) {
                    // Key result grades also need matching non-null OKR ids. Objective grades need
                    // both OKR ids to be null, so the two passes pick disjoint rows.
                    whereClause.append(" AND g.OKR_ID IS NOT NULL AND c.OKR_ID IS NOT NULL AND ");
                    whereClause.append(" g.OKR_ID = c").append(".").append(query.processId("OKR_ID"));
                } else {
                    whereClause.append(" AND g.OKR_ID IS NULL AND c.OKR_ID IS NULL");
                }
                query.where(whereClause.toString(), new Object[]{3, Boolean.FALSE});
                final String sql = query.getSql(ObjectiveGradeMapping.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            // Grade ids are read as int and widened to long for the mapping
                            // lookup. Old ids above Integer.MAX_VALUE would not round-trip.
                            Integer gradeId = rs.getInt(1);
                            String message = rs.getString(2);
                            gradeCommentMap.put(gradeId, message);
                        }
                    }

                    if (gradeCommentMap != null) {
                        setGradeMessage(gradeCommentMap, ao);
                    }
                }
            } catch (SQLException e) {
                // An SQL failure is only logged and not rethrown, so grade migration still reports
                // complete and the grades keep no message.
                migrationLogService.log("Exception in upgrade objective grade comment", e);
            }
            return null;
        });

    }

    private void setGradeMessage(Map<Integer, String> gradeCommentMap, final ActiveObjects ao) {
        for (Map.Entry<Integer, String> set : gradeCommentMap.entrySet()) {
            final Long oldGradeId = (long) set.getKey();
            // Grades that were skipped during migration have no new id. In that case no entity is
            // found and the comment is dropped.
            final Long newGradeId = pKMappingService.getNewId(26, oldGradeId, ao);
            final ObjectiveGradeEntity mapping = ao.get(ObjectiveGradeEntity.class, newGradeId);
            if (mapping != null) {
                mapping.setMessage(set.getValue());
                mapping.save();
            }
        }
    }

    public void migrateOkrWatcher(ActiveObjects ao) {
        migrationLogService.log("### Starting okr watcher migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.WatcherMappingColumns.class);
        ao.stream(WatcherMapping.class, Query.select(querySelect),
            (row) -> handleOkrWatcher(ao, (WatcherMapping) row));
        migrationLogService.log("### Okr watcher migration complete");
    }

    public void migrateObjectiveLabels(ActiveObjects ao) {
        migrationLogService.log("### Starting objective labels migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.ObjectiveLabelMappingColumns.class);
        ao.stream(ObjectiveLabelMapping.class, Query.select(querySelect),
            (row) -> handleObjectiveLabel(ao, (ObjectiveLabelMapping) row));
        migrationLogService.log("### Objective labels migration complete");
    }

    public void migrateKrProgresConfig(ActiveObjects ao) {
        migrationLogService.log("### Starting KR progress config migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.KRProgressConfigMappingColumns.class);
        ao.stream(ObjectiveKRProgressConfigMapping.class, Query.select(querySelect),
            (row) -> handleKrProgressConfig(ao, (ObjectiveKRProgressConfigMapping) row));
        migrationLogService.log("### KR progress config migration complete");
    }

    public void migrateStoreFilter(ActiveObjects ao) {
        migrationLogService.log("### Starting store filter migration");
        // One UTC timestamp is taken before streaming, so every migrated filter shares the same
        // time value.
        final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final Timestamp current = new Timestamp(cal.getTimeInMillis());
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.StoreFilterMappingColumns.class);
        ao.stream(StoredFilterMapping.class, Query.select(querySelect),
            (row) -> handleStoreFilter(ao, current, (StoredFilterMapping) row));
        migrationLogService.log("### Store filter migration complete");
    }

    // Maps the old sharing option code to the new SharedWithOptsEnum id; unknown codes are kept.
    private static int getStoreFilterSharedWith(final int oldValue) {
        int sharedWith = oldValue;
        if (oldValue == 1) {
            sharedWith = SharedWithOptsEnum.OWNER.getId().intValue();
        } else if (oldValue == 2) {
            sharedWith = SharedWithOptsEnum.SELECT_USERS.getId().intValue();
        } else if (oldValue == 3) {
            sharedWith = SharedWithOptsEnum.ALL_USERS.getId().intValue();
        }
        return sharedWith;
    }

    // Maps the old filter type name to the new numeric filter type; unknown names give 0.
    private static int getStoreFilterType(final String oldType) {
        int type = 0;
        if ("OBJECTIVE".equals(oldType)) {
            type = 1;
        } else if ("OBJ_HIERARCHY".equals(oldType)) {
            type = 3;
        } else if ("OBJ_VIEW".equals(oldType)) {
            type = 2;
        }
        return type;
    }

    public void migrateFilterUserSharing(ActiveObjects ao) {
        migrationLogService.log("### Starting objective user sharing migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.FilterUserSharingMappingColumns.class);
        ao.stream(SFSharingMapping.class, Query.select(querySelect),
            (row) -> handleFilterUserSharing(ao, (SFSharingMapping) row));
        migrationLogService.log("### Filter user sharing migration complete");
    }

    public void migrateFilterTeamSharing(ActiveObjects ao) {
        migrationLogService.log("### Starting filter team sharing migration");
        final String querySelect = MigrationUtil.getColumns(MigrationUtil.FilterTeamSharingMappingColumns.class);
        ao.stream(SFTeamSharingMapping.class, Query.select(querySelect),
            (row) -> handleFilterTeamSharing(ao, (SFTeamSharingMapping) row));
        migrationLogService.log("### Filter team sharing migration complete");
    }

}
