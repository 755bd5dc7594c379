package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.ObjectiveCycleStatusEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveCommentBuilder;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentSharingEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCycleEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveLinkEntity;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.objective.TeamOkrGadgetResponse;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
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
     * Fetches conf_status counts for company objectives that are ready or in progress
     * and are not linked below another objective.
     */
    @Override
    public Map<Integer, Long> getConfCountsForTopCompanyOkr(final Long companyId) {

        // Read-only executor; the query runs on the connection it supplies.
        TransactionalExecutor executor = executorFactory.createExecutor(true /*readonly*/, false /*dontFreezeDB*/);
        Map<Integer, Long> result =            executor.execute((connection)  -> {

            Map<Integer, Long> result1 = new HashMap<>();
            try {

                // -------------------- build subQuery for links pointing at the objective -------------------
                JdbcQuery sub = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
                // Correlated subquery: it matches live link rows whose LINK_ID points at the outer
                // objective. NOT EXISTS keeps only objectives no live link points at.
                sub.alias(ObjectiveLinkEntity.class, "ole").where("ole." + "link_id".toUpperCase() + " = oe." + sub.processId("id".toUpperCase())
                        + " AND " + "ole." + "is_deleted".toUpperCase() + " = ? ", false);
                String subQ = sub.getSql(ObjectiveLinkEntity.class, false);

                // -------------------- Build top query -------------------
                String fields = "oe." + "conf_status".toUpperCase() + ", COUNT(oe." + sub.processId("id".toUpperCase()) + ")";
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
                query.alias(ObjectiveEntity.class, "oe");
                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder("oe." + "is_deleted".toUpperCase() + " = ? ");
                params.add(false);
                qStr.append(" AND ").append("oe." + "objective_type".toUpperCase() + " = ? ");
                params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
                qStr.append(" AND ").append("oe." + "status".toUpperCase() + " IN (?, ?) ");
                params.add(ObjectiveStatusEnum.READY.getStatus());
                params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
                // is_deleted parameter of the link subquery
                params.add(false);
                // The subquery's is_deleted placeholder comes after the status IN (?, ?)
                // placeholders in the SQL text, so its parameter must stay last in params.
                // Reordering either side misbinds every value.
                qStr.append("AND NOT EXISTS (").append(subQ).append(")");
                query.where(qStr.toString(), params.toArray());
                String sql = query.getSql(ObjectiveEntity.class);
                // GROUP BY is appended after getSql, giving one row per confidence status with its
                // objective count.
                sql += " GROUP BY oe." + query.processId("conf_status".toUpperCase());

                // On any SQLException the map is returned partly filled or empty, and nothing is
                // rethrown.
                setQueryData(connection, result1, query, sql);
            } catch (SQLException e) {
                logger.error(" Error in getConfCountsForTopCompanyOkr ", e);
            }
            return result1;

        } );

        return result;

    }


    /**
     * Fills result with confidence status to objective count. Errors are logged and leave result
     * as far as it was filled.
     */
    private void setQueryData(Connection connection, Map<Integer, Long> result, JdbcQuery query, String sql) {
        // Prepared statement configured for scrollable resultsets
        try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
            // Bind the parameters before executing
            query.setParameters(stmt);
            // Sets query statement properties
            query.setQueryStatementProperties(stmt);

            try(ResultSet rs = stmt.executeQuery()) {
                // Sets result set properties
                query.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    // Column 1 is the confidence status and column 2 its count. Each status occurs
                    // once after grouping.
                    int confStatus = rs.getInt(1);
                    long count = rs.getLong(2);
                    result.put(confStatus, count);
                }
            }
        } catch (SQLException e) {
            logger.error(" Error in getConfCountsForTopCompanyOkr ", e);
        }
    }




    /**
     Fetches the average completion percentage by team when passing type as 1 and confidence counts
     by team for any other type.
     Passing teamIds will return the gadget data only for the team ids passed.
     */
    @Override
    public TeamOkrGadgetResponse getTeamOkrGadgetData(final Long companyId, final int type, final List<Long> teamIds) {
        TransactionalExecutor executor = executorFactory.createExecutor(true /*readonly*/, false /*dontFreezeDB*/);

        TeamOkrGadgetResponse response = TeamOkrGadgetResponse.createInstance();

        List<Team> teams = getTeams(response, teamIds);

        // With no teams the IN list would be empty and invalid, so the empty response is returned
        // before any query runs.
        if (teams.isEmpty()) {
            return response;
        }
        return (TeamOkrGadgetResponse) executor.execute((connection) -> {

            try {

                // This query exists only to quote column ids through processId before the real
                // field list is known.
                JdbcQuery dummyQuery = new JdbcQuery(connection, ao, StringUtils.EMPTY, false);
                String fields = "te." + "name".toUpperCase();

                if (type == 1) {
                    fields += ", AVG(oe." + dummyQuery.processId("progress_percentage".toUpperCase()) + ")";
                } else {
                    fields += ", oe." + "conf_status".toUpperCase();
                }
                JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

                query.alias(ObjectiveEntity.class, "oe");
                query.join(ObjectiveCycleEntity.class, "oe." + "objective_cycle_id".toUpperCase() + " = oce." + "id".toUpperCase());
                query.alias(ObjectiveCycleEntity.class, "oce");
                query.join(TeamEntity.class, "oe." + "team_id".toUpperCase() + " = te." + "id".toUpperCase());
                query.alias(TeamEntity.class, "te");

                List<Object> params = new ArrayList<>();
                StringBuilder qStr = new StringBuilder("oe." + "is_deleted".toUpperCase() + " = ? ");
                params.add(false);
                qStr.append(" AND ").append("oe." + "objective_type".toUpperCase() + " = ? ");
                params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
                qStr.append(" AND ").append("oce." + "status".toUpperCase() + " = ? ");
                params.add(ObjectiveCycleStatusEnum.ACTIVE.getStatus());
                qStr.append(" AND ").append("oe." + "due_date".toUpperCase() + " >= ? ");
                // Only objectives due on or after the date DateFormatter.getFromDate derives from
                // now are included.
                params.add(DateFormatter.getFromDate(new Date()));
                qStr.append(" AND ");
                // Uses the ids of the teams actually loaded, not teamIds, since getTeams may have
                // fallen back to all teams. One "?" is added per id, e.g. 3 ids give "?, ?, ?".
                List<Long> newTeamIds = teams.stream().map(Team::getId).collect(Collectors.toList());
                String csvPlaceHolder = String.join(", ", Iterables.transform(newTeamIds, Functions.constant("?")));
                qStr.append("te.").append("id".toUpperCase()).append(" IN ( ").append(csvPlaceHolder)
                        .append(")");
                params.addAll(newTeamIds);
                query.where(qStr.toString(), params.toArray());
                String sql = query.getSql(ObjectiveEntity.class);
                // Only the average is grouped, by team name. Other types return one row per
                // objective, and confidence counts are tallied in Java.
                if (type == 1) {
                    sql += " GROUP BY te." + query.processId("name".toUpperCase());
                }

                getTeamOkrGadgetData(connection, query, sql, response, type, teams);
            } catch (SQLException e) {
                logger.error(" Error in getTeamOkrGadgetData ", e);
            }
            return response;

        });

    }


    private void getTeamOkrGadgetData(Connection connection, JdbcQuery query, String sql,
                                      TeamOkrGadgetResponse response, int type, List<Team> teams) throws SQLException {
        // Prepared statement configured for scrollable resultsets
        try(PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)){
            // Bind the parameters before executing
            query.setParameters(stmt);
            // Sets query statement properties
            query.setQueryStatementProperties(stmt);
            //Open resultset and iterate
            try(ResultSet rs = stmt.executeQuery()) {
                // Sets result set properties
                query.setQueryResultSetProperties(rs);
                while (rs.next()) {
                    getTeamOkrGadgetChartDataRow(rs, response, type);
                }
            }
        }

        // Teams without any rows get zero values
        for (Team team: teams) {
            // Results are keyed by team name. Every requested team appears with either one zero
            // average or three zero counts (on track, lagging, at risk).
            if (!response.getData().containsKey(team.getName())) {
                if (type == 1) {
                    Double[] stats = new Double[] { 0d } ;
                    response.getData().put(team.getName(), stats);
                } else {
                    Integer[] stats = new Integer[] { 0, 0, 0 } ;
                    response.getData().put(team.getName(), stats);
                }
            }
        }

    }




    /**
     * Handles one row: type 1 stores the team's average progress, and other types increment the
     * matching confidence counter.
     */
    private void getTeamOkrGadgetChartDataRow(ResultSet rs, TeamOkrGadgetResponse response, int type) throws SQLException {
        String team =  rs.getString(1);
        if (type == 1) {
            double progress = rs.getDouble(2);
            Double[] stats = new Double[] { progress } ;
            response.getData().put(team, stats);
        } else {
            int confStatus = rs.getInt(2);
            int index = -1;
            if (ConfidenceStatusEnum.ON_TRACK.getType().equals(confStatus)) {
                index = 0;
            } else if (ConfidenceStatusEnum.LAGGING.getType().equals(confStatus)) {
                index = 1;
            } else if (ConfidenceStatusEnum.AT_RISK.getType().equals(confStatus)) {
                index = 2;
            }
            // Confidence statuses other than the three handled ones are skipped. A team with only
            // such rows gets zero counts from the fill-in loop.
            if (index > -1) {
                if ( response.getData().containsKey(team)) {
                    // Existing team stats are updated
                    Integer[] stats = (Integer[]) response.getData().get(team);
                    // The array stored in the map is mutated in place, so no further put is
                    // needed. Within one call the non-1 path only stores Integer[], so the cast
                    // holds.
                    stats[index]++;
                } else {
                    // New team stats added
                    Integer[] stats = new Integer[] { 0, 0, 0 } ;
                    stats[index]++;
                    response.getData().put(team, stats);
                }
            }
        }
    }






    /**
     * Loads active, non-deleted teams, limited to teamIds when given and matched.
     */
    private List<Team> getTeams(TeamOkrGadgetResponse response, List<Long> teamIds) {

        List<Team> teams = new ArrayList<>();
        Query tq = Query.select(String.join(", ", Arrays.asList("id".toUpperCase(), "name".toUpperCase())))
                .from(TeamEntity.class);
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();

        qStr.append("deleted".toUpperCase()).append(" = ? ");
        params.add(false);

        qStr.append(" AND ").append("is_active".toUpperCase()).append(" = ? ");
        params.add(true);
        // noOfTeams is set only when the given ids matched at least one team.
        boolean setNoOfTeams = false;
        if (CollectionUtils.isNotEmpty(teamIds)) {
            qStr.append(" AND ");
            String csvPlaceHolder = String.join(", ", Iterables.transform(teamIds, Functions.constant("?")));
            qStr.append("id".toUpperCase()).append(" IN ( ").append(csvPlaceHolder)
                    .append(")");
            params.addAll(teamIds);
            setNoOfTeams = true;
        }

        tq.where(qStr.toString(), params.toArray());
        int count = ao.count(TeamEntity.class, tq);

        // In case no team returned when a given list of teams are passed, then try to fetch all the teams
        if (CollectionUtils.isNotEmpty(teamIds) && count == 0) {
            qStr = new StringBuilder();
            qStr.append("deleted".toUpperCase()).append(" = ? ");

            qStr.append(" AND ").append("is_active".toUpperCase()).append(" = ? ");
            // To remove the teamIds from params
            params.removeAll(teamIds);
            setNoOfTeams = false;
        }

        // where is set again, so the fallback clause and params replace the first ones.
        tq.where(qStr.toString(), params.toArray());
        // Teams are ordered by name, and this order carries through to the fill-in loop.
        tq.order("name".toUpperCase() + " ASC");
        ao.stream(TeamEntity.class, tq, t -> _lambda$getTeams$38(teams, t));

        if (setNoOfTeams) {
            // Initialize the number of teams to tabular data card
            response.setNoOfTeams(teams.size());
        }
        return teams;
    }





    @Override
    public Map<Long, List<ObjectiveComment>> getLatestComments(Long companyId, List<Long> objectiveIds, User loggedInUser) {
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);
        Map<Long, List<ObjectiveComment>> allComments = new HashMap<>();
        // Returning early avoids an empty IN () list, which is invalid SQL.
        if (CollectionUtils.isEmpty(objectiveIds)) {
            return allComments;
        }
        // The executor's return value is ignored; results are collected into allComments captured
        // by the lambda.
        executor.execute((connection) -> {

            // The first query fetches the latest objective comments, the second the latest key result comments

            try {


                String fieldsStr = StringUtils.join(ObjectiveCommentBuilder.getFields(), ",");

                JdbcQuery objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                objCommentQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc")
                        .alias(ObjectiveCommentSharingEntity.class, "cs");

                objCommentQuery.join(ObjectiveCommentSharingEntity.class, "oc." + "id".toUpperCase() + " = cs." + "obj_comment_id".toUpperCase(), "LEFT");

                objCommentQuery.join(UserEntity.class,
                        "oc." + "user_id".toUpperCase() + " = u." + "id".toUpperCase(),
                        "LEFT").alias(UserEntity.class, "u");

                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<>();
                String createdSubQuerySql = StringUtils.EMPTY;

                whereClause.append("oc.").append("objective_id".toUpperCase());
                whereClause.append(" IN ( ");
                String csvPlaceHolder = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
                whereClause.append(csvPlaceHolder).append(")");

                params.addAll(objectiveIds);

                // A null user is treated as not a super admin.
                boolean isLoggedInUserSuperAdmin = loggedInUser != null && loggedInUser.isSuperAdmin();

                // Non-super-admins see only comments shared with all users, shared with them
                // through a sharing row, or created by their account id.
                if (!isLoggedInUserSuperAdmin) {
                    // Get based on shared with property
                    whereClause.append(" AND (( ");
                    whereClause.append("(oc.").append("shared_with".toUpperCase()).append(" = ? ) ");
                    params.add(SharedWithOptsEnum.ALL_USERS.getId());
                    whereClause.append("OR (cs.USER_ID = ? ))");
                    params.add(loggedInUser.getId());
                    whereClause.append("OR ");
                    whereClause.append("(oc.").append("created_by".toUpperCase()).append(" = ? ) ");
                    params.add(loggedInUser.getAccountId());
                    whereClause.append(") ");
                }

                // Only the latest comment is selected, using a MAX(created) subquery
                whereClause.append(" AND oc.").append("created".toUpperCase());

                // Placeholder select column that is later replaced with a MAX aggregate. Its name
                // must match the replaceFirst patterns below exactly.
                String fields = "CREATED_MAX_EXISTS_SUBQUERY";
                JdbcQuery createdSubQuery = new JdbcQuery(connection, ao, fields, false);
                StringBuilder createdWhere = new StringBuilder();
                createdWhere.append("okr_id".toUpperCase()).append(" IS NULL ");

                StringBuilder groupClause = new StringBuilder();
                groupClause.append("objective_id".toUpperCase() + " ");

                createdSubQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "cu")
                        .where(createdWhere.toString())
                        .group(groupClause.toString());

                createdSubQuerySql = createdSubQuery.getSql(ObjectiveCommentEntity.class);


                // The subquery is spliced in by a plain string replace after getSql, so this token
                // must pass through getSql unchanged. The created value must be among the
                // per-group maxima the subquery returns.
                whereClause.append(" IN ( ").append("$CREATED_EXISTS_SUBQUERY$").append(") ");
                objCommentQuery.where(whereClause.toString(), params.toArray());
                // The count SQL is built from the same where clause, so the same parameters bind
                // to both statements.
                String countSql = objCommentQuery.getSql(ObjectiveCommentEntity.class, true);
                String sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);
                if (sql.indexOf("$CREATED_EXISTS_SUBQUERY$") != -1) {
                    sql = sql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                    countSql = countSql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                }
                // The dummy column CREATED_MAX_EXISTS_SUBQUERY is rewritten here into
                // MAX(cu.CREATED), so the subquery yields the newest created value per group. It
                // must go through processId so the text matches the quoting getSql produced, and
                // only the first occurrence is replaced.
                sql = sql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"), "MAX(cu." + createdSubQuery.processId("created".toUpperCase()) + ")");

                countSql = countSql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"), "MAX(cu." + createdSubQuery.processId("created".toUpperCase()) + ")");


                TimeLogger.debugLog("###### ObjectiveDaoImpl objective getLatestComments sql query: " + sql);
                TimeLogger.debugLog("###### ObjectiveDaoImpl objective getLatestComments sql query params: " + Arrays.toString(params.toArray()));

                executeLatestCommentQuery(sql, allComments, objCommentQuery, connection, countSql, true);


                //second call is for key results

                objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);
                objCommentQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "oc")
                        .alias(ObjectiveCommentSharingEntity.class, "cs");

                objCommentQuery.join(ObjectiveCommentSharingEntity.class, "oc." + "id".toUpperCase() + " = cs." + "obj_comment_id".toUpperCase(), "LEFT");

                objCommentQuery.join(UserEntity.class,
                        "oc." + "user_id".toUpperCase() + " = u." + "id".toUpperCase(),
                        "LEFT").alias(UserEntity.class, "u");


                createdSubQuery = new JdbcQuery(connection, ao, fields, false);
                createdWhere = new StringBuilder();
                createdWhere.append("okr_id".toUpperCase()).append(" IS NOT NULL");

                groupClause = new StringBuilder();
                groupClause.append("okr_id".toUpperCase()).append(" ");


                createdSubQuery.from(ObjectiveCommentEntity.class).alias(ObjectiveCommentEntity.class, "cu")
                        .where(createdWhere.toString())
                        .group(groupClause.toString());

                createdSubQuerySql = createdSubQuery.getSql(ObjectiveCommentEntity.class);


                objCommentQuery.where(whereClause.toString(), params.toArray());
                countSql = objCommentQuery.getSql(ObjectiveCommentEntity.class, true);
                sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);
                if (sql.indexOf("$CREATED_EXISTS_SUBQUERY$") != -1) {
                    sql = sql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                    countSql = countSql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                }
                sql = sql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"), "MAX(cu." + createdSubQuery.processId("created".toUpperCase()) + ")");

                countSql = countSql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"), "MAX(cu." + createdSubQuery.processId("created".toUpperCase()) + ")");


                TimeLogger.debugLog("###### ObjectiveDaoImpl key result getLatestComments sql query: " + sql);
                TimeLogger.debugLog("###### ObjectiveDaoImpl key result getLatestComments sql query params: " + Arrays.toString(params.toArray()));

                executeLatestCommentQuery(sql, allComments, objCommentQuery, connection, countSql, false);
            } catch (SQLException e) {
                logger.error(" Error in getLatestComments ", e);
            }
            // The result is read from allComments, so nothing needs returning.
            return null;

        } );
        return allComments;
    }





    /**
     * Runs countSql, then sql only when the count is positive, adding each built comment under its
     * objective id. SQLExceptions are logged, not thrown.
     */
    private void executeLatestCommentQuery(String sql, Map<Long, List<ObjectiveComment>> allComments,
                                           JdbcQuery objCommentQuery, Connection connection, String countSql, boolean isObjectiveQuery) {

        try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

            objCommentQuery.setParameters(stmtCount);
            int total = 0;
            // Open resultset and iterate
            try (ResultSet rsCount = stmtCount.executeQuery()) {
                // The count query runs first so the main query is skipped when nothing matches.
                total = rsCount.next() ? rsCount.getInt(1) : 0;
            }
            if (total > 0) {

                // Prepared statement configured for scrollable resultsets
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {

                    // Bind the parameters before executing
                    objCommentQuery.setParameters(stmt);
                    // Sets query statement properties
                    objCommentQuery.setQueryStatementProperties(stmt);

                    //Open resultset and iterate
                    try (ResultSet rs = stmt.executeQuery()) {

                        ObjectiveComment objComment;

                        // Sets result set properties
                        objCommentQuery.setQueryResultSetProperties(rs);
                        while (rs.next()) {
                            objComment = ObjectiveCommentBuilder.build(rs);
                            // Key result comments are also keyed by their objective's id. One
                            // objective's list can therefore hold its latest objective comment
                            // plus the latest comment of each key result.
                            Long key = objComment.getObjective().getId();
                            if (isObjectiveQuery) {
                                // Objective comments have no key result type, so it is cleared for
                                // this query only.
                                objComment.setKrType(null); // Not needed in the results as these are objectives and not keyResults
                            }
                            // Both queries append to the same map, so lists grow across the two
                            // calls instead of being replaced.
                            List<ObjectiveComment> list = allComments.getOrDefault(key, new ArrayList<>());
                            list.add(objComment);
                            allComments.put(key, list);

                        }
                    }
                }
            }
        } catch (SQLException e) {
            logger.error(" Error in executeLatestCommentQuery ", e);
        }
    }
}
