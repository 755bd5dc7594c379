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

/**
 * Builds SQL fragments for objective filtering. Values always go into params lists as "?" binds,
 * so each list must be filled in the same order as its placeholders appear. Subqueries go into the
 * outer clause as $...$ tokens, and their SQL is stored on ObjectiveFilterVo.
 */
@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
    private final ActiveObjects ao;

    /**
     * This method is used to create user subquery to check for associated entity
     *
     * @param connection - connection object
     * @param loggedInUser - user object
     * @param condition - user condition
     * @param users - users to check condition
     * @param selectKey - select the user key instead of the user id
     * @param subParams - subquery params
     * @return - subquery sql, or null when there is no user to check
     */
    private String buildUserSubQuery(Connection connection, User loggedInUser, String condition, List<Long> users, boolean selectKey, List<Object> subParams) {
        // The result stays empty only when building fails, which is different from the null
        // returned when there are no users to check.
        String subQuerySql = StringUtils.EMPTY;

        // Selects KEY or ID from the user table, depending on what the outer query compares
        // against.
        String field = selectKey ? "key".toUpperCase() : "id".toUpperCase();
        try {
            JdbcQuery subQuery = new JdbcQuery(connection, ao, "ue." + field, false);

            subQuery.from(UserEntity.class).alias(UserEntity.class, "ue");

            // build the where conditions to check user
            StringBuilder qStr = new StringBuilder();

            // directReports binds one value, the logged-in user's id compared with MANAGER_ID.
            if ("directReports".equals(condition)) { // in case of direct reports
                qStr.append("ue.").append("manager_id".toUpperCase()).append(" = ?");
                subParams.add(loggedInUser.getId());
            } else if ("teamMates".equals(condition)) { // in case of team mates
                StringBuilder on = new StringBuilder();
                on.append("ue.").append("id".toUpperCase()).append(" = ").append("ute.")
                    .append("user_id".toUpperCase());

                // create entity join and alias
                subQuery.join(UserTeamEntity.class, on.toString()).alias(UserTeamEntity.class, "ute");

                // An empty IN ( ) is not valid SQL, so a user with no teams gets the single value
                // -1.
                List<Long> teams = CollectionUtils.isNotEmpty(loggedInUser.getTeams())
                    ? loggedInUser.getTeams().stream().map(Team::getId).collect(Collectors.toList())
                    : Arrays.asList(-1L);

                // The user is left out of their own team mates. The user id is added before the
                // team ids to follow the placeholder order.
                qStr.append("ute.").append("user_id".toUpperCase()).append(" != ? ");
                subParams.add(loggedInUser.getId());

                qStr.append(" AND ");
                qStr.append("ute.").append("team_id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(teams, Functions.constant("?")))).append(")");
                subParams.addAll(teams);
            } else { // in case of other conditions

                // build user list
                List<Long> usersLocal = CollectionUtils.isNotEmpty(users) ? users : new ArrayList<>();
                if ("loggedIn".equals(condition)) { // when condition is me
                    usersLocal.add(loggedInUser.getId());
                } else if ("manager".equals(condition)) { // when condition is my manager
                    // A missing manager becomes -1. The list is then never empty for "manager", so
                    // the subquery is still built.
                    usersLocal.add((Long) Optional.ofNullable(loggedInUser.getManager()).map(User::getId).orElse(-1L));
                }

                // return null if there is no user list to check
                if (usersLocal.isEmpty()) {
                    return null;
                }

                qStr.append("ue.").append("id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(usersLocal, Functions.constant("?")))).append(")");
                subParams.addAll(usersLocal);
            }

            // The whole subParams list is bound here, so it should hold only this subquery's
            // values, in placeholder order.
            subQuery.where(qStr.toString(), subParams.toArray());

            subQuerySql = subQuery.getSql(UserEntity.class);

        } catch (Exception e) {
            logger.error("Error in buildUserSubQuery", e);
        }

        return subQuerySql;
    }

    /**
     * To build todos subquery
     * 
     * @param connection - connection object
     * @param loggedInUser - user object
     * @return - subquery sql
     */
    private String buildTodoSubQuery(Connection connection, User loggedInUser, List<Object> subParams) {
        String subQuerySql = StringUtils.EMPTY;

        String field = "ENTITY_ID";
        try {
            JdbcQuery subQuery = new JdbcQuery(connection, ao, "tei." + field, false);

            subQuery.from(TodoExcludedItemEntity.class).alias(TodoExcludedItemEntity.class, "tei");

            // build the where conditions to check user
            StringBuilder qStr = new StringBuilder();

            // The type value is bound first and the user id second, matching the placeholder
            // order.
            qStr.append("tei.").append("TYPE").append(" = ?");
            subParams.add(SearchEntityEnum.OBJECTIVE.getType());

            qStr.append(" AND tei.").append("USER_ID").append(" = ?");
            subParams.add(loggedInUser.getId());

            subQuery.where(qStr.toString(), subParams.toArray());

            subQuerySql = subQuery.getSql(TodoExcludedItemEntity.class);

        } catch (Exception e) {
            logger.error("Error in buildTodoSubQuery", e);
        }

        return subQuerySql;
    }

    /**
     * This method is used to buildTeam filters
     * 
     * @param filters - objective filters
     * @param loggedInUser - user object
     * @param orPredicates - predicates list
     * @param params - query params
     */
    private void buildTeamFilter(ObjectiveFilterVo filters, User loggedInUser, List<String> orPredicates, List<Object> params) {
        StringBuilder whereClause = new StringBuilder();
        // loggedInUserTeams does not check for deleted teams. The explicit teams list does, using
        // alias "t", so the outer query must join the team table as t.
        if ("loggedInUserTeams".equals(filters.getTeamCondition())) { // for loggedInUserTeams condition

            List<Long> teams = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(loggedInUser.getTeams())) {
                teams = loggedInUser.getTeams().stream().map(Team::getId).collect(Collectors.toList());
            } else {
                // A user with no teams gets -1 so the IN list is never empty.
                teams.add(-1L);
            }

            String teamCommaList = String.join(", ", Iterables.transform(teams, Functions.constant("?")));
            whereClause.append("o.").append("team_id".toUpperCase()).append(" IN ( ")
                .append(teamCommaList).append(" ) ");
            params.addAll(teams);

        } else if (CollectionUtils.isNotEmpty(filters.getTeams())) { // for teams condition
            whereClause.append("o.").append("team_id".toUpperCase()).append(" IN ( ")
                .append(String.join(", ", Iterables.transform(filters.getTeams(), Functions.constant("?")))).append(")");
            params.addAll(filters.getTeams());

            // to exclude the deleted teams
            whereClause.append(" AND ");
            whereClause.append("t.").append("deleted".toUpperCase()).append(" = ? ");
            params.add(false);
        }

        // The team filter is wrapped in parentheses because it is OR-ed with other predicates.
        // Nothing is added when no team condition applies.
        if (whereClause.length() > 0) {
            orPredicates.add("(" + whereClause.toString() + ")");
        }
    }

    /**
     * This method is used to build obj alignment filter
     * 
     * @param filters - objective filter object
     * @param isSubFilter - indicates if filter for sub objective
     * @param connection - sql connection
     * @param clause - where clause for query
     * @param params - query params
     */
    private void buildObjAlignmentFilter(ObjectiveFilterVo filters, boolean isSubFilter, Connection connection,
        StringBuilder clause, List<Object> params) {
        // A failure here is only logged, so clause may already hold part of the alignment text.
        try {
            // With CONTRIBUTES and DOES_NOT_RECEIVE_CONTRIBUTION selected, this gives " AND ((
            // EXISTS ($IS_LINK_EXISTS_SUBQUERY$)) OR (NOT EXISTS
            // ($IS_NOT_LINK_EXISTS_SUBQUERY$)))". The first uses link_id = o.ID and the second
            // uses source_id = o.ID.
            if (filters != null && CollectionUtils.isNotEmpty(filters.getObjAllignments())) {
                clause.append(" AND ");
                clause.append("(");

                if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.CONTRIBUTES.getType())
                    || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType())) {

                    // contributes to or receives contribution from link belongs to alignment filters
                    clause.append("(");
                    clause.append(" EXISTS (");

                    JdbcQuery isLinkSubQuery = new JdbcQuery(connection, ao, "olinkm.ID", false);
                    StringBuilder isLinkClause = new StringBuilder();
                    isLinkClause.append("(");
                    isLinkClause.append("olinkm.").append("is_deleted".toUpperCase()).append(" = ?");
                    isLinkClause.append(" AND ");
                    isLinkClause.append("(");

                    setAlignmentFilterJoinOn(filters, ObjAlignmentFilterEnum.CONTRIBUTES.getType(),
                        ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType(), isLinkClause, isLinkSubQuery);

                    isLinkClause.append("))");

                    isLinkSubQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "olinkm");
                    isLinkSubQuery.where(isLinkClause.toString(), false);

                    // get sql
                    String isLinkQuerySql = isLinkSubQuery.getSql(ObjectiveLinkEntity.class);
                    // The token marks where the link subquery goes, and its SQL is kept on
                    // filters. The sub-filter token differs so both can appear in one statement.
                    clause.append(isSubFilter ? "$IS_LINK_EXISTS_SUBQUERY_FILTER$"
                        : "$IS_LINK_EXISTS_SUBQUERY$");
                    clause.append("))");

                    filters.setIsLinkSubQuery(isLinkQuerySql);
                    // This binds the subquery's is_deleted = ? placeholder. It is added only after
                    // the token, so it follows any params already bound before this point.
                    params.add(false);
                }

                if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.DOES_NOT_CONTRIBUTE.getType())
                    || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.DOES_NOT_RECEIVE_CONTRIBUTION.getType())) {

                    // does not contribute to or receive contribution from link belongs to alignment filters
                    appendAlignmentFilterOrClause(filters, clause);
                    clause.append("(NOT EXISTS (");

                    JdbcQuery isNotLinkSubQuery = new JdbcQuery(connection, ao, "olinkm.ID", false);

                    StringBuilder isNotLinkClause = new StringBuilder();
                    isNotLinkClause.append("(");
                    isNotLinkClause.append("olinkm.").append("is_deleted".toUpperCase()).append(" = ?");
                    isNotLinkClause.append(" AND ");
                    isNotLinkClause.append("(");

                    setAlignmentFilterJoinOn(filters, ObjAlignmentFilterEnum.DOES_NOT_CONTRIBUTE.getType(),
                        ObjAlignmentFilterEnum.DOES_NOT_RECEIVE_CONTRIBUTION.getType(), isNotLinkClause, isNotLinkSubQuery);

                    isNotLinkClause.append("))");
                    isNotLinkSubQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "olinkm");
                    isNotLinkSubQuery.where(isNotLinkClause.toString(), false);

                    // get sql
                    String isNotLinkQuerySql = isNotLinkSubQuery.getSql(ObjectiveLinkEntity.class);
                    clause.append(isSubFilter ? "$IS_NOT_LINK_EXISTS_SUBQUERY_FILTER$"
                        : "$IS_NOT_LINK_EXISTS_SUBQUERY$");
                    clause.append("))");

                    filters.setIsNotLinkSubQuery(isNotLinkQuerySql);
                    params.add(false);
                }

                clause.append(")");
            }
        } catch (Exception e) {
            logger.error("Exception in buildObjAlignmentFilter", e);
        }
    }

    /**
     * This method is used to add OR clause to existing align filters
     * 
     * @param filters - filter object
     * @param clause - clause to build
     */
    private void appendAlignmentFilterOrClause(ObjectiveFilterVo filters, StringBuilder clause) {
        if (filters.getObjAllignments().contains(ObjAlignmentFilterEnum.CONTRIBUTES.getType())
            || filters.getObjAllignments().contains(ObjAlignmentFilterEnum.RECEIVES_CONTRIBUTION.getType())) {
            clause.append(" OR ");
        }
    }

    /**
     * This method is used to set on condition for join
     * 
     * @param filters - filter
     * @param firstEnum - first enum
     * @param secondEnum - second enum
     * @param isLinkClause - clause using for join condition
     * @param isLinkSubQuery - sub query
     */
    private void setAlignmentFilterJoinOn(ObjectiveFilterVo filters, Integer firstEnum, Integer secondEnum,
        StringBuilder isLinkClause, JdbcQuery isLinkSubQuery) {
        // The first type checks the link column and the second checks the source column. When both
        // are selected they are OR-ed, so one link row in either direction is enough.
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

    /**
     * This method is used to buildLabel filters
     * 
     * @param filters - ObjectiveFilterVo
     * @param isSubFilter - boolean to indicate sub filter or not
     * @param connection - Connection
     * @param clause - StringBuilder
     * @param params - List of Object
     */
    private void buildLabelFilter(ObjectiveFilterVo filters, boolean isSubFilter, Connection connection, StringBuilder clause, List<Object> params) {
        try {
            // Sub-filters always use anyOf, whatever label condition the filter holds.
            String condition = isSubFilter ? "anyOf" : filters.getLabelCondition();
            if (StringUtils.isBlank(condition) || "all".equals(condition)) {
                return;
            }

            // These three conditions need labels. With an empty list no label clause or params are
            // added at all, so no empty IN ( ) is ever written.
            if (("noneOf".equals(condition)
                || "anyOf".equals(condition)
                || "allOf".equals(condition))
                && CollectionUtils.isEmpty(filters.getLabels())) {
                return;
            }

            JdbcQuery labelsSubQuery = new JdbcQuery(connection, ao, "olm.OBJECTIVE_ID", false);
            StringBuilder labelsClause = new StringBuilder();
            labelsClause.append("olm.").append("objective_id".toUpperCase()).append(" = o.")
                .append(labelsSubQuery.processId("ID"));
            labelsSubQuery.from(ObjectiveLabelEntity.class).alias(ObjectiveLabelEntity.class, "olm");

            // Every condition other than allOf and noneOf takes this single-EXISTS path. Only
            // anyOf adds a label IN list. "empty" becomes NOT EXISTS of any label, and any other
            // value becomes EXISTS of any label.
            if (!"allOf".equals(condition)
                && !"noneOf".equals(condition)) {

                List<Object> labelsParams = new ArrayList<>();
                if ("anyOf".equals(condition)) {
                    labelsClause.append(" AND ");
                    labelsClause.append("olm.").append("label_id".toUpperCase())
                        .append(" IN ( ")
                        .append(String.join(", ", Iterables.transform(filters.getLabels(),
                            Functions.constant("?")))).append(")");

                    labelsParams.addAll(filters.getLabels());
                }

                labelsSubQuery.where(labelsClause.toString(), labelsParams.toArray());

                String labelsQuerySql = labelsSubQuery.getSql(ObjectiveLabelEntity.class);
                clause.append(" AND ");
                buildEmptyClause(condition, clause);
                clause.append(" EXISTS (").append(getLabelSubQueryPlaceHolderName(isSubFilter)).append(") ");
                // These params follow the label IN list in the subquery, in the order the labels
                // were given.
                params.addAll(labelsParams);

                filters.setLabelSubQuery(labelsQuerySql);
            } else {
                clause.append(" AND ");
                clause.append("(");
                labelsClause.append(" AND olm.").append("label_id".toUpperCase()).append(" = ?");

                StringBuilder str = new StringBuilder();
                labelAllOfClause(filters, labelsClause, params, str, labelsSubQuery, condition);
                // The token closes the "(" opened above. The per-label EXISTS chain is stored as
                // the label subquery SQL.
                clause.append(getLabelSubQueryPlaceHolderName(isSubFilter)).append(") ");

                filters.setLabelSubQuery(str.toString());
            }
        } catch (Exception e) {
            logger.error("Exception in buildLabelFilter", e);
        }
    }

    /**
     * This method is used to get label sub query place holder name
     * 
     * @param isSubFilter - boolean
     * @return - String
     */
    private Object getLabelSubQueryPlaceHolderName(boolean isSubFilter) {
        // The token text must stay exactly as written, because the stored label SQL is placed
        // where it appears.
        return isSubFilter ? "$LAVEL_EXISTS_SUBQUERY_FILTER$" : "$LAVEL_EXISTS_SUBQUERY$";
    }

    /**
     * This method is used to build empty clause
     * 
     * @param condition - String
     * @param clause - StringBuilder
     */
    private void buildEmptyClause(String condition, StringBuilder clause) {
        if ("empty".equals(condition)) {
            clause.append("NOT ");
        }
    }

    /**
     * This method is used to build all of condition
     * 
     * @param filters - ObjectiveFilterVo
     * @param labelsClause - StringBuilder
     * @param params - List of Object
     * @param str - StringBuilder
     * @param labelsSubQuery - JdbcQuery
     * @param condition - String
     */
    private void labelAllOfClause(ObjectiveFilterVo filters, StringBuilder labelsClause, List<Object> params,
        StringBuilder str, JdbcQuery labelsSubQuery, String condition) {
        try {
            // i counts labels, so " AND " goes between items but not after the last. For allOf
            // with labels [3, 7] this gives "EXISTS (..) AND EXISTS (..)" and adds 3, 7 to params.
            // noneOf puts NOT before each EXISTS.
            int i = 1;
            for (Long label : filters.getLabels()) {
                // The same subquery object is reused for every label, with the current label as
                // its only bind value.
                labelsSubQuery.where(labelsClause.toString(), label);
                params.add(label);
                if ("noneOf".equals(condition)) {
                    str.append(" NOT ");
                }
                str.append(" EXISTS ").append("(").append(labelsSubQuery.getSql(ObjectiveLabelEntity.class))
                    .append(")");
                if (i < filters.getLabels().size()) {
                    str.append(" AND ");
                    i++;
                }
            }
        } catch (Exception e) {
            logger.error("Exception in labelAllOfClause", e);
        }
    }

    /**
     * This method is used to build date filters
     * 
     * @param loggedInUser - User
     * @param whereClause - StringBuilder
     * @param filters - ObjectiveFilterVo
     * @param params - List of Object
     * @param connection - connection
     * @param isSubFilter - boolean
     * @param isProfileOkr - boolean
     */
    private void buildDateFilters(User loggedInUser, StringBuilder whereClause, ObjectiveFilterVo filters, List<Object> params, Connection connection,
        boolean isSubFilter, boolean isProfileOkr) {
        // The five date filters run in a fixed order: created, modified, start, due and last
        // punch-in. Each filter adds its objective params and then its key result params, so this
        // order decides the bind order.
        DateConditionVo data = new DateConditionVo(filters.getCreatedDateCondition(), "created".toUpperCase(),
            filters.getCreatedDateFrom(), filters.getCreatedDateTo());
        StringBuilder clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");

        String placeHolder = isSubFilter ? "$CREATED_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$CREATED_DATE_SUBQUERY_PLACEHOLDER$";

        // One map is shared by all five calls. Only PLACEHOLDER changes between them.
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("isSubFilter", isSubFilter);
        dataMap.put("PLACEHOLDER", placeHolder);
        dataMap.put("isProfileOkr", isProfileOkr);

        // build key result filter for created date
        data.setCondition(filters.getCreatedDateCondition());
        String sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setCreatedDateSubQuery(sql);

        data = new DateConditionVo(filters.getUpdatedDateCondition(), "modified".toUpperCase(),
            filters.getUpdatedDateFrom(), filters.getUpdatedDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");

        placeHolder = isSubFilter ? "$MODIFIED_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$MODIFIED_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);

        // build key result filter for updated date
        data.setCondition(filters.getUpdatedDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setModifiedDateSubQuery(sql);

        data = new DateConditionVo(filters.getStartDateCondition(), "start_date".toUpperCase(), filters.getStartDateFrom(),
            filters.getStartDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");

        placeHolder = isSubFilter ? "$START_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$START_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);

        // build key result filter for start date
        data.setCondition(filters.getStartDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setStartDateSubQuery(sql);

        data = new DateConditionVo(filters.getDueDateCondition(), "due_date".toUpperCase(), filters.getDueDateFrom(), filters.getDueDateTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");

        placeHolder = isSubFilter ? "$DUE_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$DUE_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);

        // build key result filter for due date
        data.setCondition(filters.getDueDateCondition());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setDueDateSubQuery(sql);

        data = new DateConditionVo(filters.getLastPunchInCondition(), "punch_in_time".toUpperCase(),
            filters.getLastPunchInFrom(), filters.getLastPunchInTo());
        clause = CommonServerUtil.buildDateClause(loggedInUser, data, params, "o");

        placeHolder = isSubFilter ? "$PUNCH_IN_DATE_SUBQUERY_SUB_PLACEHOLDER$" : "$PUNCH_IN_DATE_SUBQUERY_PLACEHOLDER$";
        dataMap.put("PLACEHOLDER", placeHolder);

        // build key result filter for last punch in date
        data.setCondition(filters.getLastPunchInCondition());
        // The objective clause above was built on punch_in_time. The key result subquery instead
        // uses punched_in_time, so the name is switched only after the objective clause exists.
        data.setFieldName("punched_in_time".toUpperCase());
        sql = buildKRDateFilterAndAppend(connection, whereClause, params, loggedInUser, data, clause, dataMap);
        filters.setPunchInDateSubQuery(sql);
    }

    /**
     * This method is used to build key result date filter
     * 
     * @param connection - connection
     * @param whereClause - StringBuilder
     * @param params - List of Object
     * @param loggedInUser - User
     * @param data - DateConditionVo
     * @param clause - StringBuilder
     * @param argMap - Map of String and Object
     * @return - String
     */
    private String buildKRDateFilterAndAppend(Connection connection, StringBuilder whereClause, List<Object> params, User loggedInUser,
        DateConditionVo data, StringBuilder clause, Map<String, Object> argMap) {
        String sql = null;
        // An empty date clause means this date filter is not set. Then nothing is appended, no
        // params are added and null is returned.
        if (clause.length() > 0) {
            // The objective date clause and the key result EXISTS are OR-ed inside one pair of
            // parentheses. An objective matches if its own date matches or any non-deleted key
            // result's date matches.
            whereClause.append(" AND ").append("(").append(clause);
            // The key result subquery runs only when isProfileOkr is exactly FALSE. A null or TRUE
            // value keeps just the objective date clause.
            if (Boolean.FALSE.equals((Boolean) argMap.get("isProfileOkr"))) { // for profile okr not applicable
                List<Object> subParams = new ArrayList<>();
                sql = getKRDateFilterSubQuery(loggedInUser, data, subParams, connection, (Boolean) argMap.get("isSubFilter"));
                // A null or blank subquery adds no EXISTS and drops its params, so the
                // placeholders and values stay matched.
                if (StringUtils.isNotBlank(sql)) {
                    whereClause.append(" OR ").append(" EXISTS (").append(argMap.get("PLACEHOLDER")).append(")");
                    // The subquery params go after the objective date params, matching their order
                    // in the text: the clause first, then EXISTS.
                    params.addAll(subParams);
                }
            }
            whereClause.append(")");
        }
        return sql;
    }

    /**
     * This method is used to get key result date filter sub query
     * 
     * @param loggedInUser - User
     * @param data - DateConditionVo
     * @param subParams - List of Object
     * @param connection - connection
     * @param isSubFilter - boolean
     * @return - String
     */
    private String getKRDateFilterSubQuery(User loggedInUser, DateConditionVo data, List<Object> subParams, Connection connection, boolean isSubFilter) {
        try {
            // Sub-filters use their own key result alias, so a sub-filter subquery never shares an
            // alias with the main one.
            String krAlias = isSubFilter ? "dtOkr1" : "dtOkr";
            JdbcQuery subQ = getKrSubQuery(connection, krAlias);

            // The prefix must come first because it adds the is_deleted value before the date
            // params.
            StringBuilder subWhere = getKrSubQueryWherePrefix(krAlias, subQ, subParams);
            subWhere.append(" AND ");
            subWhere.append(CommonServerUtil.buildDateClause(loggedInUser, data, subParams, krAlias));
            subQ.where(subWhere.toString(), subParams.toArray());

            return subQ.getSql(KeyResultEntity.class);
        } catch (Exception e) {
            logger.error("Error in buildKRDateFilter", e);
            // Returning null makes the caller skip the key result EXISTS for this date filter.
            return null;
        }
    }

    /**
     * This method is used to build the where prefix that ties non deleted key results to the objective
     * 
     * @param krAlias - key result alias
     * @param subQ - JdbcQuery
     * @param subParams - List of Object
     * @return - StringBuilder
     */
    private StringBuilder getKrSubQueryWherePrefix(String krAlias, JdbcQuery subQ, List<Object> subParams) {
        // For alias "dtOkr" this gives "dtOkr.OBJECTIVE_ID = o.<ID> AND dtOkr.IS_DELETED = ? ",
        // with subParams gaining false.
        StringBuilder subWhere = new StringBuilder();
        subWhere.append(krAlias).append(".").append("objective_id".toUpperCase());
        subWhere.append(" = ");
        subWhere.append("o.").append(subQ.processId("id".toUpperCase()));
        subWhere.append(" AND ");
        subWhere.append(krAlias).append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        subParams.add(Boolean.FALSE);
        return subWhere;
    }
}
