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
@SuppressWarnings("unchecked")
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

    private final ActiveObjects ao;

    private final AuthenticationContext authContext;

    private final TransactionalExecutorFactory executorFactory;

    @Override
    public List<ObjectiveLink> getParentAlignments(Long companyId, Long objectiveId, ObjectiveConverterConfig objectiveConverterConfig) {

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(objectiveConverterConfig);

        // Runs on a read-only transactional connection. Exceptions are logged and swallowed, so a
        // failure returns whichever parents were read before it, possibly an empty list.
        return executor.execute(connection -> {
            List<ObjectiveLink> parents = new ArrayList<>();

            try {

                String fields = StringUtils.join(ObjectiveLinkBuilder.getFields(), ", ");

                JdbcQuery query = new JdbcQuery(connection, (ActiveObjects) ao, fields, false);

                query.alias(ObjectiveLinkEntity.class, "l");

                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder();
                // Parents are the links whose LINK_ID equals this objective, and their source
                // objectives are then loaded through setAlignmentData with setSource set.
                qStr.append("l").append(".").append("link_id".toUpperCase()).append(" = ?");
                params.add(objectiveId);
                qStr.append(" AND ").append("l").append(".").append("is_deleted".toUpperCase()).append(" = ?");
                params.add(false);
                query.where(qStr.toString(), params.toArray());

                String sql = query.getSql(ObjectiveLinkEntity.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {

                    query.setParameters(stmt);

                    query.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {

                        query.setQueryResultSetProperties(rs);

                        while (rs.next()) {

                            ObjectiveLink parent = (ObjectiveLink) ObjectiveLinkBuilder.build(rs);
                            parents.add(parent);
                        }
                    }
                }
                this.setAlignmentData(parents, true, false, connection, objectiveConverterConfig, teamTypeAsLevelEnabled);

            } catch (Exception e) {

                logger.error("Error in getParentAlignments", e);
            }
            return parents;
        });
    }

    @Override
    public Map<Long, List<ObjectiveLink>> getBulkChildAlignments(Long companyId, AlignmentFilter filter, ObjectiveConverterConfig objectiveConverterConfig) {

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(objectiveConverterConfig);

        return executor.execute(connection -> {
            List<ObjectiveLink> children = new ArrayList<>();

            try {

                String fields = StringUtils.join(ObjectiveLinkBuilder.getFields(), ", ");

                JdbcQuery query = new JdbcQuery(connection, (ActiveObjects) ao, fields, false);

                query.alias(ObjectiveLinkEntity.class, "l");

                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder();
                qStr.append("l").append(".").append("is_deleted".toUpperCase()).append(" = ?");
                params.add(false);

                // One "?" is emitted per id and the ids are bound in the same order, so
                // placeholder count and parameter order always match. An empty or null id list
                // adds no restriction, and then every non-deleted link is matched.
                if (CollectionUtils.isNotEmpty(filter.getObjectiveIds())) {
                    qStr.append(" AND ").append("l").append(".").append("source_id".toUpperCase()).append(" IN ( ")
                            .append(String.join(", ", Iterables.transform(filter.getObjectiveIds(), Functions.constant("?")))).append(")");
                    params.addAll(filter.getObjectiveIds());
                }

                // The objective table is joined only when a cycle or status filter needs its
                // columns, because both clauses reference the "o" alias. Adding another clause on
                // "o" without extending this condition would produce SQL with an unknown alias.
                if (CollectionUtils.isNotEmpty(filter.getCycleIds()) || CollectionUtils.isNotEmpty(filter.getStatusIds())) {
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
                // ORDER BY is appended after the SQL is generated, so it must come after any WHERE
                // or join text produced by the query. processId applies the database's identifier
                // quoting to the column name.
                sql += new StringBuilder(" ORDER BY ").append("l").append(".").append(query.processId("created".toUpperCase())).append(" ASC").toString();

                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {

                    query.setParameters(stmt);

                    query.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {

                        query.setQueryResultSetProperties(rs);

                        while (rs.next()) {

                            ObjectiveLink child = (ObjectiveLink) ObjectiveLinkBuilder.build(rs);
                            children.add(child);
                        }
                    }
                }

                this.setAlignmentData(children, false, true, connection, objectiveConverterConfig, teamTypeAsLevelEnabled);

            } catch (Exception e) {

                logger.error("Error in getBulkChildAlignments", e);
            }

            // On any exception during the query or enrichment, the error is only logged and
            // whatever links were collected so far are grouped and returned, so callers may see a
            // partial or empty map instead of an error.
            Map<Long, List<ObjectiveLink>> result = new HashMap<>();

            // Groups children by source objective id in query order, which is ascending by
            // creation time. A link whose source was not found by the lookup ends up with a null
            // source objective, and reading its id here would throw outside the try block.
            for (ObjectiveLink link : children) {
                result.putIfAbsent(link.getSourceObjective().getId(), new ArrayList<>());

                result.get(link.getSourceObjective().getId()).add(link);
            }

            return result;
        });
    }

    private void buildCycleClause(AlignmentFilter filter, StringBuilder qStr, List<Object> params) {

        if (CollectionUtils.isNotEmpty(filter.getCycleIds())) {

            // qStr already holds the is-deleted condition when called from getBulkChildAlignments,
            // so " AND " is always added there. The length check only matters if this is reused
            // with an empty builder.
            if (qStr.length() > 0) {
                qStr.append(" AND ");
            }

            qStr.append("o").append(".").append("objective_cycle_id".toUpperCase()).append(" IN ");
            qStr.append("(").append(String.join(", ", Iterables.transform(filter.getCycleIds(), Functions.constant("?")))).append(")");

            params.addAll(filter.getCycleIds());
        }
    }

    private void buildStatusClause(AlignmentFilter filter, StringBuilder qStr, List<Object> params) {

        if (CollectionUtils.isNotEmpty(filter.getStatusIds())) {

            if (qStr.length() > 0) {
                qStr.append(" AND ");
            }

            qStr.append("o").append(".").append("status".toUpperCase()).append(" IN ");
            qStr.append("(").append(String.join(", ", Iterables.transform(filter.getStatusIds(), Functions.constant("?")))).append(")");

            params.addAll(filter.getStatusIds());
        }
    }

    /**
     * Replaces the placeholder objectives on each link with fully loaded ones, batching all ids
     * into one lookup through the same connection. A link with no source or link objective
     * contributes id 0 to the lookup and is left untouched afterwards. If an id is absent from the
     * result map, the objective is replaced with null.
     */
    private void setAlignmentData(List<ObjectiveLink> objLinks, boolean setSource, boolean setLink, Connection connection,
                                  ObjectiveConverterConfig objectiveConverterConfig,
                                  boolean teamTypeAsLevelEnabled) {

        List<Long> objIds = new ArrayList<>();

        if(setSource) {
            // A null list is treated as empty, so the lookup receives no ids and nothing changes.
            final List<Long> ids = Optional.ofNullable(objLinks).orElse(Collections.emptyList()).stream().map(link ->
                    Optional.ofNullable(link.getSourceObjective()).map(Objective::getId).orElse(0L)).collect(Collectors.toList());

            objIds.addAll(ids);
        }

        if(setLink) {
            final List<Long> ids = Optional.ofNullable(objLinks).orElse(Collections.emptyList()).stream().map(link ->
                    Optional.ofNullable(link.getLinkObjective()).map(Objective::getId).orElse(0L)).collect(Collectors.toList());

            objIds.addAll(ids);
        }

        Map<Long, Objective> objMap = this.findByIds(connection, objIds, objectiveConverterConfig, teamTypeAsLevelEnabled);

        if(setSource) {
            for (ObjectiveLink objectiveLink : Optional.ofNullable(objLinks).orElse(Collections.emptyList())) {
                if (objectiveLink.getSourceObjective() != null) {
                    objectiveLink.setSourceObjective(objMap.get(objectiveLink.getSourceObjective().getId()));
                }
            }
        }

        if(setLink) {
            for (ObjectiveLink objectiveLink : Optional.ofNullable(objLinks).orElse(Collections.emptyList())) {
                if (objectiveLink.getLinkObjective() != null) {
                    objectiveLink.setLinkObjective(objMap.get(objectiveLink.getLinkObjective().getId()));
                }
            }
        }
    }

    /**
     * Counts non-deleted links pointing at this objective whose source objective is also not
     * deleted, so links from deleted sources do not count. The three "?" are bound in the order
     * objective id, false, false.
     */
    @Override
    public Long getIsObjectiveContributing(Long companyId, Long objectiveId) {
        String objAlias = "o";
        String objSourceAlias = "s";
        StringBuilder qStr = new StringBuilder(objAlias).append(".").append("link_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append(objSourceAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ")
                .append(" AND ").append(objAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");

        Query query = Query.select()
                .alias(ObjectiveLinkEntity.class, objAlias)
                .alias(ObjectiveEntity.class, objSourceAlias)
                .join(ObjectiveEntity.class, objAlias + "." + "source_id".toUpperCase() + " = "
                        + objSourceAlias + "." + "id".toUpperCase())
                .where(qStr.toString(), objectiveId, false, false);
        return (long) ao.count(ObjectiveLinkEntity.class, query);
    }

    /**
     * The count is above 1 only if duplicate non-deleted links exist for the same pair; callers
     * can treat any non-zero value as existing.
     */
    @Override
    public Long getIfAlignmentExists(Long companyId, Long linkObjId, Long sourceObjId) {
        StringBuilder qStr = new StringBuilder("link_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("source_id".toUpperCase()).append(" = ? ")
                .append(" AND ").append("is_deleted".toUpperCase()).append(" = ? ");

        Query query = Query.select().where(qStr.toString(), linkObjId, sourceObjId, false);

        return (long) ao.count(ObjectiveLinkEntity.class, query);

    }

    @Override
    public ObjectiveLink findAlignmentById(Long companyId, Long alignmentId) {
        ObjectiveLinkEntity entity = ao.get(ObjectiveLinkEntity.class, alignmentId);
        final ObjectiveLinkConverterConfig objectiveLinkConverterConfig = new ObjectiveLinkConverterConfig();
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        return entity != null && entity.getIsDeleted().equals(false) ? ObjectiveLinkConverter.objectiveLinkEntityToVo(entity, objectiveLinkConverterConfig) : null;
    }

    @Override
    public void deleteAlignment(Long companyId, Long alignmentId) {
        ObjectiveLinkEntity entity = ao.get(ObjectiveLinkEntity.class, alignmentId);
        final ObjectiveLinkConverterConfig objectiveLinkConverterConfig = new ObjectiveLinkConverterConfig();
        objectiveLinkConverterConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        objectiveLinkConverterConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        // Two separate conversions of the same entity: one becomes the old-state snapshot attached
        // to the other, so the history entry records the link as it was before the deleted flag is
        // set. The entity must exist; a null from the lookup is not checked before conversion.
        ObjectiveLink oldState = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity,objectiveLinkConverterConfig);
        ObjectiveLink objLink = ObjectiveLinkConverter.objectiveLinkEntityToVo(entity,objectiveLinkConverterConfig);
        objLink.setOldState(oldState);
        // History is written before the flag flips and the row is saved, so the recorded state
        // still shows the link as not deleted. Deletion is soft: the row stays and only IS_DELETED
        // changes.
        createObjectiveLinkHistory(objLink, HistoryAction.DELETED);
        entity.setIsDeleted(true);
        entity.save();
    }

    @Override
    public ObjectiveComment addObjectiveComment(Long companyId, com.lantetia.apps.vo.objective.ObjectiveCommentVo objectiveCommentVo, ObjectiveCommentConverterConfig config) {
        // Each reference column is written as null when its object or id is missing. The audit
        // info is set after the entity is created.
        ObjectiveCommentEntity entity = ao.create(ObjectiveCommentEntity.class,
                new DBParam("message".toUpperCase(), objectiveCommentVo.getComment()),
                new DBParam("objective_id".toUpperCase(), (objectiveCommentVo.getObjective() != null && objectiveCommentVo.getObjective().getId() != null) ? objectiveCommentVo.getObjective().getId() : null),
                new DBParam("okr_id".toUpperCase(), (objectiveCommentVo.getKeyResult() != null && objectiveCommentVo.getKeyResult().getId() != null) ? objectiveCommentVo.getKeyResult().getId() : null),
                new DBParam("user_id".toUpperCase(), (objectiveCommentVo.getUser() != null && objectiveCommentVo.getUser().getId() != null) ? objectiveCommentVo.getUser().getId() : null),
                new DBParam("kr_type".toUpperCase(), objectiveCommentVo.getKrType() != null ? objectiveCommentVo.getKrType() : null),
                new DBParam("shared_with".toUpperCase(), objectiveCommentVo.getSharedWith() != null ? objectiveCommentVo.getSharedWith() : null),
                new DBParam("event".toUpperCase(), objectiveCommentVo.getEvent() != null ? objectiveCommentVo.getEvent() : null));
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        ObjectiveComment objectiveComment = ObjectiveCommentConverter.toObjectiveCommentImpl(entity, config);
        this.createObjectiveCommentRelatedEntries(objectiveCommentVo, objectiveComment);
        return objectiveComment;
    }

    /**
     * For SELECT_USERS, shared users are rebuilt from stored user rows and a sharing row is
     * created per user. Ids of 0 or below are skipped, and a null list stores no sharing rows. For
     * ALL_USERS the list is cleared and no sharing rows are written. Any other value leaves the
     * converted shared users unchanged.
     */
    private ObjectiveComment createObjectiveCommentRelatedEntries(ObjectiveCommentVo objectiveCommentVo, ObjectiveComment objectiveComment) {
        // create shared users
        if(SharedWithOptsEnum.SELECT_USERS.getId().equals(objectiveCommentVo.getSharedWith())) {
            if(objectiveCommentVo.getSharedUsers() != null) {
                // The set is built from UserVo objects, so duplicates are removed only if UserVo
                // defines equality; otherwise the same user can be stored twice.
                Set<User> users = new HashSet<User>();
                for (UserVo u : objectiveCommentVo.getSharedUsers()) {
                    // A null id here would throw when it is unboxed for the comparison, and an id
                    // with no stored user makes the following lookup return null.
                    if(u.getId() > 0) {
                        UserEntity userEntity = ao.get(UserEntity.class, u.getId());
                        users.add(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), null, userEntity.getDisplayName()));
                    }
                }
                objectiveComment.setSharedUsers(users);
            } else {
                objectiveComment.setSharedUsers(null);
            }
            this.createObjectiveCommentUsers(objectiveComment);
        } else if(SharedWithOptsEnum.ALL_USERS.getId().equals(objectiveCommentVo.getSharedWith())) {
            objectiveComment.setSharedUsers(null);
        }
        return objectiveComment;
    }

    private void createObjectiveCommentUsers(ObjectiveComment objectiveComment) {
        if(objectiveComment.getSharedUsers() != null){
            for(User u : objectiveComment.getSharedUsers()){
                ao.create(ObjectiveCommentSharingEntity.class,new DBParam("user_id".toUpperCase(),u.getId()),
                        new DBParam("obj_comment_id".toUpperCase(), objectiveComment.getId()));
            }
        }
    }

    @Override
    public ObjectiveComment updateObjectiveComment(Long companyId, com.lantetia.apps.vo.objective.ObjectiveCommentVo objectiveCommentVo, ObjectiveCommentConverterConfig config) {
        ObjectiveCommentEntity entity = ao.get(ObjectiveCommentEntity.class, objectiveCommentVo.getId());
        if(entity != null) {
            entity.setComment(objectiveCommentVo.getComment());
            // Only non-null fields overwrite stored values, so a null in the request keeps the
            // existing value rather than clearing it. The message is the exception and is always
            // replaced.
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

        // Runs even when no comment exists for the id, in which case a null entity is passed to
        // the converter. Existing sharing rows are always deleted before new ones are created, so
        // the stored sharing list matches the request exactly.
        ObjectiveComment objectiveComment = ObjectiveCommentConverter.toObjectiveCommentImpl(entity, config);
        this.deleteObjectiveCommentUsers(objectiveComment.getId());
        this.createObjectiveCommentRelatedEntries(objectiveCommentVo, objectiveComment);
        return objectiveComment;
    }

    /**
     * Removes every sharing row of the comment one by one. No rows found means nothing happens.
     */
    private void deleteObjectiveCommentUsers(Long objectiveCommentId) {
        Query query = Query.select().where("obj_comment_id".toUpperCase() + " = ? ", objectiveCommentId);
        ObjectiveCommentSharingEntity[] entities = ao.find(ObjectiveCommentSharingEntity.class, query);

        for (ObjectiveCommentSharingEntity entity: entities) {
            ao.delete(new RawEntity[]{entity});
        }
    }

}
