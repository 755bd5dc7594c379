package com.lantetia.apps.server.persistence.dao.objective;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveHistoryBuilder;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl implements ObjectiveDao<Objective> {
    /**
     * This logs failures that the query methods swallow rather than rethrow.
     */
    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;

    private List<ObjectiveHistory> getOkrProgressOrConfScoreHistory(final Date startDate,
                                                                    final Date dueDate,
                                                                    final List<Long> objIds,
                                                                    final boolean isConfScore) {
        // This read-only executor returns the lambda's result, which is cast back to the list
        // type.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return (List<ObjectiveHistory>) executor.execute(connection -> {
            String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS, ",");
            List<ObjectiveHistory> resultList = new ArrayList<>();
            int total = 0;
            try {
                JdbcQuery progressOrConfScoreHistoryQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                progressOrConfScoreHistoryQuery.from(ObjectiveHistoryEntity.class).alias(ObjectiveHistoryEntity.class, "h").
                        alias(HistoryRevisionEntity.class, "hr");
                progressOrConfScoreHistoryQuery.join(HistoryRevisionEntity.class,
                        "h." + "rev_id".toUpperCase() + " = hr." + "id".toUpperCase(), "LEFT");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                whereClause.append("h.").append("type".toUpperCase()).append(" = ? ");
                params.add(HistoryTypeEnum.OBJECTIVE.getType());
                buildHistoryActionsClause(connection, whereClause, params, isConfScore);
                // The history VALUE column holds JSON text, and a row is matched by a substring on
                // its "field" key. Both confidence fields are ORed inside parentheses so the OR
                // does not escape the surrounding AND chain.
                if(isConfScore) {
                    whereClause.append(" AND ").append("(h.").
                            append("value".toUpperCase()).
                            append(" LIKE ").
                            append(" ?");
                    params.add("%\"field\":\"confScore\"%");
                    whereClause.append(" OR ").
                            append("h.").
                            append("value".toUpperCase()).
                            append(" LIKE ").
                            append(" ?)");
                    params.add("%\"field\":\"confStatus\"%");
                } else {
                    whereClause.append(" AND ").append("h.").
                            append("value".toUpperCase()).
                            append(" LIKE ").
                            append(" ?");
                    params.add("%\"field\":\"progress\"%");
                }
                // An empty objIds list adds no id filter at all, so every objective's history in
                // the date range is returned rather than none.
                if(!objIds.isEmpty()) {
                    whereClause.append(" AND ").append("h.").append("obj_id".toUpperCase()).append(" IN ( ");
                    whereClause.append(String.join(", ", Iterables.transform(objIds, Functions.constant("?"))));
                    whereClause.append(") ");
                    params.addAll(objIds);
                }

                // BETWEEN is inclusive at both ends, so revisions created exactly at startDate or
                // dueDate are included.
                whereClause.append(" AND ").append("hr.").append("created".toUpperCase())
                        .append(" BETWEEN ? AND ? ");
                params.add(startDate);
                params.add(dueDate);
                StringBuilder orderClause = new StringBuilder();
                orderClause.append("hr.").append("created".toUpperCase())
                        .append(" ").append(Sort.Direction.ASC);

                progressOrConfScoreHistoryQuery.where(whereClause.toString(), params.toArray());
                // The count SQL is generated before order() is set, so the count query carries no
                // ORDER BY.
                String countSql = progressOrConfScoreHistoryQuery.getSql(ObjectiveHistoryEntity.class, true);

                progressOrConfScoreHistoryQuery.order(orderClause.toString());
                String sql = progressOrConfScoreHistoryQuery.getSql(ObjectiveHistoryEntity.class);

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    progressOrConfScoreHistoryQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    // The row query is skipped when the count is zero. The result is then an empty
                    // list.
                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                            progressOrConfScoreHistoryQuery.setParameters(stmt);
                            progressOrConfScoreHistoryQuery.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                progressOrConfScoreHistoryQuery.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    ObjectiveHistory h = ObjectiveHistoryBuilder.build(rs);
                                    resultList.add(h);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in getOkrProgressHistory", e);
            }
            return resultList;
        });
    }

    private void buildHistoryActionsClause(Connection connection,
                                           StringBuilder whereClause,
                                           List<Object> params,
                                           boolean isConfScore) throws SQLException {
        List<String> historyActions = new ArrayList<>();
        historyActions.add(HistoryAction.UPDATED.value());
        // Confidence-score history also counts inserts, since an objective's first score can
        // arrive on creation. Progress history counts only updates.
        if(isConfScore) {
            historyActions.add(HistoryAction.INSERTED.value());
        }

        String historyActionsCsv = String.join(", ", Iterables.transform(historyActions, Functions.constant("?")));
        String dbProdName = connection.getMetaData().getDatabaseProductName().toLowerCase();
        // On Oracle the ACTION column is cast to VARCHAR2(100) before the IN comparison, with the
        // string action values as parameters. Other databases compare the column directly.
        if(dbProdName.equalsIgnoreCase("oracle")) {
            whereClause.append(" AND ").append(" CAST(").append("h.").append("action".toUpperCase())
                    .append(" AS ").append("VARCHAR2")
                    .append("(100))").append(" IN ( ")
                    .append(historyActionsCsv).append(")");
        } else {
            whereClause.append(" AND ").append("h.").append("action".toUpperCase())
                    .append(" IN ( ").append(historyActionsCsv).append(")");
        }
        // Action values are appended after the clause text so their order matches the ? markers
        // emitted above. The caller already added the type parameter first.
        params.addAll(historyActions);
    }

    public Page<Objective> getAlignmentSuggestions(final Long companyId,
                                                   final User loggedInUser,
                                                   final PageRequest req,
                                                   final Objective objective,
                                                   final Long alignmentType,
                                                   final ViewPermFilter vpf,
                                                   final ObjectiveConverterConfig objConverterConfig) {

        // A user without view permission gets an empty page without touching the database.
        if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
            return new PageImpl<Objective>(Collections.<Objective>emptyList(), req, 0L);
        }

        Map<String, Boolean> argMap = getSomeSettings(companyId);

        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return (Page<Objective>) executor.execute(connection -> {
            List<Objective> content = new ArrayList<>();
            long total = 0L;
            try {
                String fields = StringUtils.join(ObjectiveBuilder.FIELDS, ", ");

                JdbcQuery query = new JdbcQuery(connection, ao, fields, true);
                query.from(ObjectiveEntity.class).
                        alias(ObjectiveEntity.class, "o").
                        alias(UserEntity.class, "u").
                        alias(ObjectiveCycleEntity.class, "oc").
                        alias(TeamEntity.class, "t");

                query.join(UserEntity.class, new StringBuilder("o.").
                        append("owner_id".toUpperCase()).
                        append(" = u.").append("id".toUpperCase()).toString(), "LEFT");
                query.join(ObjectiveCycleEntity.class, new StringBuilder("o.").
                        append("objective_cycle_id".toUpperCase()).
                        append(" = oc.").append("id".toUpperCase()).toString(), "LEFT");
                query.join(TeamEntity.class, new StringBuilder("o.").
                        append("team_id".toUpperCase()).
                        append(" = t.").append("id".toUpperCase()).toString(), "LEFT");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();

                // The suggestion filter is appended before the permission filter, and the
                // parameters follow the same order as the clause text.
                buildAlignmentSuggestionWhereClause(whereClause, params, objective, alignmentType, loggedInUser,
                        argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), Boolean.FALSE));

                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
                        argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), Boolean.FALSE),
                        "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");

                query.where(whereClause.toString(), params.toArray());
                // The count SQL is taken before limit, offset and order are applied, so the total
                // covers every matching row rather than one page.
                String countSql = query.getSql(ObjectiveEntity.class, true);

                // Replaced below, once the SQL is generated, by the real ordering
                String orderClausePlaceholder = "ORDER_CLAUSE_PLACEHOLDER";
                query.limit(req.getPageSize()).offset((int) req.getOffset()).order(orderClausePlaceholder);
                String sql = query.getSql(ObjectiveEntity.class);

                // The same substitution is applied to the count SQL so that both statements bind
                // the identical params array.
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);

                // The $...$ tokens stay as literal text through getSql and are replaced here in
                // both the page SQL and the count SQL. The subquery SQL carries its own ? markers,
                // whose values were already placed in params at the token's position by the where
                // builders.
                if (sql.indexOf("$OWNER_EXISTS_SUBQUERY$") != -1) {
                    String subSql = buildAlignmentUserSubQuery(connection, loggedInUser);
                    sql = sql.replace("$OWNER_EXISTS_SUBQUERY$", subSql);
                    countSql = countSql.replace("$OWNER_EXISTS_SUBQUERY$", subSql);
                }
                if (sql.indexOf("$OBJECTIVE_SUBQUERY$") != -1) {
                    String subSql = buildAlignmentExistsSubQuery(connection);
                    sql = sql.replace("$OBJECTIVE_SUBQUERY$", subSql);
                    countSql = countSql.replace("$OBJECTIVE_SUBQUERY$", subSql);
                }

                StringBuilder order = new StringBuilder();
                order.append("o.").append(query.processId("objective_type".toUpperCase())).append(" DESC, ");
                order.append("CASE o.").append(query.processId("owner_id".toUpperCase())).
                        append(" WHEN ").append(loggedInUser.getId()).append(" THEN 0 ELSE 1 END ASC");
                // The token is matched in the form processId produced, because order() ran it
                // through the same identifier processing. Only the page SQL has an ORDER BY, so
                // countSql is left untouched. For a user with id 42 this yields "o.OBJECTIVE_TYPE
                // DESC, CASE o.OWNER_ID WHEN 42 THEN 0 ELSE 1 END ASC", which puts the user's own
                // objectives first within each type.
                sql = sql.replace(query.processId(orderClausePlaceholder), order);

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // The count goes through getInt, so totals above Integer.MAX_VALUE do not
                        // fit.
                        total = rsCount.next() ? rsCount.getInt(1) : 0L;
                    }
                    if (total > 0L) {
                        getObjectives(connection, query, sql, content);
                        setSearchData(connection, content, objConverterConfig, argMap.getOrDefault(SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting(), Boolean.FALSE),
                                argMap.getOrDefault(SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting(), Boolean.FALSE));
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in getAlignmentSuggestions", e);
            }
            return new PageImpl<Objective>(content, req, total);
        });
    }

    private void buildAlignmentSuggestionWhereClause(StringBuilder whereClause,
                                                     List<Object> params,
                                                     Objective objective,
                                                     Long alignmentType,
                                                     User loggedInUser,
                                                     boolean unitsEnabled) {
        whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);
        whereClause.append(" AND ");
        whereClause.append("oc.").append("is_deleted".toUpperCase()).append(" = ?");
        params.add(Boolean.FALSE);
        whereClause.append(" AND ");
        // The objective itself is excluded from its own suggestions.
        whereClause.append("o.").append("id".toUpperCase()).append(" != ? ");
        params.add(objective.getId());
        whereClause.append(" AND ");
        whereClause.append("o.").append("status".toUpperCase()).append(" NOT IN (?, ?, ?)");
        params.add(ObjectiveStatusEnum.CLOSED.getStatus());
        params.add(ObjectiveStatusEnum.ABANDONED.getStatus());
        params.add(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());

        // With multiple units enabled, suggestions must share the objective's unit. A null unit
        // matches only objectives without a unit.
        if(unitsEnabled) {
            whereClause.append(" AND ");
            if (objective.getUnit() == null) {
                whereClause.append("o.").append("unit_id".toUpperCase()).append(" IS NULL ");
            } else {
                whereClause.append("o.").append("unit_id".toUpperCase()).append(" = ?");
                params.add(objective.getUnit().getId());
            }
        }

        // Any alignment type other than CONTRIBUTES_TO, including null, is treated as receiving
        // contributions.
        if (ObjectiveLink.CONTRIBUTES_TO.equals(alignmentType)) {
            buildContributesToWhere(whereClause, params, objective, loggedInUser);
        } else {
            buildReceiveContriWhere(whereClause, params, objective, loggedInUser);
        }
    }

    /**
     * This builds the candidate parents the objective may contribute to. The parent's dates must
     * enclose the objective's dates, and the allowed parent type depends on the objective's own
     * type: user to own teams or the manager, team to company or own teams, anything else to
     * company.
     */
    private void buildContributesToWhere(StringBuilder where,
                                         List<Object> params,
                                         Objective objective,
                                         User loggedInUser) {
        where.append(" AND ");
        where.append("o.").append("start_date".toUpperCase()).append(" <= ? ");
        params.add(DateFormatter.getToDate(objective.getStartDate()));
        where.append(" AND ");
        where.append("o.").append("due_date".toUpperCase()).append(" >= ?");
        params.add(DateFormatter.getFromDate(objective.getDueDate()));
        where.append(" AND ");

        Long type = objective.getType();
        List<Long> ownerTeams = Optional.ofNullable(loggedInUser.getTeams())
                .orElse(Collections.<Team>emptySet())
                .stream()
                .map(Team::getId)
                .collect(Collectors.toList());

        if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(type)) {
            where.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
            where.append(" AND ");
            where.append("o.").append("team_id".toUpperCase()).
                    append(" IN ( ");
            // "IN ()" is invalid SQL, so an empty team list binds -1. This assumes no team has
            // that id, so the branch matches nothing.
            if (ownerTeams.isEmpty()) {
                where.append("?");
                params.add(-1L);
            } else {
                where.append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?"))));
                params.addAll(ownerTeams);
            }
            where.append(")) OR ");
            where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
            where.append(" AND ");
            where.append("o.").append("owner_id".toUpperCase()).append(" = ?))");
            // Without a manager, -1 is bound so the user-owner branch matches no row.
            params.add((loggedInUser.getManager() != null) ? loggedInUser.getManager().getId().longValue() : -1L);
        } else if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(type)) {
            where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
            // With no teams, the team branch is omitted entirely, leaving only company objectives.
            if (!ownerTeams.isEmpty()) {
                where.append(" OR ");
                where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
                params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
                where.append(" AND ");
                where.append("o.").append("team_id".toUpperCase()).
                        append(" IN ( ").
                        append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?")))).
                        append("))");
                params.addAll(ownerTeams);
            }
            where.append(")");
        } else {
            where.append("o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
        }
    }

    /**
     * This builds the candidate children that could contribute to the objective. The child's dates
     * must fall inside the objective's dates, and children already linked (a live link row exists)
     * are excluded by the NOT EXISTS.
     */
    private void buildReceiveContriWhere(StringBuilder where,
                                         List<Object> params,
                                         Objective objective,
                                         User loggedInUser) {
        where.append(" AND ");
        where.append("o.").append("start_date".toUpperCase()).append(" >= ?");
        params.add(DateFormatter.getFromDate(objective.getStartDate()));
        where.append(" AND ");
        where.append("o.").append("due_date".toUpperCase()).append(" <= ? ");
        params.add(DateFormatter.getToDate(objective.getDueDate()));
        where.append(" AND ");

        Long type = objective.getType();
        // A user objective accepts the user's own objectives or those of direct reports, as
        // resolved by $OWNER_EXISTS_SUBQUERY$.
        if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(type)) {
            where.append("o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
            where.append(" AND ");
            where.append("(o.").append("owner_id".toUpperCase()).append(" = ?");
            params.add(loggedInUser.getId());
            where.append(" OR ");
            where.append(" EXISTS (").append("$OWNER_EXISTS_SUBQUERY$").append(")");
            // This parameter belongs to the single ? inside $OWNER_EXISTS_SUBQUERY$. The subquery
            // text is spliced into the SQL only after generation, so its value must be added here,
            // in the position where the token sits, or every later parameter binds to the wrong
            // placeholder.
            params.add(loggedInUser.getId());
            where.append(")");
        } else if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(type)) {
            where.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
            where.append(" AND ");
            where.append("o.").append("owner_id".toUpperCase()).append(" = ?)");
            params.add(loggedInUser.getId());
            where.append(" OR ");
            where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
            where.append(" AND ");
            where.append("(o.").append("owner_id".toUpperCase()).append(" = ?");
            params.add(loggedInUser.getId());
            where.append(" OR ");
            where.append(" EXISTS (").append("$OWNER_EXISTS_SUBQUERY$").append(")");
            // This binds the ? of the spliced $OWNER_EXISTS_SUBQUERY$ (the manager id). Its
            // position must match where the token appears in the clause.
            params.add(loggedInUser.getId());
            where.append(")))");
        } else {
            where.append("((o.").append("objective_type".toUpperCase()).append(" = ?");
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
            where.append(" AND ");
            where.append("o.").append("owner_id".toUpperCase()).append(" = ?)");
            params.add(loggedInUser.getId());
            List<Long> ownerTeams = Optional.ofNullable(loggedInUser.getTeams())
                    .orElse(Collections.<Team>emptySet())
                    .stream()
                    .map(Team::getId)
                    .collect(Collectors.toList());
            // With no teams, only the user's own user objectives qualify.
            if (!ownerTeams.isEmpty()) {
                where.append(" OR ");
                where.append("(o.").append("objective_type".toUpperCase()).append(" = ?");
                params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
                where.append(" AND ");
                where.append("o.").append("team_id".toUpperCase()).
                        append(" IN ( ").
                        append(String.join(",", Iterables.transform(ownerTeams, Functions.constant("?")))).
                        append("))");
                params.addAll(ownerTeams);
            }
            where.append(")");
        }
        where.append(" AND NOT EXISTS (").append("$OBJECTIVE_SUBQUERY$").append(")");
        // This binds the is_deleted ? of the spliced $OBJECTIVE_SUBQUERY$. It is added last
        // because the token is the last thing appended to the clause.
        params.add(Boolean.FALSE);
    }

    /**
     * This matches owners whose manager is the logged-in user. It is correlated to the outer alias
     * "o", so it is only valid when spliced into the main query. Its ? value is supplied by the
     * where builder, not by this method's parameter array.
     */
    private String buildAlignmentUserSubQuery(final Connection connection, final User loggedInUser) throws SQLException {
        JdbcQuery subQuery = new JdbcQuery(connection, ao, "ue." + "id".toUpperCase(), false);
        subQuery.from(UserEntity.class).alias(UserEntity.class, "ue");
        StringBuilder qStr = new StringBuilder();
        qStr.append("ue.").append("manager_id".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("ue.").append("id".toUpperCase()).append(" = o.").
                append(subQuery.processId("owner_id".toUpperCase()));
        subQuery.where(qStr.toString(), new Object[]{loggedInUser.getId()});
        return subQuery.getSql(UserEntity.class);
    }

    /**
     * This is correlated on o's id and finds non-deleted link rows whose LINK_ID is that
     * objective. Its ? is bound through the outer params.
     */
    private String buildAlignmentExistsSubQuery(final Connection connection) throws SQLException {
        JdbcQuery subQuery = new JdbcQuery(connection, ao, "link." + "id".toUpperCase(), false);
        subQuery.from(ObjectiveLinkEntity.class).alias(ObjectiveLinkEntity.class, "link");
        StringBuilder qStr = new StringBuilder();
        qStr.append("link.").append("link_id".toUpperCase()).append(" = o.").
                append(subQuery.processId("id".toUpperCase()));
        qStr.append(" AND ");
        qStr.append("link.").append("is_deleted".toUpperCase()).
                append(" = ?");
        subQuery.where(qStr.toString(), new Object[]{Boolean.FALSE});
        return subQuery.getSql(ObjectiveLinkEntity.class);
    }

}
