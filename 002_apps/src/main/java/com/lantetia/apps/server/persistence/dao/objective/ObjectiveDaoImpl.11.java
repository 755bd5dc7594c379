package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCycleConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.converter.ObjectiveCommentConverter;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.converter.ObjectiveRelationConverter;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveCommentBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveRelationEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.objective.CommentFilter;
import com.lantetia.apps.vo.objective.ObjectiveRelationVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    private final TransactionalExecutorFactory executorFactory;

    private final SettingDao<Setting> settingDao;

    @Override
    public Page<ObjectiveComment> getComments(Long companyId, Pageable pageable, CommentFilter filter, User loggedInUser, ViewPermFilter vpf, ObjectiveCommentConverterConfig commentConverterConfig) {
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        // A missing setting, or any value other than "true" in any case, leaves units disabled.
        boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        // The executor is read-only and joins an existing transaction rather than requiring a new
        // one.
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Page<ObjectiveComment> result = executor.execute(connection -> {
            String fieldsStr = StringUtils.join(ObjectiveCommentBuilder.getFields(), ",");
            List<ObjectiveComment> resultList = new ArrayList<>();
            int total = 0;
            try {
                JdbcQuery objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                objCommentQuery
                        .from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "oc");
                StringBuilder on = new StringBuilder();
                on.append("oc").append(".").append("user_id".toUpperCase()).append(" = ").append("u").append(".").append("id".toUpperCase());
                // A LEFT join keeps comments whose user row is missing. The aliases used in the
                // join text must match the aliases given by alias().
                objCommentQuery.join(UserEntity.class, on.toString(), "LEFT");
                objCommentQuery.alias(UserEntity.class, "u");

                on = new StringBuilder();
                on.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("o").append(".").append("id".toUpperCase());
                objCommentQuery.join(ObjectiveEntity.class, on.toString());
                objCommentQuery.alias(ObjectiveEntity.class, "o");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                final StringBuilder commentSharingSubQuerySql = new StringBuilder();
                // Both builders append to the same where text and parameter list, and parameters
                // are bound by position. Calling them in another order, or adding a condition
                // between them, would shift every value onto the wrong placeholder.
                buildCommentWhereClause(connection, whereClause, params, loggedInUser, filter, commentSharingSubQuerySql);

                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params, unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

                StringBuilder orderClause = new StringBuilder();

                // The sort is fixed to ascending creation time. Only CREATED is turned into SQL,
                // so any other property added here would be silently dropped from the order
                // clause.
                Sort sort = Sort.by(Sort.Direction.ASC, "created".toUpperCase());

                for (Sort.Order order : sort) {
                    String by = order.getProperty();
                    Sort.Direction dir = order.getDirection();
                    if ("CREATED".equals(by)) {
                        orderClause.append("oc." + "created".toUpperCase() + " ").append(dir.name());
                    }
                }

                objCommentQuery.where(whereClause.toString(), params.toArray());

                String sql = objCommentQuery.getSql(ObjectiveCommentEntity.class, true);

                // Placeholders are replaced only after getSql has rendered the text, so they
                // survive into it unescaped. The same replacements are repeated below because the
                // SQL is rendered again after limit, offset and order are set.
                sql = CommonUtils.replaceIfExists(sql, "$COMMENT_SHARING_EXISTS_SUBQUERY$", commentSharingSubQuerySql.toString());
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);

                // getCommentCount takes the first column of the first row as the total. The SQL
                // built with the extra true argument must put the count there. Zero skips the
                // second query and yields an empty page.
                total = getCommentCount(connection, objCommentQuery, sql);
                if (total > 0) {
                    // Always read the most recent page-size comments, ending at the last one
                    int offset = (int) pageable.getOffset();
                    // The incoming page offset is overwritten, so every page number returns the
                    // same rows. With 25 matching comments and a page size of 10, the offset is 15
                    // and rows 16 to 25 come back in ascending creation order, oldest of the ten
                    // first.
                    offset = total - pageable.getPageSize();
                    // With fewer comments than the page size, such as 4 against 10, the offset
                    // would be -6, so it is clamped to 0 and all 4 rows come back.
                    if (offset < 0)
                        offset = 0;
                    objCommentQuery.limit(pageable.getPageSize()).offset(offset);
                    objCommentQuery.order(orderClause.toString());


                    sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);

                    sql = CommonUtils.replaceIfExists(sql, "$COMMENT_SHARING_EXISTS_SUBQUERY$", commentSharingSubQuerySql.toString());

                    sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);

                    getObjectiveComments(connection, objCommentQuery, sql, resultList);
                }
            } catch (Exception e) {
                logger.error("Exception in getComments", e);
            }

            final Page<ObjectiveComment> p = new PageImpl<ObjectiveComment>(resultList, pageable, total);
            return p;
        });

        // Shared users are loaded after the transaction, and only when a shared-users config is
        // supplied. This costs one query per comment plus one user lookup per sharing row.
        if (commentConverterConfig.getSharedUsersConverterConfig() != null) {
            for (ObjectiveComment comment : result.getContent()) {
                setCommentSharings(comment, commentConverterConfig.getSharedUsersConverterConfig());
            }
        }

        return result;
    }

    /**
     * This returns 0 when the query yields no row. The parameters bound are the same list used for
     * the page query.
     */
    private int getCommentCount(Connection connection, JdbcQuery objCommentQuery, String sql) throws SQLException {
        int total = 0;
        try (PreparedStatement stmtCount = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            objCommentQuery.setParameters(stmtCount);
            try (ResultSet rsCount = stmtCount.executeQuery()) {
                total = rsCount.next() ? rsCount.getInt(1) : 0;
            }
        }
        return total;
    }

    private void buildCommentWhereClause(Connection connection, StringBuilder whereClause, List<Object> params, User loggedInUser, CommentFilter filter, StringBuilder commentSharingSubQuerySql) throws SQLException {
        // Comments on deleted objectives are always excluded, whatever the filter.
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(false);

        buildCommentSharingClause(commentSharingSubQuerySql, whereClause, params, connection, loggedInUser);

        // When a key result id is given, the objective id is ignored. When neither is given, only
        // the deleted, sharing and permission conditions restrict the result.
        if (filter.getKeyResultId() != null) {
            whereClause.append(" AND ");
            whereClause.append("oc.").append("okr_id".toUpperCase()).append(" = ?");
            params.add(filter.getKeyResultId());
        }

        if (filter.getObjectiveId() != null && filter.getKeyResultId() == null) {
            whereClause.append(" AND ");
            whereClause.append("oc.").append("objective_id".toUpperCase()).append(" = ?");
            params.add(filter.getObjectiveId());

            whereClause.append(" AND ");
            // An objective filter excludes comments tied to a key result.
            whereClause.append("oc.").append("okr_id".toUpperCase()).append(" IS NULL ");
        }
    }

    private void getObjectiveComments(Connection connection, JdbcQuery objCommentQuery, String sql, List<ObjectiveComment> resultList) throws SQLException {
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            objCommentQuery.setParameters(stmt);
            objCommentQuery.setQueryStatementProperties(stmt);
            try (ResultSet rs = stmt.executeQuery()) {
                objCommentQuery.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    ObjectiveComment objComment = ObjectiveCommentBuilder.build(rs);
                    resultList.add(objComment);
                }
            }
        }
    }

    /**
     * Each sharing row's user is read again by id, so the converter works on a fully loaded
     * UserEntity.
     */
    private void setCommentSharings(ObjectiveComment objComment, UserConverterConfig userConverterConfig) {
        Set<User> users = new HashSet<User>();
        Query query = Query.select()
                .where("obj_comment_id".toUpperCase() + " = ? ", objComment.getId());
        final ObjectiveCommentSharingEntity[] userEntities = ao.find(ObjectiveCommentSharingEntity.class, query);
        for (ObjectiveCommentSharingEntity entity : userEntities) {
            UserEntity user = ao.get(UserEntity.class, entity.getUser().getId());
            users.add(UserConverter.userEntityToVo(user, userConverterConfig));
        }
        objComment.setSharedUsers(users);
    }

    @Override
    public List<ObjectiveComment> findAllObjectiveComments(Long companyId, Long objectiveId) {
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<ObjectiveComment> result = new ArrayList<>();
            try {
                String fields = String.join(", ", ObjectiveCommentBuilder.getFields());
                JdbcQuery objectiveCommentQuery = new JdbcQuery(connection, ao, fields, false);
                objectiveCommentQuery
                        .from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "oc");
                StringBuilder on = new StringBuilder();
                on.append("oc").append(".").append("user_id".toUpperCase());
                on.append(" = ");
                on.append("u").append(".").append("id".toUpperCase());
                objectiveCommentQuery.join(UserEntity.class, on.toString(), "LEFT");
                objectiveCommentQuery.alias(UserEntity.class, "u");
                StringBuilder whereClause = new StringBuilder();
                // Objective-level comments have both OKR_ID and KR_TYPE null.
                // getObjectiveCommentsCount uses the same condition, so the two stay in step only
                // while both are changed together.
                whereClause.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("?");
                whereClause.append(" AND ");
                whereClause.append("oc").append(".").append("okr_id".toUpperCase()).append(" ").append("IS NULL");
                whereClause.append(" AND ");
                whereClause.append("oc").append(".").append("kr_type".toUpperCase()).append(" ").append("IS NULL");
                objectiveCommentQuery.where(whereClause.toString(), objectiveId);
                String sql = objectiveCommentQuery.getSql(ObjectiveCommentEntity.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    objectiveCommentQuery.setParameters(stmt);
                    objectiveCommentQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        objectiveCommentQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            ObjectiveComment objComment = ObjectiveCommentBuilder.build(rs);
                            result.add(objComment);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in findAllObjectiveComments", e);
            }
            return result;
        });
    }

    @Override
    public List<ObjectiveComment> findAllKeyResultComments(Long companyId, Long objectiveId, Long keyResultId) {
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<ObjectiveComment> result = new ArrayList<>();
            try {
                String fields = String.join(", ", ObjectiveCommentBuilder.getFields());
                JdbcQuery keyResultCommentQuery = new JdbcQuery(connection, ao, fields, false);
                keyResultCommentQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc");
                StringBuilder on = new StringBuilder();
                on.append("oc").append(".").append("user_id".toUpperCase());
                on.append(" = ");
                on.append("u").append(".").append("id".toUpperCase());
                keyResultCommentQuery.join(UserEntity.class, on.toString(), "LEFT");
                keyResultCommentQuery.alias(UserEntity.class, "u");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                whereClause.append("oc").append(".").append("objective_id".toUpperCase()).append(" = ").append("?");
                params.add(objectiveId);
                whereClause.append(" AND ");
                whereClause.append("oc").append(".").append("okr_id".toUpperCase()).append(" = ").append("?");
                params.add(keyResultId);
                whereClause.append(" AND ");
                // Key result comments are those with the given OKR_ID and a non-null KR_TYPE.
                whereClause.append("oc").append(".").append("kr_type".toUpperCase()).append(" ").append("IS NOT NULL");
                keyResultCommentQuery.where(whereClause.toString(), params.toArray());
                String sql = keyResultCommentQuery.getSql(ObjectiveCommentEntity.class);
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    keyResultCommentQuery.setParameters(stmt);
                    keyResultCommentQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        keyResultCommentQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            ObjectiveComment objComment = ObjectiveCommentBuilder.build(rs);
                            result.add(objComment);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error in findAllKeyResultComments", e);
            }
            return result;
        });
    }

    @Override
    public ObjectiveComment findObjectiveCommentById(Long companyId, Long commentId, ObjectiveCommentConverterConfig config) {
        ObjectiveCommentEntity entity = ao.get(ObjectiveCommentEntity.class, commentId);
        ObjectiveComment objComment = ObjectiveCommentConverter.toObjectiveCommentImpl(entity, config);
        // When the converter yields null, for example for an unknown id, null is returned with no
        // sharing lookup.
        if (objComment != null) {
            Set<User> users = new HashSet<>();
            Query query = Query.select()
                    .where("obj_comment_id".toUpperCase() + " = ? ", objComment.getId());
            final ObjectiveCommentSharingEntity[] userEntities = ao.find(ObjectiveCommentSharingEntity.class, query);
            for (ObjectiveCommentSharingEntity cu : userEntities) {
                UserEntity userEntity = cu.getUser();
                users.add(new UserVo(userEntity.getId(), null, userEntity.getKey(), userEntity.getKey(), null, userEntity.getDisplayName()));
            }
            objComment.setSharedUsers(users);
        }
        return objComment;
    }

    @Override
    public void deleteObjectiveComment(Long companyId, Long commentId) {
        ObjectiveCommentEntity entity = ao.get(ObjectiveCommentEntity.class, commentId);
        if (entity != null) {
            // Sharing rows reference the comment through OBJ_COMMENT_ID, so they are removed
            // before the comment itself.
            deleteObjectiveCommentUsers(commentId);
            ao.delete(entity);
        }
    }

    @Override
    public Long getObjectiveCommentsCount(Long companyId, Long objectiveId) {
        List<Object> paramArray = new ArrayList<>();
        paramArray.add(objectiveId);
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("objective_id".toUpperCase()).append(" = ? ").append(" AND ");
        whereClause.append("okr_id".toUpperCase()).append(" IS NULL ").append(" AND ");
        whereClause.append("kr_type".toUpperCase()).append(" IS NULL ");
        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        // The count covers objective-level comments only and does not apply deleted or sharing
        // rules.
        return Long.valueOf(ao.count(ObjectiveCommentEntity.class, q));
    }

    @Override
    public List<Objective> getObjectivesInCycle(Long cycleId, ObjectiveConverterConfig config) {
        List<Object> paramArray = new ArrayList<>();
        paramArray.add(cycleId);
        paramArray.add(Boolean.FALSE);
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ").append(" AND ");
        // Only objectives not flagged deleted in the given cycle are returned.
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
        ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
        return ObjectiveConverter.objEntiColleToObjeColle(lst, config);
    }

    @Override
    public List<Objective> getDueDatePassedObjectives(Long companyId, Date userLocalDate, List<Long> statuses, Long cycleId) {
        List<Object> paramArray = new ArrayList<>();
        StringBuilder whereClause = new StringBuilder();
        // One "?" is written per status. For example, three statuses give "STATUS IN ( ?, ?, ?)".
        // The statuses must be non-empty, because an empty list produces "STATUS IN ( )".
        String commaList = String.join(", ", Iterables.transform(statuses, Functions.constant("?")));
        whereClause.append("status".toUpperCase()).append(" IN ( ").append(commaList).append(")");
        // Parameter order must follow placeholder order: the statuses first, then the deleted
        // flag, the date and the optional cycle.
        paramArray.addAll(statuses);
        whereClause.append(" AND ");
        whereClause.append("is_deleted".toUpperCase()).append(" = ? ");
        paramArray.add(Boolean.FALSE);
        whereClause.append(" AND ");
        // The comparison is strict, so an objective due exactly at userLocalDate is not yet
        // counted as passed.
        whereClause.append("due_date".toUpperCase()).append(" < ? ");
        paramArray.add(userLocalDate);
        // A null cycleId searches objectives in all cycles.
        if (cycleId != null) {
            whereClause.append(" AND ");
            whereClause.append("objective_cycle_id".toUpperCase()).append(" = ? ");
            paramArray.add(cycleId);
        }
        Query q = Query.select().where(whereClause.toString(), paramArray.toArray());
        ObjectiveEntity[] entities = ao.find(ObjectiveEntity.class, q);
        ArrayList<ObjectiveEntity> lst = Lists.newArrayList(entities);
        // The converter config is built here, with a cycle config, instead of being taken from the
        // caller.
        ObjectiveConverterConfig objectiveConverterConfig = new ObjectiveConverterConfig();
        objectiveConverterConfig.setObjectiveCycleConverterConfig(new ObjectiveCycleConverterConfig());
        return ObjectiveConverter.objEntiColleToObjeColle(lst, objectiveConverterConfig);
    }

    @Override
    public ObjectiveRelation addObjectiveRelation(Long companyId, ObjectiveRelationVo objectiveRelationVo) {
        ObjectiveRelationEntity entity = ao.create(ObjectiveRelationEntity.class,
                new DBParam("relation_type".toUpperCase(), objectiveRelationVo.getRelationType()),
                new DBParam("source_id".toUpperCase(), (objectiveRelationVo.getSourceId() != null ? objectiveRelationVo.getSourceId() : null)),
                new DBParam("link_id".toUpperCase(), (objectiveRelationVo.getLinkId() != null ? objectiveRelationVo.getLinkId() : null))
        );
        // Audit fields are set after the row is created, using the current authentication context.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        ObjectiveRelationConverterConfig config = new ObjectiveRelationConverterConfig();
        config.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
        config.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
        ObjectiveRelation objectiveRelation = ObjectiveRelationConverter.toObjectiveRelationImpl(entity, config);
        // A history entry marked INSERTED is recorded for every relation created through this
        // method.
        createObjectiveRelationHistory(objectiveRelation, HistoryAction.INSERTED);
        return objectiveRelation;
    }

}
