package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveLinkConverterConfig;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.server.converter.ObjectiveCommentConverter;
import com.lantetia.apps.server.converter.ObjectiveLinkConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveLinkBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.objective.AlignmentFilter;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory executorFactory;

    @Override
    public Map<Long, List<ObjectiveLink>> getBulkChildAlignments(Long companyId, AlignmentFilter filter,
            ObjectiveConverterConfig objectiveConverterConfig) {
        // Read-only executor that joins a current transaction rather than requiring a new one. The
        // lambda's connection is shared by the query and setAlignmentData.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        final boolean teamTypeAsLevelEnabled = this.getTeamTypeAsLevelEnabled(objectiveConverterConfig);
        return (Map<Long, List<ObjectiveLink>>) executor.execute(connection -> {
            List<ObjectiveLink> children = new ArrayList<>();
            try {
                String fields = StringUtils.join(ObjectiveLinkBuilder.getFields(), ", ");
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.alias(ObjectiveLinkEntity.class, "l");
                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder();
                qStr.append("l").append(".").append("is_deleted".toUpperCase())
                        .append(" = ?");
                // Parameters must be appended in the same order as their placeholders in qStr.
                // This first one binds the IS_DELETED check.
                params.add(Boolean.FALSE);
                // One placeholder per id, e.g. ids [3, 7] give "l.SOURCE_ID IN ( ?, ?)". With no
                // ids, no source filter is added and every non-deleted link matches.
                if (CollectionUtils.isNotEmpty(filter.getObjectiveIds())) {
                    qStr.append(" AND ").append("l").append(".")
                            .append("source_id".toUpperCase())
                            .append(" IN ( ")
                            .append(String.join(", ",
                                    Iterables.transform(filter.getObjectiveIds(), Functions.constant("?"))))
                            .append(")");
                    params.addAll(filter.getObjectiveIds());
                }

                // The objective join is added only when a cycle or status filter needs alias "o".
                // It joins on LINK_ID, so both clauses filter the linked objective, not the
                // source. Cycle parameters go in before status parameters to match the clause
                // order.
                if (CollectionUtils.isNotEmpty(filter.getCycleIds())
                        || CollectionUtils.isNotEmpty(filter.getStatusIds())) {
                    StringBuilder on = new StringBuilder();
                    on.append("l").append(".").append("link_id".toUpperCase());
                    on.append(" = ");
                    on.append("o").append(".").append("id".toUpperCase());
                    query.join(ObjectiveEntity.class, on.toString()).alias(ObjectiveEntity.class, "o");
                    this.buildCycleClause(filter, qStr, params);
                    this.buildStatusClause(filter, qStr, params);
                }

                query.where(qStr.toString(), params.toArray());
                String sql = query.getSql(ObjectiveLinkEntity.class);
                // ORDER BY is appended after getSql and rows are added in result order. Links
                // within each source's list therefore come out oldest first.
                sql = sql + new StringBuilder(" ORDER BY ").append("l").append(".")
                        .append(query.processId("created".toUpperCase())).append(" ASC")
                        .toString();

                // scroll-insensitive, read-only result set
                try (PreparedStatement stmt = connection.prepareStatement(sql, 1004, 1007);) {
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery();) {
                        query.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            ObjectiveLink child = ObjectiveLinkBuilder.build(rs);
                            children.add(child);
                        }
                    }
                }
                // Only link objectives are replaced with fully loaded ones. Source objectives keep
                // what the builder set, and their ids drive the grouping below.
                this.setAlignmentData(children, false, true, connection, objectiveConverterConfig,
                        teamTypeAsLevelEnabled);
            } catch (Exception e) {
                logger.error("Error in getBulkChildAlignments", e);
            }
            // Keys are source objective ids. A source with no matching links gets no entry rather
            // than an empty list.
            Map<Long, List<ObjectiveLink>> result = new HashMap<>();
            for (ObjectiveLink link : children) {
                result.putIfAbsent(link.getSourceObjective().getId(), new ArrayList<>());
                result.get(link.getSourceObjective().getId()).add(link);
            }
            return result;
        });
    }

    private void buildCycleClause(AlignmentFilter filter, StringBuilder qStr, List<Object> params) {
        if (CollectionUtils.isNotEmpty(filter.getCycleIds())) {
            // In getBulkChildAlignments qStr already holds the IS_DELETED condition, so AND is
            // always prefixed here.
            if (qStr.length() > 0) {
                qStr.append(" AND ");
            }
            qStr.append("o").append(".").append("objective_cycle_id".toUpperCase())
                    .append(" IN ");
            qStr.append("(")
                    .append(String.join(", ",
                            Iterables.transform(filter.getCycleIds(), Functions.constant("?"))))
                    .append(")");
            params.addAll(filter.getCycleIds());
        }
    }

    private void buildStatusClause(AlignmentFilter filter, StringBuilder qStr, List<Object> params) {
        if (CollectionUtils.isNotEmpty(filter.getStatusIds())) {
            if (qStr.length() > 0)
                qStr.append(" AND ");
            qStr.append("o").append(".").append("status".toUpperCase()).append(" IN ");
            qStr.append("(")
                    .append(String.join(", ",
                            Iterables.transform(filter.getStatusIds(), Functions.constant("?"))))
                    .append(")");
            params.addAll(filter.getStatusIds());
        }
    }

    /**
     * Gathers every needed objective id into one findByIds call. A link without an objective on
     * the chosen side contributes 0 and is left untouched afterwards. An id absent from the
     * returned map becomes null on the link.
     */
    private void setAlignmentData(List<ObjectiveLink> objLinks, boolean setSource,
            boolean setLink, Connection connection, ObjectiveConverterConfig objectiveConverterConfig,
            boolean teamTypeAsLevelEnabled) {
        List<Long> objIds = new ArrayList<>();
        if (setSource) {
            List<Long> ids = (Optional.ofNullable(objLinks).orElse(Collections.emptyList())).stream()
                    .map(link -> (Long) Optional.ofNullable(link.getSourceObjective()).map(Objective::getId)
                            .orElse(0L))
                    .collect(Collectors.toList());
            objIds.addAll(ids);
        }
        if (setLink) {
            List<Long> ids = (Optional.ofNullable(objLinks).orElse(Collections.emptyList())).stream()
                    .map(link -> (Long) Optional.ofNullable(link.getLinkObjective()).map(Objective::getId)
                            .orElse(0L))
                    .collect(Collectors.toList());
            objIds.addAll(ids);
        }
        Map<Long, Objective> objMap = this.findByIds(connection, objIds, objectiveConverterConfig,
                teamTypeAsLevelEnabled);
        if (setSource) {
            for (ObjectiveLink objectiveLink : Optional.ofNullable(objLinks).orElse(Collections.emptyList())) {
                if (objectiveLink.getSourceObjective() != null) {
                    objectiveLink.setSourceObjective(
                            (Objective) objMap.get(objectiveLink.getSourceObjective().getId()));
                }
            }
        }
        if (setLink) {
            for (ObjectiveLink objectiveLink : Optional.ofNullable(objLinks).orElse(Collections.emptyList())) {
                if (objectiveLink.getLinkObjective() != null) {
                    objectiveLink.setLinkObjective(
                            (Objective) objMap.get(objectiveLink.getLinkObjective().getId()));
                }
            }
        }
    }

    /**
     * Counts non-deleted links whose LINK_ID is this objective and whose source objective is not
     * deleted. Here "o" aliases the link table and "s" the source objective. The where arguments
     * bind in order: objectiveId, s.IS_DELETED, o.IS_DELETED.
     */
    @Override
    public Long getIsObjectiveContributing(Long companyId, Long objectiveId) {

        final String objAlias = "o";
        final String objSourceAlias = "s";
        StringBuilder qStr = new StringBuilder(objAlias).append(".")
                .append("link_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append(objSourceAlias).append(".")
                .append("is_deleted".toUpperCase()).append(" = ? ").append(" AND ")
                .append(objAlias).append(".").append("is_deleted".toUpperCase())
                .append(" = ? ");

        Query query = Query.select().alias(ObjectiveLinkEntity.class, objAlias)
                .alias(ObjectiveEntity.class, objSourceAlias)
                .join(ObjectiveEntity.class, objAlias + "." + "source_id".toUpperCase()
                        + " = " + objSourceAlias + "." + "id".toUpperCase())
                .where(qStr.toString(), objectiveId, Boolean.FALSE, Boolean.FALSE);

        // ao.count returns an int, widened to long before boxing.
        return (long) ao.count(ObjectiveLinkEntity.class, query);
    }

    /**
     * Pair order matters: a link stored with these ids swapped is not counted. Returns 0 when no
     * live link exists.
     */
    @Override
    public Long getIfAlignmentExists(Long companyId, Long linkObjId, Long sourceObjId) {

        StringBuilder qStr = new StringBuilder("link_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("source_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");

        Query query = Query.select().where(qStr.toString(), linkObjId, sourceObjId, Boolean.FALSE);

        return (long) ao.count(ObjectiveLinkEntity.class, query);
    }

    @Override
    public ObjectiveLink findAlignmentById(Long companyId, Long alignmentId) {
        ObjectiveLinkEntity entity = ao.get(ObjectiveLinkEntity.class, alignmentId);
        ObjectiveLinkConverterConfig objectiveLinkConverterConfig = new ObjectiveLinkConverterConfig();
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());

        // A soft-deleted link is reported as null, the same as a missing id.
        return entity != null && entity.getIsDeleted().equals(Boolean.FALSE) ? ObjectiveLinkConverter
                .objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig) : null;
    }

    /**
     * Soft delete: the row stays, with IS_DELETED set. History is written before the flag changes,
     * so both the logged link and its old state show the link as still active.
     */
    @Override
    public void deleteAlignment(Long companyId, Long alignmentId) {
        ObjectiveLinkEntity entity = ao.get(ObjectiveLinkEntity.class, alignmentId);
        ObjectiveLinkConverterConfig objectiveLinkConverterConfig = new ObjectiveLinkConverterConfig();

        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());

        ObjectiveLink oldState = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity,
                objectiveLinkConverterConfig);

        ObjectiveLink objLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity,
                objectiveLinkConverterConfig);
        objLink.setOldState(oldState);

        this.createObjectiveLinkHistory(objLink, HistoryAction.DELETED);

        entity.setIsDeleted(true);
        entity.save();
    }

    @Override
    public ObjectiveComment addObjectiveComment(Long companyId, ObjectiveCommentVo objectiveCommentVo,
            ObjectiveCommentConverterConfig config) {
        ObjectiveCommentEntity entity = ao.create(ObjectiveCommentEntity.class,
                new DBParam("message".toUpperCase(), objectiveCommentVo.getComment()),
                new DBParam("objective_id".toUpperCase(),
                        (objectiveCommentVo.getObjective() != null)
                                && (objectiveCommentVo.getObjective().getId() != null)
                                        ? objectiveCommentVo.getObjective().getId()
                                        : null),
                new DBParam("okr_id".toUpperCase(),
                        (objectiveCommentVo.getKeyResult() != null)
                                && (objectiveCommentVo.getKeyResult().getId() != null)
                                        ? objectiveCommentVo.getKeyResult().getId()
                                        : null),
                new DBParam("user_id".toUpperCase(),
                        (objectiveCommentVo.getUser() != null)
                                && (objectiveCommentVo.getUser().getId() != null)
                                        ? objectiveCommentVo.getUser().getId()
                                        : null),
                new DBParam("kr_type".toUpperCase(),
                        objectiveCommentVo.getKrType() != null ? objectiveCommentVo.getKrType() : null),
                new DBParam("shared_with".toUpperCase(),
                        objectiveCommentVo.getSharedWith() != null ? objectiveCommentVo.getSharedWith()
                                : null),
                new DBParam("event".toUpperCase(),
                        objectiveCommentVo.getEvent() != null ? objectiveCommentVo.getEvent() : null));
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        ObjectiveComment objectiveComment = ObjectiveCommentConverter.toObjectiveCommentImpl(entity, config);
        // Sharing rows reference the comment id, so they are written only after the comment row
        // exists and has been converted.
        this.createObjectiveCommentRelatedEntries(objectiveCommentVo, objectiveComment);
        return objectiveComment;
    }

    private ObjectiveComment createObjectiveCommentRelatedEntries(ObjectiveCommentVo objectiveCommentVo,
            ObjectiveComment objectiveComment) {

        // For SELECT_USERS, shared users are rebuilt from stored user rows, skipping ids of 0 or
        // below, and a null list yields no sharing rows. ALL_USERS clears the list. Any other
        // value leaves what the converter set and writes no rows.
        if (SharedWithOptsEnum.SELECT_USERS.getId().equals(objectiveCommentVo.getSharedWith())) {
            if (objectiveCommentVo.getSharedUsers() != null) {
                final Set<User> users = new HashSet<>();
                for (final UserVo u : objectiveCommentVo.getSharedUsers()) {
                    if (u.getId() > 0L) {
                        UserEntity userEntity = ao.get(UserEntity.class, u.getId());
                        users.add(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(),
                                null, userEntity.getDisplayName()));
                    }
                }
                objectiveComment.setSharedUsers(users);
            } else {
                objectiveComment.setSharedUsers(null);
            }
            this.createObjectiveCommentUsers(objectiveComment);
        } else if (SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveCommentVo.getSharedWith())) {
            objectiveComment.setSharedUsers(null);
        }

        return objectiveComment;
    }

    /**
     * One sharing row per user; a null set writes none.
     */
    private void createObjectiveCommentUsers(ObjectiveComment objectiveComment) {
        if (objectiveComment.getSharedUsers() != null) {
            for (final User u : objectiveComment.getSharedUsers()) {
                ao.create(ObjectiveCommentSharingEntity.class,
                        new DBParam("user_id".toUpperCase(), u.getId()),
                        new DBParam("obj_comment_id".toUpperCase(),
                                objectiveComment.getId()));
            }
        }
    }

    @Override
    public ObjectiveComment updateObjectiveComment(Long companyId, ObjectiveCommentVo objectiveCommentVo,
            ObjectiveCommentConverterConfig config) {
        // Only non-null fields overwrite stored values, except the message, which is always
        // replaced, null included.
        ObjectiveCommentEntity entity = ao.get(ObjectiveCommentEntity.class, objectiveCommentVo.getId());
        if (entity != null) {
            entity.setComment(objectiveCommentVo.getComment());
            if (objectiveCommentVo.getObjective() != null) {
                ObjectiveEntity objective = ao.get(ObjectiveEntity.class, objectiveCommentVo.getObjective().getId());
                entity.setObjective(objective);
            }
            if (objectiveCommentVo.getKeyResult() != null) {
                KeyResultEntity keyResult = ao.get(KeyResultEntity.class, objectiveCommentVo.getKeyResult().getId());
                entity.setKeyResult(keyResult);
            }
            if (objectiveCommentVo.getUser() != null) {
                UserEntity user = ao.get(UserEntity.class, objectiveCommentVo.getUser().getId());
                entity.setUser(user);
            }
            if (objectiveCommentVo.getKrType() != null) {
                entity.setKrType(objectiveCommentVo.getKrType());
            }
            if (objectiveCommentVo.getSharedWith() != null) {
                entity.setSharedWith(objectiveCommentVo.getSharedWith());
            }
            if (objectiveCommentVo.getEvent() != null) {
                entity.setEvent(objectiveCommentVo.getEvent());
            }
            AOUtils.setAuditInfoOnModify(entity, authContext);
            entity.save();
        }
        ObjectiveComment objectiveComment = ObjectiveCommentConverter.toObjectiveCommentImpl(entity, config);
        // Existing sharing rows are removed before recreation so repeated updates do not pile up
        // duplicates. Whenever the request is not SELECT_USERS, the comment ends with no sharing
        // rows. That includes a null sharedWith, which still keeps the stored value.
        this.deleteObjectiveCommentUsers(objectiveComment.getId());
        this.createObjectiveCommentRelatedEntries(objectiveCommentVo, objectiveComment);
        return objectiveComment;
    }

    private void deleteObjectiveCommentUsers(Long objectiveCommentId) {
        // Removes every sharing row for the comment one at a time; finding none is a no-op.
        Query query = Query.select().where("obj_comment_id".toUpperCase() + " = ? ",
                objectiveCommentId);
        ObjectiveCommentSharingEntity[] entities = ao.find(ObjectiveCommentSharingEntity.class, query);
        for (final ObjectiveCommentSharingEntity entity : entities) {
            ao.delete(new RawEntity[]{entity});
        }
    }

}
