package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.enums.OkrPieChartAttributesEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.activity.ActivityEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.objective.OKRActivity;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
    private final ActiveObjects ao;

    private final TransactionalExecutorFactory executorFactory;

    private final SettingDao<Setting> settingDao;

    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

    /**
     * Builds the SELECT list for one pie-chart bucket: the bucket key, an optional label column,
     * and a count. DUE_DATE and PROGRESS select selectVal as a quoted literal, so every row in
     * that query falls under one label.
     */
    private String getPieChartSelectClause(Connection connection, OkrPieChartAttributesEnum attribute, String selectVal) throws SQLException {

        // Used only for processId on the counted column.
        JdbcQuery q = new JdbcQuery(connection, ao, "ID", false);

        StringBuilder str = new StringBuilder();
        switch (attribute){
            case OWNER:
                str.append("u.").append("id".toUpperCase()).append(", ")
                        .append("u.").append("display_name".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case OBJ_CYCLE:
                str.append("oc.").append("id".toUpperCase()).append(", ")
                        .append("oc.").append("title".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case LABELS:
                str.append("l.").append("id".toUpperCase()).append(", ")
                        .append("l.").append("name".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case STATUS:
                str.append("o.").append("status".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                    break;
            case KR_TYPE:
                // KR_TYPE counts key-result ids, not objective ids.
                str.append("kr.").append("okr_type".toUpperCase()).append(", ")
                        .append(" COUNT(").append("kr.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case DUE_DATE:
                str.append("'").append(selectVal).append("', ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case PROGRESS:
                str.append("'").append(selectVal).append("', ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                    break;
            case CONF_SCORE:
            case CONF_STATUS:
                str.append("o.").append("conf_status".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
            case TEAM:
                str.append("t.").append("id".toUpperCase()).append(", ")
                        .append("t.").append("name".toUpperCase()).append(", ")
                        .append(" COUNT(").append("o.").append(q.processId("id".toUpperCase())).append(")");
                break;
        }

        return str.toString();
    }

    /**
     * Yields the GROUP BY columns that match the non-aggregate columns of the select clause.
     * DUE_DATE and PROGRESS have no case here and yield an empty string.
     */
    private String getPieChartGroupClause(JdbcQuery q, OkrPieChartAttributesEnum attribute){

        StringBuilder str = new StringBuilder();
        switch (attribute){
            case OWNER:
                str.append("u.").append(q.processId("id".toUpperCase())).append(", ")
                        .append("u.").append(q.processId("display_name".toUpperCase()));
                break;
            case OBJ_CYCLE:
                str.append("oc.").append(q.processId("id".toUpperCase())).append(", ")
                        .append("oc.").append(q.processId("title".toUpperCase()));
                break;
            case LABELS:
                str.append("l.").append(q.processId("id".toUpperCase())).append(", ")
                        .append("l.").append(q.processId("name".toUpperCase()));
                break;
            case STATUS:
                // STATUS groups on one column because the select clause has no separate label for
                // it.
                str.append("o.").append(q.processId("status".toUpperCase()));
                break;
            case KR_TYPE:
                str.append("kr.").append(q.processId("okr_type".toUpperCase()));
                break;
            case CONF_SCORE:
            case CONF_STATUS:
                str.append("o.").append(q.processId("conf_status".toUpperCase()));
                break;
            case TEAM:
                str.append("t.").append(q.processId("id".toUpperCase())).append(", ")
                        .append("t.").append(q.processId("name".toUpperCase()));
                break;
        }

        return str.toString();
    }

    @Override
    public Map<Long, List<ObjectiveGrade>> getGradesByObjId(Long companyId, Long objectiveId) {
        // Read-only executor that does not demand a new transaction.
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        return executor.execute(connection -> {
            Map<Long, List<ObjectiveGrade>> gradesMap = new HashMap<>();
            try {
                List<Object> params = new ArrayList<>();
                StringBuilder whereClause = new StringBuilder();
                gradesByObjIdWhereClause(whereClause, params, objectiveId);

                gradesMap = getGrades(connection, whereClause, params, null, null);
            } catch (SQLException e){
                logger.error("Error in getGradesByObjId api", e);
            }
            return gradesMap;
        });
    }

    /**
     * Soft-deleted objectives are left out. The caller's query must expose both the "og" and "o"
     * aliases. Parameters are bound in the order objective id, then false.
     */
    private void gradesByObjIdWhereClause(StringBuilder whereClause, List<Object> params, Long objectiveId){
        whereClause.append("og").append(".").append("objective_id".toUpperCase()).append(" = ? ");
        params.add(objectiveId);

        whereClause.append(" AND ");
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(false);
    }

    @Override
    public Page<ActivityResponseVo<OKRActivity>> getActivityStream(Long companyId, User loggedInUser, PageRequest pageReq, ViewPermFilter vpf) {

        // Only an explicit FALSE from the permission check returns the empty page; any other
        // result goes on to the query.
        if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
            return new PageImpl<>(Collections.emptyList(), pageReq, 0L);
        }
        final Optional<Setting> visibilityOpt = settingDao.findByKey(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        // A missing setting, or any value other than "true" in any letter case, leaves units
        // disabled.
        final boolean unitsEnabled = visibilityOpt.map(Setting::getValue).map(Boolean::parseBoolean).orElse(false);
        // Read-only executor that does not demand a new transaction.
        final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(conn -> {
            List<ActivityResponseVo<OKRActivity>> result = new ArrayList<>();
            int total = 0;
            StringBuilder fieldsStr = new StringBuilder();
            fieldsStr.append("a.").append("id".toUpperCase()).append(", ")
                    .append("a.").append("actor_id".toUpperCase()).append(", ")
                    .append("a.").append("entity_id".toUpperCase()).append(", ")
                    .append("a.").append("entity_type".toUpperCase()).append(", ")
                    .append("a.").append("activity_type".toUpperCase()).append(", ")
                    .append("a.").append("created".toUpperCase()).append(", ")
                    .append("a.").append("child_entity_id".toUpperCase()).append(", ")
                    .append("a.").append("info".toUpperCase());

            try {
                JdbcQuery query = new JdbcQuery(conn, ao, fieldsStr.toString(), false);
                query.from(ActivityEntity.class).alias(ActivityEntity.class, "a");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                whereClause.append("a.").append("entity_type".toUpperCase()).append(" = ? ");
                params.add(EntityTypeEnum.OKR.getType());
                whereClause.append(" AND ");
                whereClause.append("( ");
                List<Object> paramObjectiveSubQuery = new ArrayList<>();
                String objectiveSubQuerySql = buildObjectiveActivitySubquery(conn, loggedInUser,
                        paramObjectiveSubQuery, vpf, unitsEnabled);
                // The subquery is inlined later through this placeholder, so its parameters are
                // appended here, in the same order as the placeholder sits in the WHERE text. The
                // OR branches and their addAll calls must stay in step or the positional ? values
                // bind to the wrong columns.
                whereClause.append("a.").append("entity_id".toUpperCase()).append(" IN ( ").append("$OBJECTIVE_EXISTS_SUBQUERY$").append(")");
                params.addAll(paramObjectiveSubQuery);

                whereClause.append(" OR ");
                List<Object> paramObjCommentSubQuery = new ArrayList<>();
                // Each branch gets its own copy of the filter, so each keeps its own team and user
                // permission subqueries. They are swapped in under separate placeholder names
                // below.
                ViewPermFilter vpfComment = ViewPermFilter.populate(vpf);
                String objectiveCommentSubQuerySql = buildObjectiveCommentActivitySubquery(conn, loggedInUser,
                        paramObjCommentSubQuery, vpfComment, unitsEnabled);
                whereClause.append("a.").append("child_entity_id".toUpperCase()).append(" IN ( ").append("$OBJECTIVE_COMMENT_SUBQUERY$").append(")");
                params.addAll(paramObjCommentSubQuery);

                whereClause.append(" OR ");
                List<Object> paramObjectiveLinkSubQuery = new ArrayList<>();
                ViewPermFilter vpfLink = ViewPermFilter.populate(vpf);
                String objectiveLinkSubQuerySql = buildObjectiveLinkActivitySubquery(conn, loggedInUser,
                        paramObjectiveLinkSubQuery, vpfLink, unitsEnabled);
                whereClause.append("a.").append("child_entity_id".toUpperCase()).append(" IN ( ").append("$OBJECTIVE_LINK_SUBQUERY$").append(")");
                params.addAll(paramObjectiveLinkSubQuery);

                whereClause.append(" OR ");
                List<Object> paramObjCycleSubQuery = new ArrayList<>();
                String objCycleSubQuerySql = buildObjCycleActivitySubquery(conn, paramObjCycleSubQuery);
                whereClause.append("a.").append("entity_id".toUpperCase()).append(" IN ( ").append("$OBJECTIVE_CYCLE_SUBQUERY$").append(")");
                params.addAll(paramObjCycleSubQuery);
                whereClause.append(")");

                query.where(whereClause.toString(), params.toArray());
                query.limit(pageReq.getPageSize()).offset((int) pageReq.getOffset());


                // The count SQL is taken before ORDER BY is added, so the count query carries no
                // ordering.
                String countSql = query.getSql(ActivityEntity.class, true);
                StringBuilder orderClause = new StringBuilder();
                orderClause.append("a.").append("created".toUpperCase()).append(" DESC");
                query.order(orderClause.toString());

                String sql = query.getSql(ActivityEntity.class);

                // The placeholders are swapped for the real subqueries once the outer SQL is built
                if (sql.indexOf("$OBJECTIVE_EXISTS_SUBQUERY$") != -1) {
                    sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_EXISTS_SUBQUERY$", objectiveSubQuerySql);
                    countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_EXISTS_SUBQUERY$", objectiveSubQuerySql);
                }
                if (sql.indexOf("$OBJECTIVE_COMMENT_SUBQUERY$") != -1) {
                    sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_COMMENT_SUBQUERY$", objectiveCommentSubQuerySql);
                    countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_COMMENT_SUBQUERY$", objectiveCommentSubQuerySql);
                }

                if (sql.indexOf("$OBJECTIVE_LINK_SUBQUERY$") != -1) {
                    sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_LINK_SUBQUERY$", objectiveLinkSubQuerySql);
                    countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_LINK_SUBQUERY$", objectiveLinkSubQuerySql);
                }
                if (sql.indexOf("$OBJECTIVE_CYCLE_SUBQUERY$") != -1) {
                    sql = CommonUtils.replaceIfExists(sql, "$OBJECTIVE_CYCLE_SUBQUERY$", objCycleSubQuerySql);
                    countSql = CommonUtils.replaceIfExists(countSql, "$OBJECTIVE_CYCLE_SUBQUERY$", objCycleSubQuerySql);
                }

                // This must run after the subquery placeholders are replaced. The permission
                // placeholders only appear in the SQL once the subquery text has been inlined.
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);

                sql = replacePermissionCommentSubQueries(vpfComment.getPermTeamSubQuery(), vpfComment.getPermUserSubQuery(), sql);
                countSql = replacePermissionCommentSubQueries(vpfComment.getPermTeamSubQuery(), vpfComment.getPermUserSubQuery(), countSql);

                sql = replacePermissionLinkSubQueries(vpfLink.getPermTeamSubQuery(), vpfLink.getPermUserSubQuery(), sql);
                countSql = replacePermissionLinkSubQueries(vpfLink.getPermTeamSubQuery(), vpfLink.getPermUserSubQuery(), countSql);

                try (final PreparedStatement stmtCount = conn.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
                    // Both statements get the same parameter list, because both went through
                    // identical placeholder replacement and hold the same ? markers in the same
                    // order.
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    // When the count is zero, the page query is skipped and the result stays
                    // empty.
                    if (total > 0) {
                        buildActivityStreamResult(conn, sql, query, result);
                    }
                }

            } catch (SQLException e) {
                // On an SQL error the page still returns, with whatever rows and total were read
                // before the failure.
                logger.error("Exception in getActivityStream", e);
            }
            // The page is rebuilt from page number and size only, so any sort on the incoming
            // request is not carried over.
            PageRequest pageRequest = PageRequest.of(pageReq.getPageNumber(), pageReq.getPageSize());
            return new PageImpl<>(result, pageRequest, total);
        });
    }

    /**
     * Returns SQL selecting objective ids the user may view, with the parameters appended to
     * paramObjectiveSubQuery. The returned SQL still contains the user and team placeholders,
     * which the caller must replace.
     */
    private String buildObjectiveActivitySubquery(Connection connection, User loggedInUser,
                                                  List<Object> paramObjectiveSubQuery, ViewPermFilter vpf, boolean unitVisibilityEnabled) throws SQLException {

        JdbcQuery okrSubQuery = new JdbcQuery(connection, ao, "o." + "id".toUpperCase(), false);
        okrSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");
        StringBuilder objSubWhere = new StringBuilder();
        // This is a correlated subquery. It relies on the outer activity table being aliased "a".
        objSubWhere.append("o.").append("id".toUpperCase()).append(" = a.").append(okrSubQuery.processId("entity_id".toUpperCase()));
        buildPermissionWhereClause(connection, loggedInUser, vpf, objSubWhere, paramObjectiveSubQuery, unitVisibilityEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
        List<Long> activityTypes =  Arrays.asList(
                ActivityTypeEnum.OKR_OBJECTIVE_CLONE.getType(), ActivityTypeEnum.OKR_OBJECTIVE_CARRY_FORWARD.getType(), ActivityTypeEnum.OKR_OBJECTIVE_CREATED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_EDITED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_DELETED.getType(),
                ActivityTypeEnum.OKR_OBJECTIVE_MOVED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_CONVERTED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_PUNCH_IN.getType(),
                ActivityTypeEnum.OKR_KR_CREATED.getType(), ActivityTypeEnum.OKR_KR_EDITED.getType(), ActivityTypeEnum.OKR_KR_DELETED.getType(), ActivityTypeEnum.OKR_KR_MOVED.getType(),
                ActivityTypeEnum.OKR_KR_PUNCH_IN.getType(), ActivityTypeEnum.OKR_KR_ACTION_CREATED.getType(), ActivityTypeEnum.OKR_KR_ACTION_DELETED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType(), ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType());
        // One ? per activity type. The current list of 17 types gives "?, ?, ... ?" with 17
        // markers.
        objSubWhere.append(" AND ").append("(").append("a.").append("activity_type".toUpperCase())
                .append(" IN ( ")
                .append(String.join( ", ", Iterables.transform(activityTypes, Functions.constant("?"))))
                .append(")");
        // The type values follow the permission parameters, because the IN list is appended after
        // the permission clause in the WHERE text.
        paramObjectiveSubQuery.addAll(activityTypes);
        objSubWhere.append(") ");
        okrSubQuery.where(objSubWhere.toString(), new Object[]{paramObjectiveSubQuery});

        return okrSubQuery.getSql(ObjectiveEntity.class);
    }

    /**
     * Returns SQL selecting cycle ids tied to archive or restore activities. It adds exactly two
     * parameters.
     */
    private String buildObjCycleActivitySubquery(Connection connection, List<Object> paramObjCycleSubQuery) throws SQLException {
        String objCycleAlias = "ocl" +  ".";
        JdbcQuery objCycleSubQuery = new JdbcQuery(connection, ao, objCycleAlias + "id".toUpperCase(), false);
        objCycleSubQuery.from(ObjectiveCycleEntity.class).alias(ObjectiveCycleEntity.class, "ocl");
        // Cycle archive and restore activities are matched by cycle id alone, with no permission
        // filter. The two ? take exactly the two types added below.
        StringBuilder objCycleSubQueryWhere = new StringBuilder(objCycleAlias).append("id".toUpperCase()).append(" = ")
                .append("a.").append(objCycleSubQuery.processId("entity_id".toUpperCase()))
                .append(" AND ").append("a.").append("activity_type".toUpperCase())
                .append(" IN ( ").append("?, ?)");
        paramObjCycleSubQuery.add(ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType());
        paramObjCycleSubQuery.add(ActivityTypeEnum.OKR_CYCLE_RESTORED.getType());
        objCycleSubQuery.where(objCycleSubQueryWhere.toString(), paramObjCycleSubQuery.toArray());
        return objCycleSubQuery.getSql(ObjectiveCycleEntity.class);
    }


    /**
     * Returns SQL selecting aligned objective ids, matched on the activity's child entity id,
     * limited to alignment added or removed events and filtered by the link permission filter.
     */
    private String buildObjectiveLinkActivitySubquery(Connection connection, User loggedInUser, List<Object> paramObjectiveLinkSubQuery, ViewPermFilter vpfLink, boolean unitVisibilityEnabled) throws SQLException {
        String objLinkAlias = "olink" +  ".";
        JdbcQuery okrlinkSubQuery = new JdbcQuery(connection, ao, objLinkAlias + "id".toUpperCase(), false);
        okrlinkSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "olink");
        // Here the IN list comes before the permission clause, so the two alignment types must be
        // added before buildPermissionWhereClause appends its parameters.
        StringBuilder okrLinkSubQueryWhere = new StringBuilder(objLinkAlias).append("id".toUpperCase()).append(" = ")
                .append("a.").append(okrlinkSubQuery.processId("child_entity_id".toUpperCase()))
                .append(" AND ").append("a.").append("activity_type".toUpperCase())
                .append(" IN ( ").append("?, ?)");
        paramObjectiveLinkSubQuery.add(ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_ADDED.getType());
        paramObjectiveLinkSubQuery.add(ActivityTypeEnum.OKR_OBJECTIVE_ALIGNMENT_REMOVED.getType());
        // The link subquery uses its own user and team placeholder names so its permission
        // subqueries do not collide with the objective branch's.
        buildPermissionWhereClause(connection, loggedInUser, vpfLink, okrLinkSubQueryWhere, paramObjectiveLinkSubQuery, unitVisibilityEnabled, "olink", "$USER_EXISTS_LINK_SUBQUERY$", "$TEAM_EXISTS_LINK_SUBQUERY$");
        okrlinkSubQuery.where(okrLinkSubQueryWhere.toString(), paramObjectiveLinkSubQuery.toArray());
        return okrlinkSubQuery.getSql(ObjectiveEntity.class);

    }

}
