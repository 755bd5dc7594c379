package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UnitEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.TodoItem;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.directory.UnitVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;

    private Map<String, Object> buildSearchWhereClause(final User loggedInUser, ObjectiveViewVo view,
                                                       Connection connection, JdbcQuery objectiveQuery,
                                                       Map<String, Boolean> argMap, ViewPermFilter vpf) throws SQLException {
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<Object>();

        // Both the objective and its cycle must be undeleted. Because the cycle is LEFT joined, an
        // objective with no cycle has a NULL flag, fails "= ?" and is excluded.
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);

        whereClause.append(" AND ");

        whereClause.append("oc.").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        
        ObjectiveFilterVo filters = view.getFilters();
        // The flags in argMap steer generateQuery. The first pass builds the main view filter with
        // its real system-view flag.
        argMap.put("isSubFilter", false);
        argMap.put("isSystemView", Boolean.TRUE.equals(view.getSystem()));
        generateQuery(loggedInUser, params, whereClause, connection, objectiveQuery, argMap, view);

        // The second pass appends the sub-filter conditions to the same clause and parameter list.
        // It is never treated as a system view.
        if (view.getSubFilters() != null) {
            argMap.put("isSubFilter", true);
            argMap.put("isSystemView", false);
            generateQuery(loggedInUser, params, whereClause, connection, objectiveQuery, argMap, view);
        }

        // The permission clause holds named markers instead of subqueries. They are replaced in
        // the final SQL string, outside the bound-parameter list.
        buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
                argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), false),
                "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

        if (filters.getIds() != null) {
            // One ? per id keeps the placeholder count equal to the ids added to params. For
            // example, three ids give "?, ?, ?".
            String idCommaList = String.join(", ", Iterables.transform(filters.getIds(), Functions.constant("?")));
            whereClause.append(" AND ")
                    .append("o.").append("id".toUpperCase()).append(" IN ( ").append(idCommaList).append(" ) ");
            params.addAll(filters.getIds());
        }
        // The clause is returned as a StringBuilder so the caller can keep appending to it, as
        // with the status marker.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("whereClause", whereClause);
        map.put("params", params);
        return map;
    }

    public TodoSearchResults getObjectiveTodos(final Long companyId, final User loggedInUser,
            final PageRequest pageable, final ObjectiveViewVo view, final ViewPermFilter vpf, int offset,
            final TodoSearchResults results) {

        // The executor is created read-only, since this path only selects.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        // Users without view permission get the incoming results back untouched, before any
        // settings are loaded or SQL is run.
        if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser)))
            return results;

        Map<String, Boolean> argMap = getSomeSettings(companyId);
        argMap.put("isTodoPage", true);
        final int limit = 10 - results.getTodos().size();

        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
            int total = 0;
            List<TodoItem<Objective>> resultList = new ArrayList<>();

            Sort sort = pageable.getSort();
            try {
                JdbcQuery objQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                objQuery
                        .from(ObjectiveEntity.class)
                        .alias(ObjectiveEntity.class, "o")
                        .alias(UserEntity.class, "u")
                        .alias(ObjectiveCycleEntity.class, "oc")
                        .alias(TeamEntity.class, "t");

                // LEFT joins keep objectives that have no owner, cycle or team. Those rows get
                // NULLs in the joined columns.
                objQuery.join(UserEntity.class, "o." + "owner_id".toUpperCase() + " = " + "u." + "id".toUpperCase(), "LEFT");
                objQuery.join(ObjectiveCycleEntity.class, "o." + "objective_cycle_id".toUpperCase() + " = " + "oc." + "id".toUpperCase(), "LEFT");
                objQuery.join(TeamEntity.class, "o." + "team_id".toUpperCase() + " = " + "t." + "id".toUpperCase(), "LEFT");

                Map<String, Object> map = buildSearchWhereClause(loggedInUser, view, connection, objQuery, argMap, vpf);
                StringBuilder whereClause = (StringBuilder) map.get("whereClause");
                List<Object> params = (List<Object>) map.get("params");
                // The marker sits at the end of the WHERE text so that a status sort can later be
                // spliced into it. setSortQuery swaps it for the order clause, or removes it when
                // status sorting is off.
                whereClause.append("$ORDER_BY_STATUS_PLACEHOLDER$");
                objQuery.where(whereClause.toString(), params.toArray());
                objQuery.limit(pageable.getPageSize()).offset(offset);

                // The count SQL is taken before any ORDER BY is attached, so totals never carry an
                // ordering. The status marker is stripped from it at once because the count never
                // sorts.
                String countSql = objQuery.getSql(ObjectiveEntity.class, true);
                countSql = countSql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", "");
                StringBuilder orderClause = new StringBuilder();
                // The product name is lowercased here. The check in setSortQuery also ignores
                // case.
                String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();

                // The Oracle title order is returned separately. It is only used when no other
                // order clause was produced.
                String oracleTitleOrder = buildObjSearchOrderClause(objQuery, sort, orderClause, databaseProductName, argMap);
                boolean isSortByStatus = argMap.getOrDefault("isSortByStatus", false);
                // A status sort is not added as an ORDER BY here. It goes in through the marker
                // instead.
                if (orderClause.length() > 0 && !isSortByStatus) {
                    objQuery.order(orderClause.toString());
                }

                String sql = objQuery.getSql(ObjectiveEntity.class);
                sql = setSortQuery(orderClause, databaseProductName, oracleTitleOrder, isSortByStatus, sql);
                // View and permission markers are resolved in both the row SQL and the count SQL,
                // so both filter the same way.
                sql = getSql(view, vpf, sql);
                countSql = getSql(view, vpf, countSql);

                // The count and row queries share objQuery's parameter list. Both SQL strings must
                // keep the same ? placeholders in the same order.
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    objQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery();) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }

                    // The row query runs only when the count found matches, which saves a second
                    // round trip for empty searches.
                    if (total > 0) {
                        List<Objective> objectives = new ArrayList<Objective>();
                        getObjectives(connection, objQuery, sql, objectives);
                        objectives.forEach(objective -> resultList.add(new TodoItem<Objective>(SearchEntityEnum.OBJECTIVE.getType(), objective)));
                    }
                }
            } catch (SQLException e) {
                // On an SQL error the total stays 0 and any rows not yet read are dropped. The
                // caller still gets the results object back, updated as shown below.
                logger.error("Exception in getObjectiveTodos", e);
            }

            boolean showMore = limit > resultList.size() ? false : total > limit;
            results.setShowMore(showMore);
            // The next call resumes after the rows just fetched. For example, offset 20 plus 6
            // rows gives start index 26.
            results.setStartIndex(offset + resultList.size());
            results.getTodos().addAll(resultList);

            return results;
        });
    }

    /**
     * This must run on SQL that still holds the status marker. Every path removes the marker, so
     * it never reaches the database.
     */
    private String setSortQuery(StringBuilder orderClause, String databaseProductName, String oracleTitleOrder,
            boolean isSortByStatus, String sql) {
        // On Oracle, with no other ordering, the title order is appended to the end of the SQL.
        if (databaseProductName.equalsIgnoreCase("oracle") && orderClause.length() == 0) {
            sql = sql + oracleTitleOrder;
        }
        if (orderClause.length() > 0 && isSortByStatus) {
            sql = sql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", orderClause.toString());
        } else {
            sql = sql.replace("$ORDER_BY_STATUS_PLACEHOLDER$", "");
        }
        return sql;
    }

    /**
     * Groups objectives by unit id so that one query fetches every needed unit name. Each
     * objective's unit is then replaced with a UnitVo holding only the id and name.
     */
    private void setUnits(Connection connection, List<Objective> resultList) {
        Map<Long, List<Objective>> unitMap = new HashMap<>();
        resultList.stream().filter(o -> o.getUnit() != null).collect(Collectors.toList())
                .forEach(o -> {
                    if (!unitMap.containsKey(o.getUnit().getId())) {
                        unitMap.put(o.getUnit().getId(), new ArrayList<Objective>());
                    }
                    unitMap.get(o.getUnit().getId()).add(o);
                });

        // With no units there is nothing to look up, and an empty IN list is avoided.
        if (unitMap.isEmpty())
            return;

        try {
            StringBuilder where = new StringBuilder("ID IN (");
            where.append(String.join(", ", Iterables.transform(unitMap.keySet(), Functions.constant("?"))));
            where.append(")");
            JdbcQuery q = new JdbcQuery(connection, ao, "ID, NAME", false);

            q.from(UnitEntity.class);
            q.where(where.toString(), unitMap.keySet().toArray());
            String unitSql = q.getSql(UnitEntity.class);
            TimeLogger.debugLog("###### ObjectiveDaoImpl setUnits sql query: " + unitSql);
            TimeLogger.debugLog("###### ObjectiveDaoImpl setUnits sql query params: " + Arrays.toString(unitMap.keySet().toArray()));
            try (PreparedStatement stmtOt = connection.prepareStatement(unitSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                q.setParameters(stmtOt);
                try (ResultSet rsOt = stmtOt.executeQuery();) {
                    while(rsOt.next()) {
                        long id = rsOt.getLong(1);
                        String name = rsOt.getString(2);
                        // Unit ids missing from the table leave those objectives' units as they
                        // were. So does an SQL error, which is only logged.
                        if (unitMap.containsKey(id)) {
                            for (Objective obj : unitMap.get(id)) {
                                obj.setUnit(new UnitVo(id, null, name));
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Error while setting units", e);
        }
    }

    /**
     * Permission subqueries are spliced in as raw SQL text. Any ? they contain is not covered by
     * objQuery's parameters.
     */
    private String replacePermissionSubQueries(String teamSubQuerySql, String userSubQuerySql, String sql) {
        sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_SUBQUERY$", teamSubQuerySql);
        sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_SUBQUERY$", userSubQuerySql);
        return sql;
    }

    private String replacePermissionCommentSubQueries(String teamSubQuerySql, String userSubQuerySql, String sql) {
        sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_COMMENT_SUBQUERY$", teamSubQuerySql);
        sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_COMMENT_SUBQUERY$", userSubQuerySql);
        return sql;
    }

    private String replacePermissionLinkSubQueries(String teamSubQuerySql, String userSubQuerySql, String sql) {
        sql = CommonUtils.replaceIfExists(sql, "$TEAM_EXISTS_LINK_SUBQUERY$", teamSubQuerySql);
        sql = CommonUtils.replaceIfExists(sql, "$USER_EXISTS_LINK_SUBQUERY$", userSubQuerySql);
        return sql;
    }

    /**
     * Main-filter markers are swapped for the subquery text each filter built.
     */
    private String replaceFilterSubQueries(ObjectiveFilterVo filters, String sql) {
        sql = CommonUtils.replaceIfExists(sql, "$KR_SUBQUERY$", filters.getKrSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$OWNER_EXISTS_SUBQUERY$", filters.getOwnerSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$OWNER_TEAM_SUBQUERY$", filters.getOwnerTeamSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$TEAM_LEVEL_EXISTS_SUBQUERY$", filters.getTeamLabelSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$LAVEL_EXISTS_SUBQUERY$", filters.getLabelSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$TODO_SUBQUERY$", filters.getTodoSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$CONF_STATUS_SUBQUERY_PLACEHOLDER$", filters.getConfStatusSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$CONF_SCORE_SUBQUERY_PLACEHOLDER$", filters.getConfScoreSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$START_DATE_SUBQUERY_PLACEHOLDER$", filters.getStartDateSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$DUE_DATE_SUBQUERY_PLACEHOLDER$", filters.getDueDateSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$PUNCH_IN_DATE_SUBQUERY_PLACEHOLDER$", filters.getPunchInDateSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$CREATED_DATE_SUBQUERY_PLACEHOLDER$", filters.getCreatedDateSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$MODIFIED_DATE_SUBQUERY_PLACEHOLDER$", filters.getModifiedDateSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$KR_CREATOR_SUBQUERY$", filters.getKrCreatorSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$CREATOR_SUBQUERY$", filters.getCreatorSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$KR_MODIFIER_SUBQUERY$", filters.getKrModifierSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$MODIFIER_SUBQUERY$", filters.getModifierSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$PROGRESS_SUBQUERY_PLACEHOLDER$", filters.getKrProgressSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$IS_LINK_EXISTS_SUBQUERY$", filters.getIsLinkSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$IS_NOT_LINK_EXISTS_SUBQUERY$", filters.getIsNotLinkSubQuery());

        if(filters.getCustomFieldSubQueries() != null) {
            for(Long customeFieldId : filters.getCustomFieldSubQueries().keySet()) {
                // Custom field markers carry the field id on both sides. For example, id 42 gives
                // "$42_CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER_42$", so each field's subquery lands in
                // its own slot.
                sql = CommonUtils.replaceIfExists(sql, "$" + customeFieldId + "_" + "CUS_FLD_EXISTS_SUBQUERY_PLACEHOLDER" + "_" + customeFieldId + "$", (String) filters.getCustomFieldSubQueries().get(customeFieldId));
            }
        }
        return sql;
    }

    /**
     * Sub-filter markers use _FILTER or _SUB_ suffixes. This keeps them apart from the main-filter
     * markers, so both sets can sit in one SQL string and be filled from different filter objects.
     */
    private String replaceSubFilterSubQueries(ObjectiveFilterVo filters, String sql) {
        sql = CommonUtils.replaceIfExists(sql, "$KR_SUBQUERY_FILTER$", filters.getKrSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$OWNER_EXISTS_SUBQUERY_FILTER$", filters.getOwnerSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$OWNER_TEAM_SUBQUERY_FILTER$", filters.getOwnerTeamSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$CREATOR_SUBQUERY_FILTER$", filters.getCreatorSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$MODIFIER_SUBQUERY_FILTER$", filters.getModifierSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$TEAM_LEVEL_EXISTS_SUBQUERY_FILTER$", filters.getTeamLabelSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$LAVEL_EXISTS_SUBQUERY_FILTER$", filters.getLabelSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$CONF_STATUS_SUBQUERY_SUB_PLACEHOLDER$", filters.getConfStatusSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$CONF_SCORE_SUBQUERY_SUB_PLACEHOLDER$", filters.getConfScoreSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$START_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getStartDateSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$DUE_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getDueDateSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$PUNCH_IN_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getPunchInDateSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$CREATED_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getCreatedDateSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$MODIFIED_DATE_SUBQUERY_SUB_PLACEHOLDER$", filters.getModifiedDateSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$KR_CREATOR_SUBQUERY_FILTER$", filters.getKrCreatorSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$CREATOR_SUBQUERY_FILTER$", filters.getCreatorSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$KR_MODIFIER_SUBQUERY_FILTER$", filters.getKrModifierSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$MODIFIER_SUBQUERY_FILTER$", filters.getModifierSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$PROGRESS_SUBQUERY_SUB_PLACEHOLDER$", filters.getKrProgressSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$IS_LINK_EXISTS_SUBQUERY_FILTER$", filters.getIsLinkSubQuery());
        sql = CommonUtils.replaceIfExists(sql, "$IS_NOT_LINK_EXISTS_SUBQUERY_FILTER$", filters.getIsNotLinkSubQuery());

        return sql;
    }

}
