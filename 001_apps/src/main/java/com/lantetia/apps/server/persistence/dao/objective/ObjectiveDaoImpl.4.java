package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.enums.ObjAlignmentFilterEnum;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.gadgets.TodoExcludedItemEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLabelEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.server.util.CommonServerUtil;
import com.lantetia.apps.vo.DateConditionVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

    private final ActiveObjects ao;

    /**
     * build query for user filter parameter
     */
    private String buildUserSubQuery(Connection connection, User loggedInUser, String condition, List<Long> users, boolean selectKey, List<Object> subParams) {
        String subQuerySql = "";
        String field = selectKey ? "key".toUpperCase() : "id".toUpperCase();
        try {
            final JdbcQuery subQuery = new JdbcQuery(connection, ao, "ue." + field, false);
            subQuery.from(UserEntity.class).alias(UserEntity.class, "ue");
            StringBuilder qStr = new StringBuilder();
            if("directReports".equals(condition)) {
                qStr.append("ue.").append("manager_id".toUpperCase())
                        .append(" = ?");
                subParams.add(loggedInUser.getId());
            } else if("teamMates".equals(condition)) {
                StringBuilder on = new StringBuilder();
                on.append("ue.").append("id".toUpperCase())
                        .append(" = ").append("ute.").append("user_id".toUpperCase());
                subQuery.join(UserTeamEntity.class, on.toString()).alias(UserTeamEntity.class, "ute");

                List<Long> teams = CollectionUtils.isNotEmpty(loggedInUser.getTeams()) ? loggedInUser.getTeams().stream()
                        .map(Team::getId).collect(Collectors.toList())
                        : Arrays.asList(-1L);
                qStr.append("ute.").append("user_id".toUpperCase()).append(" != ? ")
                        .append(" AND ").append("ute.").append("team_id".toUpperCase()).append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(teams, Functions.constant("?")))).append(")");
                subParams.add(loggedInUser.getId());
                subParams.addAll(teams);
            } else {
                // When users is non-empty this list is the caller's own, so the logged-in or
                // manager id added below also lands in the caller's list.
                List<Long> usersLocal = CollectionUtils.isNotEmpty(users) ? users : new ArrayList<>();
                if("loggedIn".equals(condition)) {
                    usersLocal.add(loggedInUser.getId());
                } else if ("manager".equals(condition)) {
                    // A user without a manager adds -1, so the query matches no one instead of
                    // dropping the condition and matching everyone listed.
                    usersLocal.add(Optional.ofNullable(loggedInUser.getManager())
                            .map(User::getId)
                            .orElse(-1L));
                }
                if(usersLocal.isEmpty()) {
                    return null;
                }
                qStr.append("ue.").append("id".toUpperCase()).append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(usersLocal, Functions.constant("?")))).append(")");
                subParams.addAll(usersLocal);
            }
            // The where text and subParams must hold the same number of "?" markers in the same
            // order; subParams may already hold values from the caller, and all of them are passed
            // here.
            subQuery.where(qStr.toString(), subParams.toArray());
            subQuerySql = subQuery.getSql(UserEntity.class);
        } catch (Exception e) {
            logger.error("Error in buildUserSubQuery", e);
        }
        return subQuerySql;
    }

    private String buildTodoSubQuery(Connection connection, User loggedInUser, List<Object> subParams) {
        String subQuerySql = "";
        String field = "ENTITY_ID";
        try {
            final JdbcQuery subQuery = new JdbcQuery(connection, ao, "tei." + field, false);
            subQuery.from(TodoExcludedItemEntity.class).alias(TodoExcludedItemEntity.class, "tei");
            StringBuilder qStr = new StringBuilder();
            qStr.append("tei.").append("TYPE").append(" = ?");
            subParams.add(SearchEntityEnum.OBJECTIVE.getType());
            qStr.append(" AND ").append("tei.").append("USER_ID").append(" = ?");
            subParams.add(loggedInUser.getId());
            subQuery.where(qStr.toString(), subParams.toArray());
            subQuerySql = subQuery.getSql(TodoExcludedItemEntity.class);
        } catch (Exception e) {
            logger.error("Error in buildTodoSubQuery", e);
        }
        return subQuerySql;
    }

    /**
     * build query for team filter parameter.
     */
    private void buildTeamFilter(ObjectiveFilterVo filters, User loggedInUser,
            List<String> orPredicates, List<Object> params) {
        StringBuilder whereClause = new StringBuilder();
        if ("loggedInUserTeams".equals(filters.getTeamCondition())) {
            List<Long> teams = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
                teams = loggedInUser.getTeams().stream().map(Team::getId)
                        .collect(Collectors.toList());
            } else {
                // Same -1 guard as in the teams sub query: it keeps "IN ( )" from being empty when
                // the user belongs to no team.
                teams.add(-1L);
            }
            String teamCommaList = String.join(", ", Iterables.transform(teams, Functions.constant("?")));
            whereClause.append("o.").append("team_id".toUpperCase())
                    .append(" IN ( ").append(teamCommaList).append(" ) ");
            params.addAll(teams);
        } else if (CollectionUtils.isNotEmpty(filters.getTeams())) {
            whereClause.append("o.").append("team_id".toUpperCase())
                    .append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(filters.getTeams(), Functions.constant("?"))))
                    .append(")");
            params.addAll(filters.getTeams());
            // The t alias is not set here, so the outer query must join the team table as "t"
            // whenever explicit teams are chosen.
            whereClause.append(" AND ");
            whereClause.append("t.").append("deleted".toUpperCase())
                    .append(" = ? ");
            params.add(Boolean.FALSE);
        }
        if (whereClause.length() > 0) {
            // Parenthesised so the caller can OR this predicate with others without operator
            // precedence mixing in its inner AND.
            orPredicates.add("(" + whereClause.toString() + ")");
        }
    }

    /**
     * Appends EXISTS / NOT EXISTS placeholders for the objective link (alignment) filter
     * and stores the generated sub queries on the filter.
     */
    private void buildObjAlignmentFilter(ObjectiveFilterVo filters, boolean isSubFilter, Connection connection, StringBuilder clause,
            List<Object> params) {
        try {
            if (filters != null && CollectionUtils.isNotEmpty(filters.getObjAllignments())) {
                clause.append(" AND ");
                clause.append("(");
                if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.CONTRIBUTES.getType())
                        || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType())) {
                    clause.append("(");
                    clause.append(" EXISTS (");
                    final JdbcQuery isLinkSubQuery = new JdbcQuery(connection, ao, "olinkm.ID", false);
                    StringBuilder isLinkClause = new StringBuilder();
                    isLinkClause.append("(");
                    isLinkClause.append("olinkm.").append("is_deleted".toUpperCase()).append(" = ?");
                    isLinkClause.append(" AND ");
                    isLinkClause.append("(");
                    setAlignmentFilterJoinOn(filters, ObjAlignmentFilterEnum.CONTRIBUTES.getType(),
                            ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType(), isLinkClause, isLinkSubQuery);
                    isLinkClause.append("))");
                    isLinkSubQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "olinkm");
                    // Only is_deleted is bound; the join conditions added by
                    // setAlignmentFilterJoinOn have no placeholders, so one value is enough.
                    isLinkSubQuery.where(isLinkClause.toString(), new Object[] { Boolean.FALSE });
                    String isLinkQuerySql = isLinkSubQuery.getSql(ObjectiveLinkEntity.class);
                    clause.append(isSubFilter ? "$IS_LINK_EXISTS_SUBQUERY_FILTER$" : "$IS_LINK_EXISTS_SUBQUERY$");
                    clause.append("))");
                    filters.setIsLinkSubQuery(isLinkQuerySql);
                    // This FALSE is the is_deleted value of the sub query that will replace the
                    // marker above.
                    params.add(Boolean.FALSE);
                }
                if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.DOES_NOT_CONTRIBUTE.getType())
                        || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.DOES_NOT_RECEIVE_CONTRIBUTION.getType())) {
                    // Adds " OR " only when the EXISTS branch above was written, so the NOT EXISTS
                    // branch never starts with a stray OR.
                    appendAlignmentFilterOrClause(filters, clause);
                    clause.append("(NOT EXISTS (");
                    final JdbcQuery isNotLinkSubQuery = new JdbcQuery(connection, ao, "olinkm.ID", false);
                    StringBuilder isNotLinkClause = new StringBuilder();
                    isNotLinkClause.append("(");
                    isNotLinkClause.append("olinkm.").append("is_deleted".toUpperCase()).append(" = ?");
                    isNotLinkClause.append(" AND ");
                    isNotLinkClause.append("(");
                    setAlignmentFilterJoinOn(filters, ObjAlignmentFilterEnum.DOES_NOT_CONTRIBUTE.getType(),
                            ObjAlignmentFilterEnum.DOES_NOT_RECEIVE_CONTRIBUTION.getType(), isNotLinkClause, isNotLinkSubQuery);
                    isNotLinkClause.append("))");
                    isNotLinkSubQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "olinkm");
                    isNotLinkSubQuery.where(isNotLinkClause.toString(), new Object[] { Boolean.FALSE });
                    String isNotLinkQuerySql = isNotLinkSubQuery.getSql(ObjectiveLinkEntity.class);
                    clause.append(isSubFilter ? "$IS_NOT_LINK_EXISTS_SUBQUERY_FILTER$" : "$IS_NOT_LINK_EXISTS_SUBQUERY$");
                    clause.append("))");
                    filters.setIsNotLinkSubQuery(isNotLinkQuerySql);
                    params.add(Boolean.FALSE);
                }
                clause.append(")");
            }
        } catch (Exception e) {
            logger.error("Exception in buildObjAlignmentFilter", e);
        }
    }

    /**
     * Adds the OR between the positive and negative alignment branches. It checks the same
     * condition that decides whether the EXISTS branch was written.
     */
    private void appendAlignmentFilterOrClause(ObjectiveFilterVo filters, StringBuilder clause) {
        if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.CONTRIBUTES.getType())
                || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType())) {
            clause.append(" OR ");
        }
    }

    /**
     * Joins the link sub query on the link side for the first type and on the source side for the second.
     */
    private void setAlignmentFilterJoinOn(ObjectiveFilterVo filters, Integer firstEnum, Integer secondEnum,
            StringBuilder isLinkClause, JdbcQuery isLinkSubQuery) {
        if (filters.getObjAllignments().contains(firstEnum)) {
            isLinkClause.append("olinkm.").append("link_id".toUpperCase()).append(" = o.")
                    .append(isLinkSubQuery.processId("ID"));
        }
        if (filters.getObjAllignments().contains(secondEnum)) {
            if (filters.getObjAllignments().contains(firstEnum)) {
                isLinkClause.append(" OR ");
            }
            isLinkClause.append("olinkm.").append("source_id".toUpperCase()).append(" = o.")
                    .append(isLinkSubQuery.processId("ID"));
        }
    }

    private void buildLabelFilter(ObjectiveFilterVo filters, boolean isSubFilter, Connection connection, StringBuilder clause,
            List<Object> params) {
        try {
            // Sub filters always use anyOf and ignore the filter's own label condition.
            String condition = isSubFilter ? "anyOf" : filters.getLabelCondition();
            // A blank condition or "all" adds no label restriction.
            if (StringUtils.isBlank(condition) || "all".equals(condition)) {
                return;
            }
            if (("noneOf".equals(condition) || "anyOf".equals(condition)
                    || "allOf".equals(condition)) && CollectionUtils.isEmpty(filters.getLabels())) {
                return;
            }
            final JdbcQuery labelsSubQuery = new JdbcQuery(connection, ao, "olm.OBJECTIVE_ID", false);
            StringBuilder labelsClause = new StringBuilder();
            labelsClause.append("olm.").append("objective_id".toUpperCase()).append(" = o.")
                    .append(labelsSubQuery.processId("ID"));
            labelsSubQuery.from(ObjectiveLabelEntity.class).alias(ObjectiveLabelEntity.class, "olm");
            // Besides anyOf, this branch also serves "empty" and any other condition. Those get no
            // label_id restriction, so EXISTS only checks whether the objective has any label at
            // all, and "empty" turns it into NOT EXISTS.
            if (!"allOf".equals(condition) && !"noneOf".equals(condition)) {
                List<Object> labelsParams = new ArrayList<>();
                if ("anyOf".equals(condition)) {
                    labelsClause.append(" AND ");
                    labelsClause.append("olm.").append("label_id".toUpperCase()).append(" IN ( ")
                            .append(String.join(", ", Iterables.transform(filters.getLabels(), Functions.constant("?"))))
                            .append(")");
                    labelsParams.addAll(filters.getLabels());
                }
                labelsSubQuery.where(labelsClause.toString(), labelsParams.toArray());
                String labelsQuerySql = labelsSubQuery.getSql(ObjectiveLabelEntity.class);
                clause.append(" AND ");
                buildEmptyClause(condition, clause);
                clause.append(" EXISTS (").append(getLabelSubQueryPlaceHolderName(isSubFilter)).append(") ");
                // The label ids are added at the marker's position, matching the order the sub
                // query's placeholders will have once it is substituted.
                params.addAll(labelsParams);
                filters.setLabelSubQuery(labelsQuerySql);
            } else {
                // one EXISTS / NOT EXISTS sub query per label, joined with AND
                clause.append(" AND ");
                clause.append("(");
                labelsClause.append(" AND olm.").append("label_id".toUpperCase()).append(" = ?");
                StringBuilder allOfClause = new StringBuilder();
                labelAllOfClause(filters, labelsClause, params, allOfClause, labelsSubQuery, condition);
                clause.append(getLabelSubQueryPlaceHolderName(isSubFilter)).append(") ");
                filters.setLabelSubQuery(allOfClause.toString());
            }
        } catch (Exception e) {
            logger.error("Exception in buildLabelFilter", e);
        }

    }

    private Object getLabelSubQueryPlaceHolderName(boolean isSubFilter) {
        // Markers are spelled "LAVEL"; whatever substitutes them must use this same spelling.
        return isSubFilter ? "$LAVEL_EXISTS_SUBQUERY_FILTER$" : "$LAVEL_EXISTS_SUBQUERY$";
    }

    private void buildEmptyClause(String condition, StringBuilder clause) {
        if ("empty".equals(condition)) {
            clause.append("NOT ");
        }
    }

    /**
     * With labels 5 and 7 and allOf this gives " EXISTS (...) AND  EXISTS (...)", and noneOf
     * prefixes each EXISTS with NOT. One label id is added to params per sub query, in list order.
     */
    private void labelAllOfClause(ObjectiveFilterVo filters, StringBuilder labelsClause, List<Object> params,
            StringBuilder allOfClause, JdbcQuery labelsSubQuery, String condition) {
        try {
            int i = 1;
            for (Long label : filters.getLabels()) {
                // where is reset on each pass, so each EXISTS takes only its own label as its bind
                // value.
                labelsSubQuery.where(labelsClause.toString(), new Object[] { label });
                params.add(label);
                if ("noneOf".equals(condition)) {
                    allOfClause.append(" NOT ");
                }
                allOfClause.append(" EXISTS (").append(labelsSubQuery.getSql(ObjectiveLabelEntity.class)).append(")");
                // The counter only moves while an AND is added, so no AND follows the last label.
                if (i < filters.getLabels().size()) {
                    allOfClause.append(" AND ");
                    i++;
                }
            }
        } catch (Exception e) {
            logger.error("Exception in labelAllOfClause", e);
        }
    }

    /**
     * build created, modified, start, due and last punch-in date filters and store their key result sub queries.
     */
    private void buildDateFilters(User loggedInUser, StringBuilder whereClause,
            ObjectiveFilterVo filters, List<Object> params, Connection connection, boolean isSubFilter, boolean isProfileOkr) {
        DateConditionVo data = new DateConditionVo(filters.getCreatedDateCondition(), "created".toUpperCase(),
                filters.getCreatedDateFrom(), filters.getCreatedDateTo());
        StringBuilder clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");
        String placeHolder = isSubFilter ? "$CREATED_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$CREATED_DATE_SUBQUERY_PLACEHOLDER$";
        // The same map is reused for every date type; only PLACEHOLDER changes between calls.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("isSubFilter", isSubFilter);
        dataMap.put("PLACEHOLDER", placeHolder);
        dataMap.put("isProfileOkr", isProfileOkr);
        data.setCondition(filters.getCreatedDateCondition());
        String sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setCreatedDateSubQuery(sql);
        data = new DateConditionVo(filters.getUpdatedDateCondition(), "modified".toUpperCase(),
                filters.getUpdatedDateFrom(), filters.getUpdatedDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");
        placeHolder = isSubFilter ? "$MODIFIED_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$MODIFIED_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);
        data.setCondition(filters.getUpdatedDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setModifiedDateSubQuery(sql);
        data = new DateConditionVo(filters.getStartDateCondition(), "start_date".toUpperCase(), filters.getStartDateFrom(),
                filters.getStartDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");
        placeHolder = isSubFilter ? "$START_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$START_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);
        data.setCondition(filters.getStartDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setStartDateSubQuery(sql);
        data = new DateConditionVo(filters.getDueDateCondition(), "due_date".toUpperCase(), filters.getDueDateFrom(),
                filters.getDueDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");
        placeHolder = isSubFilter ? "$DUE_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$DUE_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);
        data.setCondition(filters.getDueDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setDueDateSubQuery(sql);
        data = new DateConditionVo(filters.getLastPunchInCondition(), "punch_in_time".toUpperCase(), filters.getLastPunchInFrom(),
                filters.getLastPunchInTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");
        placeHolder = isSubFilter ? "$PUNCH_IN_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$PUNCH_IN_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);
        data.setCondition(filters.getLastPunchInCondition());
        // key results store the punch-in time under a different column name
        data.setFieldName("punched_in_time".toUpperCase());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setPunchInDateSubQuery(sql);
    }

    /**
     * build KR subquery date filter and append to original query
     */
    private String buildKRDateFilterAndAppend(Connection connection, StringBuilder whereClause, List<Object> params,
                                            User loggedInUser, DateConditionVo data, StringBuilder clause,
                                            Map<String, Object> argMap) {
        String sql = null;
        // An empty clause means that date condition is unset, so nothing is appended and null is
        // returned.
        if(clause.length() > 0) {
            whereClause.append(" AND ").append("(").append(clause);
            // For profile OKRs the key result alternative is skipped, and only the objective's own
            // dates are checked.
            if(Boolean.FALSE.equals((Boolean)argMap.get("isProfileOkr"))) {
                List<Object> subParams = new ArrayList<>();
                sql = getKRDateFilterSubQuery(loggedInUser, data, subParams, connection, (Boolean)argMap.get("isSubFilter"));
                if(StringUtils.isNotBlank(sql)) {
                    // An objective matches if its own date matches or if any of its live key
                    // results matches the same date condition.
                    whereClause.append(" OR ").append(" EXISTS (")
                                .append((String)argMap.get("PLACEHOLDER")).append(")");
                    params.addAll(subParams);
                }
            }
            whereClause.append(")");
        }
        return sql;
    }

    /**
     * build key result query for date condition and return sql
     */
    private String getKRDateFilterSubQuery(User loggedInUser, DateConditionVo data, List<Object> subParams,
                                         Connection connection, boolean isSubFilter) {
        try {
            // A different alias for sub filters keeps this key result alias from clashing with the
            // outer query's alias when both appear in one statement.
            String krAlias = isSubFilter ? "dtOkr1" : "dtOkr";
            JdbcQuery subQ = getKrSubQuery(connection, krAlias);
            StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
            subWhere.append(" AND ");
            // Builds the same date condition as for the objective, but against the key result
            // alias. Its params follow the is_deleted FALSE added by the prefix.
            subWhere.append(CommonServerUtil.buildDateClause(loggedInUser, data, subParams, krAlias));
            subQ.where(subWhere.toString(), subParams.toArray());
            return subQ.getSql(KeyResultEntity.class);
        } catch (Exception e) {
            logger.error("Error in buildKRDateFilter", e);
            // Null makes the caller skip the EXISTS branch, so a failed build narrows the match to
            // the objective's own dates.
            return null;
        }
    }

    /**
     * KR subquery where prefix string builder
     */
    private StringBuilder getKrSubQueryWherePrefix(String krAlias, JdbcQuery subQ, List<Object> subParams) {
        StringBuilder subWhere = new StringBuilder();
        // Links each key result to the outer objective row and excludes deleted key results. The
        // FALSE bound here must be the first sub query param.
        subWhere.append(krAlias).append(".").append("objective_id".toUpperCase());
        subWhere.append(" = ")
                .append("o.").append(subQ.processId("id".toUpperCase()));
        subWhere.append(" AND ").append(krAlias).append(".").append("is_deleted".toUpperCase())
                .append(" = ? ");
        subParams.add(Boolean.FALSE);
        return subWhere;
    }


}
