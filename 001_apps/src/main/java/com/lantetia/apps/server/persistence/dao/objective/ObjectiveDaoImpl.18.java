package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.TeamBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserBuilder;
import com.lantetia.apps.server.persistence.entity.directory.LabelEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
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
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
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
    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;
    private final SettingDao<Setting> settingDao;


    public Page<Objective> getProgressReportObjectives(Long companyId, ObjectiveFilterVo filters,
                                                       PageRequest pageable, ViewPermFilter vpf,
                                                       User loggedInUser) {
        // If the multiple-units setting is missing or not "true", the permission clause is built
        // with units turned off.
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId,
                SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = visibilityOpt
                .map(Setting::getValue)
                .map(Boolean::parseBoolean)
                .orElse(false);
        // The executor is created read-only and without requiring a new transaction. Every
        // statement in the callback runs on the one connection it supplies.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join(ObjectiveBuilder.FIELDS, ",");
            List<Objective> resultList = new ArrayList<>();
            int total = 0;
            try {
                JdbcQuery objectiveQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                objectiveQuery.from(ObjectiveEntity.class)
                        .alias(ObjectiveEntity.class, "o")
                        .alias(UserEntity.class, "u")
                        .alias(ObjectiveCycleEntity.class, "oc")
                        .alias(TeamEntity.class, "t");
                objectiveQuery.join(UserEntity.class, "o." + "owner_id".toUpperCase() + " = u." + "id".toUpperCase(), "LEFT");
                objectiveQuery.join(ObjectiveCycleEntity.class,
                        "o."+"objective_cycle_id".toUpperCase() + " = oc." + "id".toUpperCase(),
                        "LEFT");
                objectiveQuery.join(TeamEntity.class, "o." + "team_id".toUpperCase() + " = t." + "id".toUpperCase(), "LEFT");
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                // The bind values in params must follow the order of the '?' markers in the WHERE
                // text. That order is: is_deleted first, then the report filters, then the
                // permission clause. Adding a clause out of that order shifts every later
                // parameter.
                whereClause.append("o.").append("is_deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);
                buildProgressReportObjFilters(filters, whereClause, params);
                buildPermissionWhereClause(connection, loggedInUser, vpf, whereClause, params,
                        unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$", "$TEAM_EXISTS_SUBQUERY$");
                String oracleTitleOrder = "";
                StringBuilder orderClause = new StringBuilder();
                String databaseProductName = connection.getMetaData().getDatabaseProductName().toLowerCase();
                if (!databaseProductName.equalsIgnoreCase("oracle")) {
                    orderClause.append("o.").append("title".toUpperCase())
                            .append(" ").append(Sort.Direction.ASC);
                } else {
                    // On Oracle, titles are sorted by their first 100 characters cast to
                    // VARCHAR2(100), not by the column itself. For example, two titles that share
                    // their first 100 characters compare as equal here.
                    oracleTitleOrder = " order by cast(substr(" + objectiveQuery.processId("OBJ_TITLE")
                            + ",1,100) as varchar2(100)) " + Sort.Direction.ASC;
                }
                objectiveQuery.where(whereClause.toString(), params.toArray());
                objectiveQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                // The count SQL is taken before the ORDER BY is added, so the count query carries
                // no ordering. Keep this call ahead of the order() call below.
                String countSql = objectiveQuery.getSql(ObjectiveEntity.class, true);
                if (orderClause.length() > 0) {
                    objectiveQuery.order(orderClause.toString());
                }
                String sql = objectiveQuery.getSql(ObjectiveEntity.class);
                // The Oracle ordering is added as raw text after the SQL is generated, because
                // JdbcQuery has no ORDER BY for it. It is added only to the page query, never to
                // the count.
                if (databaseProductName.equalsIgnoreCase("oracle") && orderClause.length() == 0) {
                    sql += oracleTitleOrder;
                }
                // The permission placeholders written by buildPermissionWhereClause are replaced
                // only after getSql. Both the page SQL and the count SQL must get the same text,
                // or the count and the page will disagree.
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    objectiveQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    // The page query runs only when the count is positive. An empty result gives
                    // an empty page with total 0.
                    if (total > 0) {
                        getObjectives(connection, objectiveQuery, sql, resultList);
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in getProgressReportObjectives", e);
            }
            return new PageImpl<>(resultList, pageable, total);
        });
    }

    /**
     * Appends one "AND ..." condition per non-empty filter and adds its values to params in the
     * same order. Each IN list gets one '?' per element; for example, three levels give "IN ( ?,
     * ?, ? )". Null or empty collections add nothing. Callers must already have a leading
     * condition in whereClause, because every branch starts with AND.
     */
    private void buildProgressReportObjFilters(ObjectiveFilterVo filters, StringBuilder whereClause, List<Object> params) {
        if (CollectionUtils.isNotEmpty(filters.getLevels())) {
            whereClause.append("AND ").append("o.").append("objective_type".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ",
                            Iterables.transform(filters.getLevels(), Functions.constant("?"))))
                    .append(") ");
            params.addAll(filters.getLevels());
        }

        if (CollectionUtils.isNotEmpty(filters.getCycles())) {
            whereClause.append("AND ").append("o.").append("objective_cycle_id".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ",
                            Iterables.transform(filters.getCycles(), Functions.constant("?"))))
                    .append(") ");
            params.addAll(filters.getCycles());
        }

        if (CollectionUtils.isNotEmpty(filters.getStatuses())) {
            whereClause.append("AND ").append("o.").append("status".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ",
                            Iterables.transform(filters.getStatuses(), Functions.constant("?"))))
                    .append(" ) ");
            params.addAll(filters.getStatuses());
        }

        if (CollectionUtils.isNotEmpty(filters.getOwners())) {
            whereClause.append("AND ").append("o.").append("owner_id".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ",
                            Iterables.transform(filters.getOwners(), Functions.constant("?"))))
                    .append(" ) ");
            params.addAll(filters.getOwners());
        }

        if (CollectionUtils.isNotEmpty(filters.getTeams())) {
            whereClause.append("AND ").append("o.").append("team_id".toUpperCase()).append(" IN ( ");
            whereClause.append(String.join(", ",
                            Iterables.transform(filters.getTeams(), Functions.constant("?"))))
                    .append(" ) ");
            params.addAll(filters.getTeams());
        }

        // The single team and owner filters are applied as well as any IN lists. When both are
        // set, a row must match both.
        if (filters.getTeam() != null) {
            whereClause.append("AND ").append("o.").append("team_id".toUpperCase()).append(" = ? ");
            params.add(filters.getTeam());
        }

        if (filters.getOwner() != null) {
            whereClause.append(" AND ").append("o.").append("owner_id".toUpperCase()).append(" = ? ");
            params.add(filters.getOwner());
        }
    }

    public Page<Team> getOkrProgressReportTeams(Long companyId, ObjectiveFilterVo filters, PageRequest pageable,
                                                User loggedInUser, ViewPermFilter vpf) {
        // This setting is looked up with a null company, unlike the units setting, which is looked
        // up per company.
        Optional<Setting> setting = settingDao.findByKey(null, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
        boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.parseBoolean(setting.get().getValue());
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId,
                SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = visibilityOpt
                .map(Setting::getValue)
                .map(Boolean::parseBoolean)
                .orElse(false);
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join(TeamBuilder.getTeamAndLabelFields(), ",");
            List<Team> resultList = new ArrayList<>();
            int total = 0;
            String objSubQueryQuerySql = "";
            try {
                JdbcQuery teamsQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                teamsQuery.from(TeamEntity.class).alias(TeamEntity.class, "t");
                StringBuilder on = new StringBuilder();
                on.append("t.").append("label_id".toUpperCase());
                on.append(" = ");
                on.append("l.").append("id".toUpperCase());
                teamsQuery.join(LabelEntity.class, on.toString(), "LEFT");
                teamsQuery.alias(LabelEntity.class, "l");
                List<Object> params = new ArrayList<>();
                StringBuilder whereClause = new StringBuilder();
                whereClause.append("t.").append("deleted".toUpperCase()).append(" = ? ");
                params.add(Boolean.FALSE);
                // Explicit team ids in the filter replace the objective subquery completely. In
                // that case, teams are listed whether or not they have matching objectives, and no
                // permission clause is applied.
                if (CollectionUtils.isNotEmpty(filters.getTeams())) {
                    whereClause.append("AND ").append("t.").append("id".toUpperCase()).append(" IN ( ");
                    whereClause.append(String.join(", ",
                            Iterables.transform(filters.getTeams(), Functions.constant("?"))));
                    whereClause.append(") ");
                    params.addAll(filters.getTeams());
                } else {
                    // Without explicit team ids, a team is listed only if at least one undeleted
                    // team-level objective matches the filters and permissions. The subquery
                    // refers to the outer alias "t", so it is correlated and cannot run by itself.
                    JdbcQuery objSubQuery = new JdbcQuery(connection, ao,
                            "o." + "id".toUpperCase(), false);
                    objSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");
                    List<Object> objSubQueryParams = new ArrayList<>();
                    StringBuilder objSubQueryWhere = new StringBuilder();
                    objSubQueryWhere.append("o.").append("team_id".toUpperCase())
                            .append(" = ");
                    // processId applies the database's identifier quoting to the outer column
                    // name. The "t." prefix is added by hand because this text is not run through
                    // the outer query's alias handling.
                    objSubQueryWhere.append("t.").append(objSubQuery.processId("id".toUpperCase()));
                    objSubQueryWhere.append(" AND ").append("o.").
                            append("objective_type".toUpperCase()).append(" = ? ");
                    objSubQueryParams.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
                    objSubQueryWhere.append("AND ").append("o.").
                            append("is_deleted".toUpperCase()).append(" = ? ");
                    objSubQueryParams.add(Boolean.FALSE);
                    buildProgressReportObjFilters(filters, objSubQueryWhere, objSubQueryParams);
                    buildTeamLevelReportFilter(teamTypeAsLevelEnabled, filters, objSubQueryWhere, objSubQueryParams);
                    buildPermissionWhereClause(connection, loggedInUser, vpf, objSubQueryWhere, objSubQueryParams,
                            unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$",
                            "$TEAM_EXISTS_SUBQUERY$");
                    objSubQuery.where(objSubQueryWhere.toString(), new Object[]{objSubQueryParams});
                    // The subquery SQL is generated now but added later through the
                    // $OBJECTIVE_SUBQUERY$ placeholder. Its bind values are appended to the outer
                    // params at the matching position inside EXISTS.
                    objSubQueryQuerySql = objSubQuery.getSql(ObjectiveEntity.class);
                    // The placeholder text is replaced in both the page SQL and the count SQL
                    // after generation, so it must not otherwise appear in the query.
                    whereClause.append(" AND EXISTS (")
                            .append("$OBJECTIVE_SUBQUERY$")
                            .append(") ");
                    params.addAll(objSubQueryParams);
                }
                StringBuilder orderClause = new StringBuilder();
                orderClause.append("t.").append("name".toUpperCase())
                        .append(" ").append(Sort.Direction.ASC);
                teamsQuery.where(whereClause.toString(), params.toArray());
                // The count is taken before order() and limit/offset, so it covers every matching
                // team, not just one page.
                String countSql = teamsQuery.getSql(TeamEntity.class, true);
                teamsQuery.order(orderClause.toString());
                teamsQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                String sql =  teamsQuery.getSql(TeamEntity.class);
                // The placeholder exists only when the EXISTS branch was taken. With explicit team
                // ids, the SQL is left unchanged.
                if(sql.indexOf("$OBJECTIVE_SUBQUERY$") != -1) {
                    sql = sql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
                    countSql = countSql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
                }
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
                total = getReportTeams(connection, teamsQuery, sql, countSql, resultList);
            } catch (Exception e) {
                logger.error("Exception in getOkrProgressReportTeams", e);
            }
            return new PageImpl<>(resultList, pageable, total);
        });
    }

    /**
     * Used only inside the team objective subquery, which refers to the outer "t" alias. When team
     * types are enabled, selected types restrict teams to those labels; with no types selected,
     * only teams with no label match. When the feature is off, nothing is added.
     */
    private void buildTeamLevelReportFilter(boolean teamTypeAsLevelEnabled, ObjectiveFilterVo filters,
                                            StringBuilder objSubQueryWhere, List<Object> objSubQueryParams) {
        if (teamTypeAsLevelEnabled) {
            if (CollectionUtils.isNotEmpty(filters.getTeamTypeObjLevels())) {
                objSubQueryWhere.append(" AND ").append("t.").append("label_id".toUpperCase())
                        .append(" IN ( ");
                objSubQueryWhere.append(String.join(", ",
                                Iterables.transform(filters.getTeamTypeObjLevels(),
                                        Functions.constant("?"))))
                        .append(")");
                objSubQueryParams.addAll(filters.getTeamTypeObjLevels());
            } else {
                objSubQueryWhere.append(" AND ").append("t.").append("label_id".toUpperCase()).append(" IS NULL ");
            }
        }
    }

    /**
     * Runs the count first and then the page query on the same bound parameters. Returns the total
     * count, which can be larger than the number of rows added to resultList.
     */
    private int getReportTeams(Connection connection, JdbcQuery reportTeamsQuery, String sql,
                               String countSql, List<Team> resultList) throws SQLException {
        int total = 0;
        try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            // Both statements are bound from the same JdbcQuery, so the count SQL and the page SQL
            // must contain the same '?' markers in the same order.
            reportTeamsQuery.setParameters(stmtCount);
            try (ResultSet rsCount = stmtCount.executeQuery()) {
                total = rsCount.next() ? rsCount.getInt(1) : 0;
            }
            if (total > 0) {
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    reportTeamsQuery.setParameters(stmt);
                    // The statement and result-set properties set by JdbcQuery are applied only to
                    // the page query, not to the count.
                    reportTeamsQuery.setQueryStatementProperties(stmt);
                    try (ResultSet rs = stmt.executeQuery()) {
                        reportTeamsQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            Team teamVo = TeamBuilder.buildWithTeamFields(rs);
                            resultList.add(teamVo);
                        }
                    }
                }
            }
        }
        return total;
    }

    public Page<User> getOkrProgressReportOwners(Long companyId, ObjectiveFilterVo filters, PageRequest pageable,
                                                 User loggedInUser, ViewPermFilter vpf) {
        Optional<Setting> visibilityOpt = settingDao.findByKey(companyId,
                SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
        boolean unitsEnabled = visibilityOpt
                .map(Setting::getValue)
                .map(Boolean::parseBoolean)
                .orElse(false);
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        return executor.execute(connection -> {
            String fieldsStr = StringUtils.join(UserBuilder.FIELDS, ",");
            List<User> resultList = new ArrayList<>();
            int total = 0;
            String objSubQueryQuerySql = "";
            try {
                JdbcQuery userQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                userQuery.from(UserEntity.class).alias(UserEntity.class, "u");
                List<Object> params = new ArrayList<>();
                StringBuilder whereClause = new StringBuilder();
                // Explicit owner ids skip the objective subquery, so those users are listed even
                // if they own no matching objective. Unlike the team report, there is no deleted
                // check on users here.
                if (CollectionUtils.isNotEmpty(filters.getOwners())) {
                    whereClause.append("u.").append("id".toUpperCase()).append(" IN ( ");
                    whereClause.append(String.join(", ",
                            Iterables.transform(filters.getOwners(), Functions.constant("?"))));
                    whereClause.append(") ");
                    params.addAll(filters.getOwners());
                } else {
                    JdbcQuery objSubQuery = new JdbcQuery(connection, ao,
                            "o." + "id".toUpperCase(), false);
                    objSubQuery.from(ObjectiveEntity.class).alias(ObjectiveEntity.class, "o");
                    List<Object> objSubQueryParams = new ArrayList<>();
                    StringBuilder objSubQueryWhere = new StringBuilder();
                    // The correlated subquery matches objectives owned by the outer user "u". It
                    // has no objective-type restriction, so owners of any level count.
                    objSubQueryWhere.append("o.").append("owner_id".toUpperCase())
                            .append(" = ");
                    objSubQueryWhere.append("u.").append(objSubQuery.processId("id".toUpperCase()));
                    objSubQueryWhere.append(" AND ").append("o.").
                            append("is_deleted".toUpperCase()).append(" = ? ");
                    objSubQueryParams.add(Boolean.FALSE);
                    buildProgressReportObjFilters(filters, objSubQueryWhere, objSubQueryParams);
                    buildPermissionWhereClause(connection, loggedInUser, vpf, objSubQueryWhere, objSubQueryParams,
                            unitsEnabled, "o", "$USER_EXISTS_SUBQUERY$",
                            "$TEAM_EXISTS_SUBQUERY$");
                    objSubQuery.where(objSubQueryWhere.toString(), new Object[]{objSubQueryParams});
                    objSubQueryQuerySql = objSubQuery.getSql(ObjectiveEntity.class);
                    // There is no leading AND here, because this is the first and only condition
                    // in the user WHERE clause.
                    whereClause.append(" EXISTS (")
                            .append("$OBJECTIVE_SUBQUERY$")
                            .append(") ");
                    params.addAll(objSubQueryParams);
                }
                StringBuilder orderClause = new StringBuilder();
                orderClause.append("u.").append("display_name".toUpperCase())
                        .append(" ").append(Sort.Direction.ASC);
                userQuery.where(whereClause.toString(), params.toArray());
                // The count is generated before order() and limit/offset are applied, as in the
                // other reports.
                String countSql = userQuery.getSql(UserEntity.class, true);
                userQuery.order(orderClause.toString());
                userQuery.limit(pageable.getPageSize()).offset((int) pageable.getOffset());
                String sql = userQuery.getSql(UserEntity.class);
                if(sql.indexOf("$OBJECTIVE_SUBQUERY$") != -1) {
                    sql = sql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
                    countSql = countSql.replace("$OBJECTIVE_SUBQUERY$", objSubQueryQuerySql);
                }
                sql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), sql);
                countSql = replacePermissionSubQueries(vpf.getPermTeamSubQuery(), vpf.getPermUserSubQuery(), countSql);
                try (PreparedStatement stmtCount = connection.prepareStatement(countSql,
                        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
                    userQuery.setParameters(stmtCount);
                    try (ResultSet rsCount = stmtCount.executeQuery()) {
                        total = rsCount.next() ? rsCount.getInt(1) : 0;
                    }
                    if (total > 0) {
                        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                                ResultSet.CONCUR_READ_ONLY)) {
                            userQuery.setParameters(stmt);
                            userQuery.setQueryStatementProperties(stmt);
                            try (ResultSet rs = stmt.executeQuery()) {
                                userQuery.setQueryResultSetProperties(rs);
                                while (rs.next()) {
                                    User userVo = UserBuilder.build(rs);
                                    resultList.add(userVo);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Exception in getOkrProgressReportOwners", e);
            }
            return new PageImpl<>(resultList, pageable, total);
        });
    }

    /**
     * Both history lookups ignore companyId. The boolean chooses confidence-score history (true)
     * or progress history (false).
     */
    public List<ObjectiveHistory> getOkrConfScoreHistory(Long companyId, Date startDate, Date dueDate, List<Long> objIds) {
        return getOkrProgressOrConfScoreHistory(startDate, dueDate, objIds, true);
    }

    public List<ObjectiveHistory> getOkrProgressHistory(Long companyId, Date startDate, Date dueDate, List<Long> objIds) {
        return getOkrProgressOrConfScoreHistory(startDate, dueDate, objIds, false);
    }
}
