package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.KeyResultBuilder;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.KeyResultFilter;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Component
public class KeyResultDaoImpl implements KeyResultDao<KeyResult> {

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;

    private final SettingDao<Setting> settingDao;

    private Logger logger = LoggerFactory.getLogger(KeyResultDaoImpl.class);


    @Override
    public Long getDashboardKrCount(Long companyId) {
        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder("kre.");
        qStr.append("is_deleted".toUpperCase())
                .append(" = ? ");
        params.add(false);
        qStr.append(" AND ")
                .append("oe.")
                .append("is_deleted".toUpperCase())
                .append(" = ? ");
        params.add(false);
        qStr.append(" AND ")
                .append("oe.")
                .append("status".toUpperCase())
                .append(" NOT IN (?, ?, ?)");
        params.add(ObjectiveStatusEnum.ABANDONED.getStatus());
        params.add(ObjectiveStatusEnum.CLOSED.getStatus());
        params.add(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());
        // The key result is counted only when both it and its objective are not deleted, and the
        // objective status is not abandoned, closed or carried forward. The companyId argument
        // does not narrow the query.
        Query query = Query.select().from(KeyResultEntity.class)
                .alias(KeyResultEntity.class, "kre").join(
                        ObjectiveEntity.class, "kre." + "objective_id".toUpperCase()
                                + " = oe." + "id".toUpperCase()).alias(ObjectiveEntity.class, "oe")
                .where(qStr.toString(),
                        params.toArray());
        return Long.valueOf(ao.count(KeyResultEntity.class, query));
    }


