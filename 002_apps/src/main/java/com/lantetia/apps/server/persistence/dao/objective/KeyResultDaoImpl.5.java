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

    /**
     * Counts non-deleted key results whose objective is non-deleted and not ABANDONED, CLOSED or
     * CARRIED_FORWARD. companyId is not used in the query.
     */
    @Override
    public Long getDashboardKrCount(Long companyId) {

        List<Object> params = new ArrayList<>();
        StringBuilder qStr = new StringBuilder(
                "kre" + '.').append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);
        qStr.append(" AND ").append("oe" + '.').append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);

        // Three placeholders, filled in the same order by the three status values added below.
        qStr.append(" AND ").append("oe" + '.').append("status".toUpperCase()).append(" NOT IN (?, ?"
                + ", ?)");
        params.add(ObjectiveStatusEnum.ABANDONED.getStatus());
        params.add(ObjectiveStatusEnum.CLOSED.getStatus());
        params.add(ObjectiveStatusEnum.CARRIED_FORWARD.getStatus());

        Query query = Query.select()
                .from(KeyResultEntity.class)
                .alias(KeyResultEntity.class, "kre")
                .join(ObjectiveEntity.class, "kre" + '.' + "objective_id".toUpperCase() + " = " + "oe" + "." + "id".toUpperCase())
                .alias(ObjectiveEntity.class, "oe")
                .where(qStr.toString(), params.toArray());

        return (long) ao.count(KeyResultEntity.class, query);
    }

    /**
     * Counts non-deleted key results under non-deleted company objectives in READY or IN_PROGRESS
     * state that have no non-deleted link rows pointing at them. companyId is not used in the
     * query.
     */
    @Override
    public long getTopCompanyOkrCount(Long companyId) {
        TransactionalExecutor executor = this.executorFactory.createExecutor(true, false);
        return executor.execute((connection) -> {
            Long count = 0L;
            try {
                // Correlated subquery: it matches links whose link_id equals the outer objective's
                // id, so its alias "oe" must match the alias used for the objective join below.
                JdbcQuery sub = new JdbcQuery(connection, this.ao, "ole" + '.' + "link_id".toUpperCase(), false);
                sub.alias(ObjectiveLinkEntity.class, "ole")
                        .where(new StringBuilder().append("ole").append('.').append("is_deleted".toUpperCase()).append(" = ? ")
                                .append(" AND ").append("ole").append('.').append("link_id".toUpperCase()).append(" = ").append("oe").append('.').append(sub.processId("id".toUpperCase())).toString()
                                , new Object[]{Boolean.FALSE});

                // The subquery text is embedded verbatim into the outer WHERE clause, so its
                // parameters are not bound by sub; the outer params list must supply them.
                String subQ = sub.getSql(ObjectiveLinkEntity.class, false);

                // processId applies the database's identifier quoting to the column name, so the
                // COUNT expression matches the quoted columns elsewhere in the query.
                String fields = "COUNT(" + "kre" + '.' + sub.processId("id".toUpperCase()) + ")";
                JdbcQuery query = new JdbcQuery(connection, this.ao, fields, true);
                query
                        .alias(KeyResultEntity.class, "kre")
                        .join(ObjectiveEntity.class, "kre" + '.' + "objective_id".toUpperCase() + " = " + "oe" + "." + "id".toUpperCase())
                        .alias(ObjectiveEntity.class, "oe");
                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder("kre")
                        .append('.')
                        .append("is_deleted".toUpperCase())
                        .append(" = ? ");
                params.add(Boolean.FALSE);
                qStr.append("AND ")
                        .append("oe")
                        .append('.')
                        .append("is_deleted".toUpperCase())
                        .append(" = ? ");
                params.add(Boolean.FALSE);
                qStr.append("AND ")
                        .append("oe")
                        .append('.')
                        .append("objective_type".toUpperCase())
                        .append(" = ? ");
                params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
                qStr.append("AND ")
                        .append("oe")
                        .append('.')
                        .append("status".toUpperCase())
                        .append(" IN (?, ?) ");
                params.add(ObjectiveStatusEnum.READY.getStatus());
                params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
                // The subquery carries one placeholder (its is_deleted flag), so the matching
                // FALSE is added right after it; param order must follow placeholder order in the
                // final SQL.
                qStr.append("AND NOT EXISTS (").append(subQ).append(")");
                params.add(Boolean.FALSE);
                query.where(qStr.toString(), params.toArray());
                String krCountSQL = query.getSql(KeyResultEntity.class, true);
                try (PreparedStatement stmtCount = connection.prepareStatement(krCountSQL,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        // An empty result set yields 0; the count is read as an int, so totals
                        // above Integer.MAX_VALUE would overflow before the widening to long.
                        count = (long) (rsCount.next() ? rsCount.getInt(1) : 0);
                    }

                }
            } catch (SQLException e) {
                // A SQL failure is logged and the method still returns the count so far, which is
                // 0 unless the read succeeded, so callers cannot tell an error from no matches.
                logger.error(" Error in getTopCompanyOkrCount ", e);
            }
            return count;
        });
    }

    /**
     * Returns one page of key results matching the filter and the viewer's permissions. Users
     * without view permission get an empty page with total 0 and no query runs. Any exception is
     * logged and yields whatever rows were collected, with the total counted so far.
     */
    @Override
    public Page<KeyResult> search(Long companyId, User loggedInUser, KeyResultFilter filter, PageRequest req, ViewPermFilter vpf) {

        if(Boolean.FALSE.equals(OkrPermission.hasViewObjective(loggedInUser))) {
            List<KeyResult> results = new ArrayList<>();
            return new PageImpl<>(results, req, 0);
        }

        boolean teamTypeAsLevelEnabled = getTeamTypeAsLevelEnabled(companyId);
        // The multiple-units setting is looked up with a null company id, unlike the team-type
        // setting, which is looked up per company.
        Optional<Setting> unitSetting = this.settingDao.findByKey(null, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitEnabled = unitSetting.isPresent() && Boolean.parseBoolean(unitSetting.get().getValue());

        TransactionalExecutor executor = this.executorFactory.createExecutor(true, false);
        return executor.execute((connection) -> {
            List<KeyResult> list = new ArrayList<>();
            int totalRows = 0;
            try {

                String fields = String.join(", ", KeyResultBuilder.getFields());

                JdbcQuery query = new JdbcQuery(connection, this.ao, fields, false);
                query.alias(KeyResultEntity.class, "kr");

                StringBuilder on = new StringBuilder();
                on.append("kr").append(".").append("objective_id".toUpperCase());
                on.append(" = ");
                on.append("o").append(".").append("id".toUpperCase());
                query.join(ObjectiveEntity.class, on.toString());
                query.alias(ObjectiveEntity.class, "o");

                on = new StringBuilder();
                on.append("kr").append(".").append("owner_id".toUpperCase());
                on.append(" = ");
                on.append("u").append(".").append("id".toUpperCase());
                // LEFT joins keep key results that have no owner and objectives that have no team;
                // their u and t columns come back null.
                query.join(UserEntity.class, on.toString(), "LEFT");
                query.alias(UserEntity.class, "u");
                query.alias(TeamEntity.class, "t");
                query.join(TeamEntity.class, "o" + '.' + "team_id".toUpperCase() + " = " + "t" + '.' + "id".toUpperCase(), "LEFT");

                StringBuilder clause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // Filter predicates are appended before permission predicates, and params must be
                // added in the same order as their placeholders in the clause.
                buildWhereClause(clause, params, filter, teamTypeAsLevelEnabled, unitEnabled);

                buildPermissionWhereClause(connection, loggedInUser, vpf, clause, params, unitEnabled);
                query.where(clause.toString(), params.toArray());

                String krCountSQL = query.getSql(KeyResultEntity.class, true);
                try (PreparedStatement stmtCount = connection.prepareStatement(krCountSQL,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    query.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        totalRows = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    // The page query runs only when the count is positive, which skips a second
                    // round trip for empty results.
                    if (totalRows > 0) {
                        String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
                        String oracleTitleOrder = addSortOrder(query, req.getSort(), databaseProductName);
                        // Page numbers are zero-based: page 2 with size 20 starts at row 40.
                        int startAt = ((req.getPageNumber()) * req.getPageSize());
                        query.offset(startAt).limit(req.getPageSize());
                        String sql = query.getSql(KeyResultEntity.class);
                        // On Oracle, when addSortOrder left no ORDER BY on the query, the fallback
                        // order it returned is appended to the SQL text so paging has a stable
                        // order.
                        if(databaseProductName.equalsIgnoreCase("oracle") && StringUtils.isBlank(query.getOrderClause())) {
                            sql = sql + oracleTitleOrder;
                        }
                        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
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
     * Missing setting, or any value other than "true" (case-insensitive), means disabled.
     */
    private boolean getTeamTypeAsLevelEnabled(Long companyId) {
        Optional<Setting> setting = this.settingDao.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());

        return setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
    }

    /**
     * Always starts with the two is_deleted conditions, so every later predicate can be prefixed
     * with " AND ".
     */
    private void buildWhereClause(StringBuilder clause, List<Object> params, KeyResultFilter filter, boolean teamTypeAsLevelEnabled, boolean unitEnabled) {
        clause.append("kr").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);

        clause.append(" AND ");
        clause.append("o").append(".").append("is_deleted".toUpperCase()).append(" = ? ");
        params.add(Boolean.FALSE);

        if (StringUtils.isNotBlank(filter.getSearchBy())) {
            clause.append(" AND ");
            String concatColumn = DaoHelper.quote("okr_concat".toUpperCase(), ao);
            clause.append("LOWER(").append("kr").append(".").append(concatColumn).append(")").append(" LIKE ?");
            // Both sides are lowercased for a case-insensitive substring match; % and _ in the
            // search text are not escaped and act as wildcards.
            params.add("%"+filter.getSearchBy().toLowerCase()+"%");
        }

        // With both dates the range is inclusive at both ends via BETWEEN, but a lone to-date uses
        // a strict "<", so the same to-date includes its boundary in one case and excludes it in
        // the other.
        if (filter.getFromDate() != null && filter.getToDate() != null) {
            clause.append(" AND ");
            clause.append("kr").append(".").append("due_date".toUpperCase()).append(" BETWEEN ? AND ?");
            params.add(DateFormatter.getFromDate(filter.getFromDate()));
            params.add(DateFormatter.getFromDate(filter.getToDate()));
        } else if (filter.getFromDate() != null) {
            clause.append(" AND ");
            clause.append("kr").append(".").append("due_date".toUpperCase()).append(" >= ?");
            params.add(DateFormatter.getFromDate(filter.getFromDate()));
        } else if (filter.getToDate() != null) {
            clause.append(" AND ");
            clause.append("kr").append(".").append("due_date".toUpperCase()).append(" < ?");
            params.add(DateFormatter.getFromDate(filter.getToDate()));
        }

        if (CollectionUtils.isNotEmpty(filter.getTypes())) {
            clause.append(" AND ");
            // One "?" per element, e.g. three types give "?, ?, ?"; params.addAll then supplies
            // the values in the same iteration order.
            String commaList = String.join(", ", Iterables.transform(filter.getTypes(), Functions.constant("?")));
            clause.append("kr").append(".").append("okr_type".toUpperCase()).append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getTypes());
        }

        if (CollectionUtils.isNotEmpty(filter.getOwnerIds())) {
            clause.append(" AND ");
            String commaList = String.join(", ", Iterables.transform(filter.getOwnerIds(), Functions.constant("?")));
            clause.append("kr").append(".").append("owner_id".toUpperCase()).append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getOwnerIds());
        }

        if (CollectionUtils.isNotEmpty(filter.getObjectiveIds())) {
            clause.append(" AND ");
            String commaList = String.join(", ", Iterables.transform(filter.getObjectiveIds(), Functions.constant("?")));
            clause.append("kr").append(".").append("objective_id".toUpperCase()).append(" IN ( ").append(commaList).append(")");
            params.addAll(filter.getObjectiveIds());
        }

        buildObjLevelFilter(filter, clause, params, teamTypeAsLevelEnabled);
        // The unit filter is applied only when multiple units are supported.
        if(Boolean.TRUE.equals(unitEnabled)) {
            buildUnitFilter(clause, params, filter);
        }

        buildObjectiveStatus(clause, params, filter);
    }

    private void buildObjectiveStatus(StringBuilder clause, List<Object> params, KeyResultFilter filter) {
        if (CollectionUtils.isNotEmpty(filter.getStatuses())) {
            clause.append(" AND ");
            String statusList = String.join(", ", Iterables.transform(filter.getStatuses(), Functions.constant("?")));

            clause.append("o").append(".").append("status".toUpperCase()).append(" IN ( ").append(statusList).append(")");
            params.addAll(filter.getStatuses());
        }
        // Archived objectives are removed only when the filter asks for it; otherwise archived and
        // non-archived are both returned.
        if (filter.isExcludeArchived()) {
            clause.append(" AND ").append("o").append('.').append("is_archived".toUpperCase()).append(" = ? ");
            params.add(false);
        }
    }

    private void buildUnitFilter(StringBuilder whereClause, List<Object> params, KeyResultFilter filter) {
        if(CollectionUtils.isNotEmpty(filter.getUnits())) {
            whereClause.append(" AND ");
            whereClause.append("o").append(".").append("unit_id".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ", Iterables.transform(filter.getUnits(), Functions.constant("?")))).append(")");
            params.addAll(filter.getUnits());
        } else if(filter.isCheckUnit()) {
            whereClause.append(" AND ");
            whereClause.append("o").append(".").append("unit_id".toUpperCase()).append(" IS NULL ");
        }
    }

    /**
     * Builds one AND-ed group of OR-ed level/team alternatives. With team-type levels enabled, a
     * team-type/team branch and a plain-level branch may both be added and are OR-ed together;
     * without it, only the plain-level branch applies. Nothing is appended when no alternative is
     * built.
     */
    private void buildObjLevelFilter(KeyResultFilter filter, StringBuilder whereClause, List<Object> params, boolean teamTypeAsLevelEnabled) {
        List<String> orPredicates = new ArrayList<>();
        List<String> predicates = new ArrayList<>();

        boolean isTeamFilter = CollectionUtils.isNotEmpty(filter.getTeams());

        if (teamTypeAsLevelEnabled && (isTeamFilter || CollectionUtils.isNotEmpty(filter.getLevels()) || CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels()))) {
            if (CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels()) || isTeamFilter) {
                List<String> andPredicates = new ArrayList<>();

                if (CollectionUtils.isNotEmpty(filter.getTeamTypeObjLevels())) {
                    String commaList = String.join(", ", Iterables.transform(filter.getTeamTypeObjLevels(), Functions.constant("?")));
                    StringBuilder clause = new StringBuilder()
                            .append("t").append('.').append("label_id".toUpperCase()).append(" IN ( ").append(commaList).append(") ");
                    andPredicates.add(clause.toString());
                    params.addAll(filter.getTeamTypeObjLevels());
                }

                // The team condition is AND-ed with the team-type condition here, so the same team
                // ids may also appear again in the team-level branch below, with their params
                // added a second time.
                buildTeamFilter(filter, andPredicates, params);
                predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");

            }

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

    /**
     * Adds one alternative per requested level. The team level matches team objectives, restricted
     * to those without a team-type label when team-type levels are enabled, and further narrowed
     * by the team filter if present.
     */
    private void buildTeamTypeAsLevelEnabledFilter(KeyResultFilter filter, List<Object> params, List<String> predicates, boolean teamTypeAsLevelEnabled) {
        List<String> andPredicates = new ArrayList<>();
        // Levels hold Integer values, so the enum types are unboxed with intValue before contains;
        // a Long compared directly would never match.
        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("(").append("o").append('.').append("objective_type".toUpperCase()).append(" = ? ");
            if(teamTypeAsLevelEnabled) {
                clause.append("AND ").append("t").append('.').append("label_id".toUpperCase()).append(" IS NULL");
            }
            clause.append(")");
            andPredicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
            buildTeamFilter(filter, andPredicates, params);
        }

        if (!andPredicates.isEmpty()) {
            predicates.add("(" + StringUtils.join(andPredicates, " AND ") + ")");
        }

        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("o").append('.').append("objective_type".toUpperCase()).append(" = ?");

            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
        }

        if (CollectionUtils.isNotEmpty(filter.getLevels()) && filter.getLevels().contains(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue())) {
            StringBuilder clause = new StringBuilder();
            clause.append("o").append('.').append("objective_type".toUpperCase()).append(" = ?");
            predicates.add(clause.toString());
            params.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType());
        }
    }

    /**
     * Restricts to the selected teams and requires the joined team to be non-deleted; with no
     * teams selected it adds nothing.
     */
    private void buildTeamFilter(KeyResultFilter filter, List<String> orPredicates, List<Object> params) {
        StringBuilder whereClause = new StringBuilder();
        if (CollectionUtils.isNotEmpty(filter.getTeams())) {
            whereClause.append("o").append('.').append("team_id".toUpperCase()).append(" IN ( ")
                    .append(String.join(", ", Iterables.transform(filter.getTeams(), Functions.constant("?")))).append(")");
            params.addAll(filter.getTeams());

            whereClause.append(" AND ");
            whereClause.append("t").append(".").append("deleted".toUpperCase()).append(" = ? ");
            params.add(Boolean.FALSE);
        }

        if (whereClause.length() > 0) {
            orPredicates.add("(" + whereClause.toString() + ")");
        }
    }

}
