package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.server.converter.ObjectiveCommentConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.objective.CustomFieldHistoryVo;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.OKRActivity;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheLoader;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.DBParam;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {

    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
    
    private final ActiveObjects ao;

    private final TransactionalExecutorFactory executorFactory;
    
    /**
     * Builds the correlated subquery that ties an activity row (alias "a") to a comment row, for
     * add-comment and update-comment activities only. Parameters are appended to
     * paramObjCommentSubQuery in the order their "?" marks appear: the two activity types, then
     * the sharing values, then the permission values. The returned SQL has the sharing subquery
     * already inlined.
     */
    private String buildObjectiveCommentActivitySubquery(Connection connection, User loggedInUser, List<Object> paramObjCommentSubQuery, ViewPermFilter vpfComment, boolean unitVisibilityEnabled) throws SQLException{
        String commentAlias = "oc.";
        JdbcQuery okrCommentSubQuery = new JdbcQuery(connection, ao, commentAlias + "id".toUpperCase(), false);
        okrCommentSubQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc").alias(ObjectiveEntity.class, "obj");
        okrCommentSubQuery.join(ObjectiveEntity.class, commentAlias + "objective_id".toUpperCase()+ " = obj." + "id".toUpperCase());
        StringBuilder okrCmntSubQueryWhere = new StringBuilder(commentAlias).append("id".toUpperCase()).append(" = ")
                .append("a.").append(okrCommentSubQuery.processId("child_entity_id".toUpperCase())).append(" AND ")
                .append("a.").append("activity_type".toUpperCase()).append(" IN ( ").append("?, ?)");
        paramObjCommentSubQuery.add(ActivityTypeEnum.ADD_COMMENT.getType());
        paramObjCommentSubQuery.add(ActivityTypeEnum.UPDATE_COMMENT.getType());
        
        StringBuilder commentSharingSubQuerySql = new StringBuilder();

        buildCommentSharingClause(commentSharingSubQuerySql, okrCmntSubQueryWhere, paramObjCommentSubQuery, connection, loggedInUser);

        //permission query
        buildPermissionWhereClause(connection, loggedInUser, vpfComment, okrCmntSubQueryWhere, paramObjCommentSubQuery, unitVisibilityEnabled, "obj", "$USER_EXISTS_COMMENT_SUBQUERY$", "$TEAM_EXISTS_COMMENT_SUBQUERY$");

        okrCommentSubQuery.where(okrCmntSubQueryWhere.toString(), paramObjCommentSubQuery.toArray());
        String okrCommentSubQuerySql = okrCommentSubQuery.getSql(ObjectiveCommentEntity.class);
        
        // put the comment sharing EXISTS subquery in place of its placeholder
        okrCommentSubQuerySql = CommonUtils.replaceIfExists(okrCommentSubQuerySql, "$COMMENT_SHARING_EXISTS_SUBQUERY$", commentSharingSubQuerySql.toString());

        return okrCommentSubQuerySql;
    }

    private void buildCommentSharingClause(StringBuilder commentSharingSubQuerySql, StringBuilder okrCmntSubQueryWhere, List<Object> params, Connection connection, User loggedInUser) throws SQLException {
        // A super admin gets no sharing restriction at all. A null user counts as not a super
        // admin, so it still gets the restriction.
        boolean isLoggedInUserSuperAdmin = loggedInUser != null && loggedInUser.isSuperAdmin();
        if(!isLoggedInUserSuperAdmin){

            // The three sharing options are wrapped in one parenthesised OR group so they combine
            // as a single AND term with the id and activity-type conditions already in the where
            // text.
            okrCmntSubQueryWhere.append(" AND ");
            okrCmntSubQueryWhere.append("( ");
            okrCmntSubQueryWhere.append("oc.").append("shared_with".toUpperCase()).append(" = ?");
            params.add(SharedWithOptsEnum.ALL_USERS.getId());

            okrCmntSubQueryWhere.append(" OR ");

            JdbcQuery userSubQuery = new JdbcQuery(connection, ao, "cu." + "obj_comment_id".toUpperCase(), false);
            userSubQuery.from(ObjectiveCommentSharingEntity.class).alias(ObjectiveCommentSharingEntity.class, "cu");

            List<Object> userParams = new ArrayList<>();
            StringBuilder userWhere = new StringBuilder();
            userWhere.append("cu.").append("obj_comment_id".toUpperCase());
            userWhere.append(" = ");
            userWhere.append("oc.").append(userSubQuery.processId("id".toUpperCase()));
            userWhere.append(" AND ");
            userWhere.append("cu.").append("user_id".toUpperCase()).append(" = ?");
            // A null user binds 0 here, so the statement always has a value for this "?".
            userParams.add(loggedInUser != null? loggedInUser.getId() : 0L);

            userSubQuery.where(userWhere.toString(), new Object[]{userParams});

            commentSharingSubQuerySql.append(userSubQuery.getSql(ObjectiveCommentSharingEntity.class));
            okrCmntSubQueryWhere.append(" EXISTS (").append("$COMMENT_SHARING_EXISTS_SUBQUERY$").append(")");
            // The user id is added to the outer params exactly where the EXISTS placeholder sits
            // in the where text. After the placeholder is replaced, the inlined "?" must line up
            // with this value, so keep this call between the shared_with value and the created_by
            // value.
            params.addAll(userParams);

            okrCmntSubQueryWhere.append(" OR ");
            okrCmntSubQueryWhere.append("oc.").append("created_by".toUpperCase()).append(" = ?");
            // A null user binds an empty string for the creator match.
            params.add(loggedInUser != null ? loggedInUser.getAccountId() : "");
            okrCmntSubQueryWhere.append(")");
        }
    }
    
    /**
     * Expects columns in this order: 1 to 5 as longs, 6 as the timestamp, 7 as the nullable child
     * entity id, 8 as the info text. Rows are appended to result in query order.
     */
    private void buildActivityStreamResult(Connection connection, String sql, JdbcQuery activityQuery, List<ActivityResponseVo<OKRActivity>> result) throws SQLException {
        try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
            activityQuery.setParameters(stmt);
            activityQuery.setQueryStatementProperties(stmt);
            try(ResultSet rs = stmt.executeQuery()){
                activityQuery.setQueryResultSetProperties(rs);
                while(rs.next()){
                    OKRActivity act = new OKRActivity();
                    ActivityResponseVo<OKRActivity> res = new ActivityResponseVo<OKRActivity>(rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4), null, rs.getLong(5), rs.getTimestamp(6));
                    long childEntityIdValue = rs.getLong(7);
                    // getLong returns 0 for SQL NULL, so wasNull decides whether a child id
                    // exists. It reports on the last column read, so it must come right after
                    // getLong(7) and before getString(8). Without a child id, the key result and
                    // action are never set.
                    if(!rs.wasNull()){
                        Long childEntityId = childEntityIdValue;
                        res.setChildEntityId(childEntityId);
                        setKrAndAction(res, childEntityId, act);
                    }
                    res.setInfo(rs.getString(8));
                    setObjectiveAndCommentActivity(act, res);
                    // For alignment activities the entity id is the source objective and the child
                    // id is the linked objective. The link is built only when both ends are known.
                    if(ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType().equals(res.getActivityType())
                            || ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType().equals(res.getActivityType())){
                        if(res.getChildEntityId() != null) {
                            ObjectiveLinkVo link = new ObjectiveLinkVo();
                            ObjectiveVo sourceLink = new ObjectiveVo();
                            sourceLink.setId(res.getEntityId());
                            link.setSourceObjective(sourceLink);
                            ObjectiveVo linkedLink = new ObjectiveVo();
                            linkedLink.setId(res.getChildEntityId());
                            link.setLinkObjective(linkedLink);
                            act.setLink(link);
                        }
                    }
                    // For cycle archive and restore activities, the entity id is the cycle id.
                    if(ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType().equals(res.getActivityType())
                            || ActivityTypeEnum.OKR_CYCLE_RESTORED.getType().equals(res.getActivityType())){
                        if(res.getEntityId() != null) {
                            ObjectiveCycleVo cycle = new ObjectiveCycleVo();
                            cycle.setId(res.getEntityId());
                            act.setCycle(cycle);
                        }
                    }
                    res.setEntity(act);
                    result.add(res);
                }
            }
        }
    }

    /**
     * Objective activity types take the objective from the entity id. Comment activity types take
     * the comment from the child id, and only when that id is present.
     */
    private void setObjectiveAndCommentActivity(OKRActivity act, ActivityResponseVo<OKRActivity> res) {
        if(ActivityTypeEnum.OKR_OBJECTIVE_CLONE.getType().equals(res.getActivityType()) || ActivityTypeEnum.OKR_OBJECTIVE_CARRY_FORWARD.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_OBJECTIVE_CREATED.getType().equals(res.getActivityType()) || ActivityTypeEnum.OKR_OBJECTIVE_EDITED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_OBJECTIVE_DELETED.getType().equals(res.getActivityType()) || ActivityTypeEnum.OKR_OBJECTIVE_MOVED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_OBJECTIVE_CONVERTED.getType().equals(res.getActivityType()) || ActivityTypeEnum.OKR_OBJECTIVE_PUNCH_IN.getType().equals(res.getActivityType())){
            ObjectiveVo obj = new ObjectiveVo();
            obj.setId(res.getEntityId());
            act.setObjective(obj);
        }

        if((ActivityTypeEnum.ADD_COMMENT.getType().equals(res.getActivityType()) || ActivityTypeEnum.UPDATE_COMMENT.getType().equals(res.getActivityType())) && res.getChildEntityId() != null){
            ObjectiveCommentVo cmnt = new ObjectiveCommentVo();
            cmnt.setId(res.getChildEntityId());
            act.setComment(cmnt);
        }
    }

    /**
     * Only called with a non-null child id. Key result types and key result action types both use
     * that id, each for its own object.
     */
    private void setKrAndAction(ActivityResponseVo<OKRActivity> res, Long childEntityId, OKRActivity act) {
        if(ActivityTypeEnum.OKR_KR_CREATED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_KR_EDITED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_KR_DELETED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_KR_MOVED.getType().equals(res.getActivityType())
                || ActivityTypeEnum.OKR_KR_PUNCH_IN.getType().equals(res.getActivityType())){
            KeyResultVo kr = new KeyResultVo();
            kr.setId(childEntityId);
            act.setKeyResult(kr);
        }

        if (ActivityTypeEnum.OKR_KR_ACTION_CREATED.getType().equals(res.getActivityType()) ||
            ActivityTypeEnum.OKR_KR_ACTION_DELETED.getType().equals(res.getActivityType())){
            KeyResultActionVo kra = new KeyResultActionVo();
            kra.setId(childEntityId);
            act.setKeyResultAction(kra);
        }
    }
    
    /**
     * Builds one "?" per id. For {4, 9} the clause is "ID IN ( ?, ?)" with params [4, 9]. The
     * converter config is nested so each comment is converted along with its key result, its
     * objective, the objective's team and the team's labels.
     */
    @Override
    public List<ObjectiveComment> findCommentsByIds(Long companyId, Set<Long> commentsIds) {
        List params = new ArrayList();

        StringBuilder qStr = new StringBuilder();
        qStr.append("id".toUpperCase())
            .append(" IN ( ");
        qStr.append(String.join(", ", Iterables.transform(commentsIds, Functions.constant("?"))))
                .append(")");
        params.addAll(commentsIds);

        ObjectiveCommentEntity[] result = ao.find(ObjectiveCommentEntity.class, Query.select().where(qStr.toString(), params.toArray()));
        ObjectiveCommentConverterConfig config = new ObjectiveCommentConverterConfig();
        config.setKeyResultConverterConfig(new KeyResultConverterConfig());
        ObjectiveConverterConfig objConfig = new ObjectiveConverterConfig();
        TeamConverterConfig teamConfig = new TeamConverterConfig();
        teamConfig.setLabelConverterConfig(new LabelConverterConfig());
        objConfig.setTeamConverterConfig(teamConfig);
        config.setObjectiveConverterConfig(objConfig);
        return ObjectiveCommentConverter.objCommentEntiColleToObjeCommentColle(Lists.newArrayList(result), config);
    }

    /**
     * Objective and key result are optional and stored as null when absent. The revision and the
     * custom field are dereferenced directly, so both must be set. Each row is always written with
     * action INSERTED and type CUSTOM_FIELD.
     */
    @Override
    public void saveCustomFieldHistory(Long companyId, CustomFieldHistoryVo cfHistory) {
        ao.create(ObjectiveHistoryEntity.class, new DBParam("rev_id".toUpperCase(), cfHistory.getHistoryRevision().getId()),
                new DBParam("obj_id".toUpperCase(), cfHistory.getObjective() != null ? cfHistory.getObjective().getId() : null),
                new DBParam("kr_id".toUpperCase(), cfHistory.getKeyResult() != null ? cfHistory.getKeyResult().getId() : null),
                new DBParam("custom_field_id".toUpperCase(), cfHistory.getCustomField().getId()),
                new DBParam("value".toUpperCase(), cfHistory.getHistoryValue()),
                new DBParam("action".toUpperCase(), HistoryAction.INSERTED.value()),
                new DBParam("type".toUpperCase(), HistoryTypeEnum.CUSTOM_FIELD.getType()));
    }


    /**
     * Cache loader whose key is not used. It loads the distinct issue ids of key results that are
     * not deleted and whose objective is also not deleted.
     */
    private class LinkedIssuesCacheLoader implements CacheLoader<String, Set<Long>>{

        @Override
        public Set<Long> load(String s) {
            // Read-only executor that does not require a new transaction.
            TransactionalExecutor executor = executorFactory.createExecutor(true, false);
            return executor.execute(connection -> {
                Set<Long> issueIds = new HashSet<>();
                try {
                    JdbcQuery query = new JdbcQuery(connection, ao, "kr" + "." + "issue_id".toUpperCase(), false);
                    query.from(KeyResultEntity.class).alias(KeyResultEntity.class, "kr").alias(ObjectiveEntity.class, "o");
                    StringBuilder on = new StringBuilder();
                    on.append("kr").append(".").append("objective_id".toUpperCase());
                    on.append(" = ");
                    on.append("o.").append("id".toUpperCase());
                    query.join(ObjectiveEntity.class, on.toString());
                    StringBuilder clause = new StringBuilder();
                    clause.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ?");
                    clause.append(" AND ");
                    clause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
                    List<Object> params = new ArrayList<>();
                    params.add(Boolean.FALSE);
                    params.add(Boolean.FALSE);
                    query.distinct().where(clause.toString(), params.toArray());
                    String sql = query.getSql(KeyResultEntity.class);
                    try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
                        query.setParameters(stmt);
                        query.setQueryStatementProperties(stmt);
                        try(ResultSet rs = stmt.executeQuery()){
                            query.setQueryResultSetProperties(rs);
                            while (rs.next()){
                                long issueId = rs.getLong(1);
                                issueIds.add(issueId);
                            }
                        }
                    }
                }catch (SQLException e1){
                    // An SQLException makes the loader return null. Any other exception falls
                    // through and returns the ids gathered so far.
                    logger.error("SQLException in findObjForIssueCustomFields", e1);
                    return null;
                }catch (Exception e){
                    logger.error("Exception in findObjForIssueCustomFields", e);
                }
                return issueIds;
            });
        }
    }

    /**
     * Cache loader for one issue id. It loads the objectives, not deleted, that have a non-deleted
     * key result on that issue, joined with their cycle for the issue-cache fields.
     */
    private class IssueCustomFieldsObjCacheLoader implements CacheLoader<Long, List<Objective>> {

        @Override
        public List<Objective> load(Long issueId) {
            TransactionalExecutor executor = executorFactory.createExecutor(true, false);
            return executor.execute(connection -> {
                List<Objective> result = new ArrayList<>();
                try {
                    // The select list comes from ObjectiveBuilder.getIssueCacheFields, so
                    // buildWithIssueCacheFields must read columns in that same order.
                    String fields = StringUtils.join(ObjectiveBuilder.getIssueCacheFields(), ", ");
                    JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                    query.from(ObjectiveEntity.class).
                            alias(KeyResultEntity.class, "kr").alias(ObjectiveEntity.class, "o")
                            .alias(ObjectiveCycleEntity.class, "oc");
                    StringBuilder on = new StringBuilder();
                    on.append("o.").append("id".toUpperCase());
                    on.append(" = ");
                    on.append("kr").append(".").append("objective_id".toUpperCase());
                    query.join(KeyResultEntity.class, on.toString());
                    on = new StringBuilder();
                    on.append("o.").append("objective_cycle_id".toUpperCase());
                    on.append(" = ");
                    on.append("oc.").append("id".toUpperCase());
                    query.join(ObjectiveCycleEntity.class, on.toString());
                    StringBuilder clause = new StringBuilder();
                    clause.append("kr").append(".").append("issue_id".toUpperCase()).append(" = ?");
                    clause.append(" AND ");
                    clause.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ?");
                    clause.append(" AND ");
                    clause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
                    List<Object> params = new ArrayList<>();
                    params.add(issueId);
                    params.add(Boolean.FALSE);
                    params.add(Boolean.FALSE);
                    query.where(clause.toString(), params.toArray());
                    // Keyed by objective id and holding the same instances as result, so the
                    // shared users and teams set below are visible through the returned list.
                    Map<Long, Objective> objMap = new HashMap<>();
                    String sql = query.getSql(ObjectiveEntity.class);
                    try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                        query.setParameters(stmt);
                        query.setQueryStatementProperties(stmt);
                        try (ResultSet rs = stmt.executeQuery()) {
                            query.setQueryResultSetProperties(rs);
                            while (rs.next()) {
                                Objective obj = ObjectiveBuilder.buildWithIssueCacheFields(rs);
                                result.add(obj);
                                objMap.put(obj.getId(), obj);
                            }
                        }
                    }
                    // Runs after the result set is closed, on the same connection. If any step
                    // fails, the error is logged and the objectives collected so far are returned,
                    // possibly without shared users or teams.
                    setSharedUsers(connection, objMap);
                    setSharedTeams(connection, objMap);
                }catch (Exception e){
                    logger.error("Error in IssueCustomFieldsObjCacheLoader.load", e);
                }
                return result;
            });
        }
    }

}