    @Override
    public long getTopCompanyOkrCount(Long companyId) {
        // The executor is read-only and does not require a new transaction, matching the one in
        // search.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            Long count = 0L;
            try {
                // The subquery selects only ole.LINK_ID and refers to the outer alias "oe". That
                // alias must stay the same as the one given to ObjectiveEntity in query1.
                JdbcQuery sub = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(),
                        false);
                sub.alias(ObjectiveLinkEntity.class, "ole").where("ole." + "is_deleted".toUpperCase() + " = ? "
                        + " AND ole." + "link_id".toUpperCase()
                        + " = oe." + sub.processId("id".toUpperCase()), new Object[]{Boolean.FALSE});
                String subQ = sub.getSql(ObjectiveLinkEntity.class, false);
                String fields = "COUNT(kre." + sub.processId("id".toUpperCase()) + ")";
                JdbcQuery query1 = new JdbcQuery(connection, ao, fields, true);
                query1.alias(KeyResultEntity.class, "kre").join(ObjectiveEntity.class,
                                "kre." + "objective_id".toUpperCase()
                                        + " = oe." + "id".toUpperCase())
                        .alias(ObjectiveEntity.class, "oe");
                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder("kre." + "is_deleted".toUpperCase() + " = ? ");
                params.add(false);
                qStr.append("AND oe." + "is_deleted".toUpperCase() + " = ? ");
                params.add(false);
                qStr.append("AND oe." + "objective_type".toUpperCase() + " = ? ");
                params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
                qStr.append("AND oe." + "status".toUpperCase() + " IN (?, ?) ");
                params.add(ObjectiveStatusEnum.READY.getStatus());
                params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
                // A key result is counted only when its objective has no live ObjectiveLinkEntity
                // row whose LINK_ID points at it. In effect, this keeps top-level company
                // objectives that are not linked beneath anything else.
                qStr.append("AND NOT EXISTS (" + subQ + ")");
                // This value fills the single placeholder inside the NOT EXISTS subquery
                // (ole.IS_DELETED = ?). It must be added after the status values, because the
                // subquery text is appended at the end of the clause and placeholders bind
                // strictly in order.
                params.add(false);
                query1.where(qStr.toString(), params.toArray());
                String countSql = query1.getSql(KeyResultEntity.class, true);

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    query1.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // If the count query returns no row, the result is 0. A count larger than
                        // an int range cannot be read here, because getInt is used.
                        count = (long) (rsCount.next() ? rsCount.getInt(1) : 0); // only 1 value in resultset
                    }
                }
            } catch (SQLException e) {
                logger.error(" Error in getTopCompanyOkrCount ", e);
            }
            return count;
        });
    }

    @Override
    public Page<KeyResult> search(Long companyId, User loggedInUser, KeyResultFilter filter, PageRequest req, ViewPermFilter vpf) {
        // A user without view permission gets an empty page with total 0, and no query is run.
        if (Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
            List<KeyResult> results = new ArrayList<>();
            return new PageImpl(results, req, 0L);
        }
        boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(companyId);
        // The multiple-units setting is looked up with a null company, unlike the team-type
        // setting, which uses companyId. A missing setting or a non-"true" value disables unit
        // filtering.
        Optional<Setting> unitSetting = settingDao.findByKey(null, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitEnabled = unitSetting.isPresent() && Boolean.parseBoolean(unitSetting.get().getValue());
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            List<KeyResult> list = new ArrayList<>();
            int totalRows = 0;
            try {
                String fields = String.join(", ", KeyResultBuilder.getFields());
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.alias(KeyResultEntity.class, "kr");
                StringBuilder on = new StringBuilder();
                on.append("kr")
                        .append(".")
                        .append("objective_id".toUpperCase());
                on.append(" = ");
                on.append("o.")
                        .append("id".toUpperCase());
                query.join(ObjectiveEntity.class, on.toString());
                query.alias(ObjectiveEntity.class, "o");
                on = new StringBuilder();
                on.append("kr")
                        .append(".")
                        .append("owner_id".toUpperCase());
                on.append(" = ");
                on.append("u")
                        .append(".")
                        .append("id".toUpperCase());
                // Owner and team are LEFT joins, so key results with no owner, and objectives with
                // no team, still match. The objective join is inner, so orphan key results are
                // dropped.
                query.join(UserEntity.class, on.toString(), "LEFT");
                query.alias(UserEntity.class, "u");
                query.alias(TeamEntity.class, "t");
                query.join(TeamEntity.class, "o." + "team_id".toUpperCase()
                        + " = t." + "id".toUpperCase(), "LEFT");

                StringBuilder clause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // Every predicate appends its SQL text and its bound values in the same order.
                // Reordering either one without the other shifts every later parameter.
                buildWhereClause(clause, params, filter, teamTypeAsLevelEnabled, unitEnabled);
                // Permission predicates are appended after the filter predicates. Both write into
                // the same clause and params, so their placeholder order stays aligned.
                buildPermissionWhereClause(connection, loggedInUser, vpf, clause, params, unitEnabled);
                query.where(clause.toString(), params.toArray());
                // The count runs with the same WHERE clause before sorting and paging are applied.
                // Its result becomes the page total even when the page itself comes back empty.
                String countSql = query.getSql(KeyResultEntity.class, true);
                String sql;

                try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        totalRows = rsCount.next() ? rsCount.getInt(1) : 0; // only 1 value in resultset
                    }

                    // The row query and its sort are skipped entirely when nothing matches. In
                    // that case an empty page with total 0 is returned.
                    if (totalRows > 0) {
                        String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
                        String oracleTitleOrder = addSortOrder(query, req.getSort(), databaseProductName);
                        // Pages are zero-based. For example, page 2 with size 20 starts at row 40.
                        int startAt = req.getPageNumber() * req.getPageSize();
                        query.offset(startAt).limit(req.getPageSize());
                        sql = query.getSql(KeyResultEntity.class);
                        // On Oracle, when addSortOrder leaves no ORDER BY on the query, the
                        // returned title ordering is appended to the raw SQL instead. It is
                        // appended after paging has already been built into the statement.
                        if (databaseProductName.equalsIgnoreCase("oracle") && StringUtils.isBlank(query.getOrderClause())) {
                            sql = sql + oracleTitleOrder;
                        }

                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                ResultSet.CONCUR_READ_ONLY)) {
                            query.setParameters(stmt);
                            query.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                query.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    KeyResult kr = KeyResultBuilder.build(rs);
                                    list.add(kr);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("error in search: ", e);
            }
            return new PageImpl<>(list, req, totalRows);
        });
    }

    /**
     * A missing setting, or any value other than "true" ignoring case, counts as disabled.
     */
    private boolean getTeamTypeAsLevelEnabled(Long companyId) {
        Optional<Setting> setting = settingDao.findByKey(companyId,
                SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
        return (setting.isPresent() && Boolean.parseBoolean(setting.get().getValue()));
    }

    private void buildWhereClause(StringBuilder clause, List<Object> params, KeyResultFilter filter,
                                  boolean teamTypeAsLevelEnabled, boolean unitEnabled) {
        clause.append("kr")
                .append(".")
                .append("is_deleted".toUpperCase());
        clause.append(" = ? ");
        params.add(false);
        clause.append(" AND ");
        clause.append("o.")
                .append("is_deleted".toUpperCase());
        clause.append(" = ? ");
        params.add(false);

        if (StringUtils.isNotBlank(filter.getSearchBy())) {
            clause.append(" AND ");
            String concatColumn = DaoHelper.quote("okr_concat".toUpperCase(), ao);
            clause.append("LOWER(").append("kr")
                    .append(".").append(concatColumn).append(") LIKE ?");
            // The search term is lowercased and wrapped in %…% to give a case-insensitive
            // substring match on the quoted OKR_CONCAT column. Any % or _ characters in the term
            // still act as wildcards.
            params.add("%" + filter.getSearchBy().toLowerCase() + "%");
        }
        // With both dates given, BETWEEN includes both ends. With only a to-date, the bound is
        // exclusive (<). With only a from-date, the bound is inclusive (>=).
        if (filter.getFromDate() != null && filter.getToDate() != null) {
            clause.append(" AND ");
            clause.append("kr")
                    .append(".")
                    .append("due_date".toUpperCase());
            clause.append(" BETWEEN ? AND ?");
            params.add(DateFormatter.getFromDate(filter.getFromDate()));
            // The to-date is also converted with getFromDate, the same way as the from-date.
            params.add(DateFormatter.getFromDate(filter.getToDate()));
        } else if (filter.getFromDate() != null) {
            clause.append(" AND ");
            clause.append("kr")
                    .append(".")
                    .append("due_date".toUpperCase());
            clause.append(" >= ?");
            params.add(DateFormatter.getFromDate(filter.getFromDate()));
        } else if (filter.getToDate() != null) {
            clause.append(" AND ");
            clause.append("kr")
                    .append(".")
                    .append("due_date".toUpperCase());
            clause.append(" < ?");
            params.add(DateFormatter.getFromDate(filter.getToDate()));
        }

        if (CollectionUtils.isNotEmpty(filter.getTypes())) {
            clause.append(" AND ");
            // One "?" is generated per element, so the value list and its placeholders always have
            // the same length. For example, three types produce "IN ( ?, ?, ? )". An empty or null
            // list skips the predicate entirely rather than producing "IN ()".
            String commaList = String.join(", ", Iterables.transform(filter.getTypes(), Functions.constant("?")));
            clause.append("kr")
                    .append(".")
                    .append("okr_type".toUpperCase());
            clause.append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getTypes());
        }

        if (CollectionUtils.isNotEmpty(filter.getOwnerIds())) {
            clause.append(" AND ");
            String commaList = String.join(", ", Iterables.transform(filter.getOwnerIds(), Functions.constant("?")));
            clause.append("kr")
                    .append(".")
                    .append("owner_id".toUpperCase());
            clause.append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getOwnerIds());
        }

        if (CollectionUtils.isNotEmpty(filter.getObjectiveIds())) {
            clause.append(" AND ");
            String commaList = String.join(", ", Iterables.transform(filter.getObjectiveIds(), Functions.constant("?")));
            clause.append("kr")
                    .append(".")
                    .append("objective_id".toUpperCase());
            clause.append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getObjectiveIds());
        }

        buildObjLevelFilter(filter, clause, params, teamTypeAsLevelEnabled);
        if (Boolean.TRUE.equals(unitEnabled)) {
            buildUnitFilter(clause, params, filter);
        }
        buildObjectiveStatus(clause, params, filter);
    }

    private void buildObjectiveStatus(StringBuilder clause, List<Object> params, KeyResultFilter filter) {
        if (CollectionUtils.isNotEmpty(filter.getStatuses())) {
            clause.append(" AND ");
            String statusList = String.join(", ", Iterables.transform(filter.getStatuses(), Functions.constant("?")));
            clause.append("o.")
                    .append("status".toUpperCase());
            clause.append(" IN ( ").append(statusList).append(")");
            params.addAll(filter.getStatuses());
        }
        // Archived objectives are excluded only when the filter asks for it. Otherwise archived
        // and unarchived objectives are both returned.
        if (filter.isExcludeArchived()) {
            clause.append(" AND ").append("o.").append("is_archived".toUpperCase()).append(" = ? ");
            params.add(Boolean.FALSE);
        }

    }

    private void buildUnitFilter(StringBuilder whereClause, List<Object> params, KeyResultFilter filter) {
        if (CollectionUtils.isNotEmpty(filter.getUnits())) {
            whereClause.append(" AND ");
            whereClause.append("o.")
                    .append("unit_id".toUpperCase());
            whereClause.append(" IN ( ");
            whereClause.append(String.join(", ", Iterables.transform(
                    filter.getUnits(), Functions.constant("?")))).append(")");
            params.addAll(filter.getUnits());
        } else if (filter.isCheckUnit()) {
            whereClause.append(" AND ");
            whereClause.append("o.")
                    .append("unit_id".toUpperCase());
            whereClause.append(" IS NULL ");
        }
    }

    /**
     * All level, team-type and team predicates are combined with OR and added as a single AND
     * group. If no predicate is produced, nothing is appended, so levels and teams are not
     * filtered at all.
     */
    private void buildObjLevelFilter(KeyResultFilter filter, StringBuilder whereClause, List<Object> params, boolean teamTypeAsLevelEnabled) {
        List<String> orPredicates = new ArrayList<>();
        List<String> predicates = new ArrayList<>();
        boolean isTeamFilter = CollectionUtils.isNotEmpty(filter.getTeams());
        // The team-type branch runs only when the setting is on. With the setting off, team-type
        // levels in the filter are ignored.
        if (teamTypeAsLevelEnabled && (isTeamFilter
                || CollectionUtils.isNotEmpty(filter.getLevels()) || CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels()))) {
            // Selected team-type labels and selected teams are ANDed into one alternative. With
            // only teams given, this alternative is simply "team in list".
            if (CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels()) || isTeamFilter) {
                List<String> andPredicates = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels())) {
                    String commaList = String.join(", ", Iterables.transform(
                            filter.getTeamTypeObjLevels(), Functions.constant("?")));
                    StringBuilder clause = new StringBuilder()
                            .append("t.")
                            .append("label_id".toUpperCase())
                            .append(" IN ( ").append(commaList).append(") ");
                    andPredicates.add(clause.toString());
                    params.addAll(filter.getTeamTypeObjLevels());
                }
                buildTeamFilter(filter, andPredicates, params);
                predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");
            }
            // Teams alone also reach this call. The call adds nothing unless levels include team,
            // company or user, but it may add the team-level alternative with its own team
            // condition.
            if (CollectionUtils.isNotEmpty(filter.getLevels()) || isTeamFilter) {
                buildTeamTypeAsLevelEnabledFilter(filter, params, predicates, teamTypeAsLevelEnabled);
            }

        } else if (CollectionUtils.isNotEmpty(filter.getLevels()) || isTeamFilter) {
            buildTeamTypeAsLevelEnabledFilter(filter, params, predicates, teamTypeAsLevelEnabled);
        }
        if (!predicates.isEmpty()) {
            orPredicates.add("(" + StringUtils.join(predicates, " OR ") + ")");
            whereClause.append(" AND ").append("(");
            whereClause.append(StringUtils.join(orPredicates, " OR "));
            whereClause.append(") ");
        }
    }

    private void buildTeamTypeAsLevelEnabledFilter(KeyResultFilter filter, List<Object> params, List<String> predicates, boolean teamTypeAsLevelEnabled) {
        List<String> andPredicates = new ArrayList<>();
        // The team level matches objectives of team type. With team-type-as-level on, it matches
        // only those with no team-type label, so labelled teams are left to the team-type
        // alternative. The team list, when present, is ANDed onto this condition.
        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("(")
                    .append("o.")
                    .append("objective_type".toUpperCase());
            clause.append(" = ? ");
            if (teamTypeAsLevelEnabled) {
                clause.append("AND ").append("t.").append("label_id".toUpperCase()).append(" IS NULL");
            }
            clause.append(")");
            andPredicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
            buildTeamFilter(filter, andPredicates, params);
        }
        if (!andPredicates.isEmpty()) {
            predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");
        }
        // Company and user levels are separate OR alternatives. No team condition is attached to
        // them.
        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("o.")
                    .append("objective_type".toUpperCase());
            clause.append(" = ?");
            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
        }
        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("o.")
                    .append("objective_type".toUpperCase());
            clause.append(" = ?");
            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
        }
    }

    /**
     * When teams are given, this adds one parenthesised predicate requiring both the listed team
     * and a team row that is not deleted. Because the team is LEFT joined, this predicate also
     * drops objectives that have no team.
     */
    private void buildTeamFilter(KeyResultFilter filter, List<String> orPredicates, List<Object> params) {
        StringBuilder whereClause = new StringBuilder();
        if (CollectionUtils.isNotEmpty(filter.getTeams())) {
            whereClause.append("o.")
                    .append("team_id".toUpperCase());
            whereClause.append(" IN ( ").append(String.join(", ",
                            Iterables.transform(filter.getTeams(), Functions.constant("?"))))
                    .append(")");
            params.addAll(filter.getTeams());
            whereClause.append(" AND ").append("t.").append("deleted".toUpperCase()).append(" = ? ");
            params.add(Boolean.FALSE);


        }
        if (whereClause.length() > 0) {
            orPredicates.add("(" + whereClause.toString() + ")");
        }
    }

}
