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
   private Logger                          logger          = LoggerFactory.getLogger(ObjectiveDaoImpl.class);
   private final ActiveObjects             ao;
   private final TransactionalExecutorFactory executorFactory;

   /**
    * Counts ready or in-progress company objectives per confidence status. On an SQLException the
    * map may be empty or partly filled, and is still returned.
    */
   public Map<Integer, Long> getConfCountsForTopCompanyOkr(final Long companyId) {
      // Opens a read-only executor that does not require a new transaction.
      TransactionalExecutor executor = executorFactory.createExecutor(true, false);
      return executor.execute(connection -> {
            Map<Integer, Long> result = new HashMap<Integer, Long>();
            try {
               // The correlated subquery looks for a live link row whose link id equals the outer
               // objective's ID. Company objectives with such a row are left out, so only those
               // not linked under another objective are counted.
               JdbcQuery sub = new JdbcQuery(connection, ao, "ole." + "link_id".toUpperCase(), false);
               sub.alias(ObjectiveLinkEntity.class, "ole")
                  .where("ole." + "link_id".toUpperCase()
                            + " = oe." + sub.processId("id".toUpperCase()) + " AND "
                            + "ole." + "is_deleted".toUpperCase() + " = ? ", false);

               String subQ = sub.getSql(ObjectiveLinkEntity.class, false);
               String fields = "oe." + "conf_status".toUpperCase() + ", COUNT(oe." + sub.processId("id".toUpperCase()) + ")";
               JdbcQuery query1 = new JdbcQuery(connection, ao, fields, false);
               query1.alias(ObjectiveEntity.class, "oe");

               List<Object> params = new ArrayList<>();
               StringBuilder qStr = new StringBuilder("oe." + "is_deleted".toUpperCase() + " = ? ");
               params.add(false);
               qStr.append(" AND " + "oe." + "objective_type".toUpperCase() + " = ? ");
               params.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
               qStr.append(" AND " + "oe." + "status".toUpperCase() + " IN (?, ?) ");
               params.add(ObjectiveStatusEnum.READY.getStatus());
               params.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
               // This false binds the is_deleted placeholder inside the NOT EXISTS subquery. The
               // subquery text is appended after the status IN clause, so this value must stay
               // last and in this position.
               params.add(false);
               // The subquery placeholder is counted in params above, so adding any condition
               // after this one means inserting its value after that final false.
               qStr.append("AND NOT EXISTS (" + subQ + ")");
               query1.where(qStr.toString(), params.toArray());

               String sql = query1.getSql(ObjectiveEntity.class);
               // GROUP BY is appended to the generated SQL text, so each confidence status becomes
               // one row of the form (status, count).
               sql = sql + " GROUP BY oe." + query1.processId("conf_status".toUpperCase());
               setQueryData(connection, result, query1, sql);
            } catch (SQLException e) {
               logger.error(" Error in getConfCountsForTopCompanyOkr ", e);
            }
            return result;
      });
   }

   private void setQueryData(Connection connection,
                             Map<Integer, Long> result, JdbcQuery query,
                             String sql) {
      // Column 1 is read as the confidence status and column 2 as its count, matching the select
      // list built by the caller. A null status reads as 0, and a repeated status overwrites the
      // earlier count.
      try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY)) {
         query.setParameters(stmt);
         query.setQueryStatementProperties(stmt);
         try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while (rs.next()) {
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
    * Type 1 returns the average progress per team name. Any other type returns per-team counts of
    * on-track, lagging and at-risk objectives. Only live team objectives are included, those in an
    * active cycle and due on or after today.
    */
   public TeamOkrGadgetResponse getTeamOkrGadgetData(final Long companyId, final int type,
                                                     List<Long> teamIds) {
      TransactionalExecutor executor = executorFactory.createExecutor(true, false);
      final TeamOkrGadgetResponse response = TeamOkrGadgetResponse.createInstance();
      final List<Team> teams = getTeams(response, teamIds);
      // With no active teams there is nothing to filter by, and an empty IN () list would not be
      // valid SQL. The empty response is returned without opening a transaction.
      if(teams.isEmpty()) {
         return response;
      }
      return executor.execute(connection -> {
            try {
               JdbcQuery dummyQuery = new JdbcQuery(connection, ao, "", false);
               String fields = "te."+ "name".toUpperCase();
               if(type == 1) {
                  fields += ", AVG(oe."+dummyQuery.processId("progress_percentage".toUpperCase())+")";
               } else {
                  fields += ", oe."+"conf_status".toUpperCase();
               }
               JdbcQuery query = new JdbcQuery(connection, ao, fields , false);
               query.alias(ObjectiveEntity.class, "oe");
               query.join(ObjectiveCycleEntity.class, "oe." + "objective_cycle_id".toUpperCase() + " = oce." + "id".toUpperCase());
               query.alias(ObjectiveCycleEntity.class, "oce");
               query.join(TeamEntity.class, "oe." + "team_id".toUpperCase() + " = te." + "id".toUpperCase());
               query.alias(TeamEntity.class, "te");

               List<Object> params = new ArrayList<>();
               StringBuilder qStr = new StringBuilder("oe." + "is_deleted".toUpperCase() + " = ? ");
               params.add(false);
               qStr.append(" AND " + "oe." + "objective_type".toUpperCase() + " = ? ");
               params.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
               qStr.append(" AND " + "oce." + "status".toUpperCase() + " = ? ");
               params.add(ObjectiveCycleStatusEnum.ACTIVE.getStatus());
               qStr.append(" AND " + "oe." + "due_date".toUpperCase() + " >= ? ");
               // Due dates are compared against the value DateFormatter derives from now, so
               // objectives already past due drop out.
               params.add(DateFormatter.getFromDate(new Date()));
               qStr.append(" AND ");
               List<Long> newTeamIds = teams.stream().map(Team::getId).collect(Collectors.toList());
               // One "?" is emitted per team id. With two teams, 7 and 9, this gives "IN ( ?, ? )"
               // and appends 7 and 9 to params in the same order.
               qStr.append("te." + "id".toUpperCase() + " IN ( " + String.join(", ", Iterables.transform(newTeamIds, Functions.constant("?")))+ ")");
               params.addAll(newTeamIds);
               query.where(qStr.toString(), params.toArray());

               String sql = query.getSql(ObjectiveEntity.class);
               // Only the average needs grouping. For status counts every objective comes back as
               // its own row and is tallied in Java.
               if(type == 1) {
                  sql = sql + " GROUP BY te."+query.processId("name".toUpperCase());
               }
               getTeamOkrGadgetData(connection, query, sql, response, type, teams);
            } catch (SQLException e) {
               logger.error(" Error in getTeamOkrGadgetData ", e);
            }
            return response;
      });
   }

   private void getTeamOkrGadgetData(Connection connection, JdbcQuery query,
                                     String sql, final TeamOkrGadgetResponse response,
                                     int type,
                                     List<Team> teams) throws SQLException {
      try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY)) {
         query.setParameters(stmt);
         query.setQueryStatementProperties(stmt);
         try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while (rs.next()) {
               getTeamOkrGadgetChartDataRow(rs, response, type);
            }
         }
      }

      // Teams with no matching objectives still appear in the data, as [0.0] or [0, 0, 0]. Data is
      // keyed by team name, so two teams with the same name share one entry.
      for(Team team : teams) {
         if(!response.getData().containsKey(team.getName())) {
            if(type == 1) {
               Double[] stats = new Double[1];
               stats[0] = 0d;
               response.getData().put(team.getName(), stats);
            } else {
               Integer[] stats = new Integer[3];
               stats[0] = 0;
               stats[1] = 0;
               stats[2] = 0;
               response.getData().put(team.getName(), stats);
            }
         }
      }
   }

   /**
    * The row layout depends on type. It is (name, average progress) for type 1, and (name,
    * confidence status) otherwise.
    */
   private void getTeamOkrGadgetChartDataRow(ResultSet rs,
                                             final TeamOkrGadgetResponse response, int type) throws SQLException {
      String team = rs.getString(1);
      if(type == 1) {
         double progress = rs.getDouble(2);
         Double[] stats = new Double[1];
         stats[0] = progress;
         // Grouping by name gives one row per team, so putting the value here replaces any earlier
         // one instead of accumulating.
         response.getData().put(team, stats);
      } else {
         int confStatus = rs.getInt(2);
         // Slot order is fixed: 0 on track, 1 lagging, 2 at risk. For example, rows (A, ON_TRACK),
         // (A, AT_RISK), (A, AT_RISK) give A = [1, 0, 2].
         int index = -1;
         if(ConfidenceStatusEnum.ON_TRACK.getType().equals(confStatus)) {
            index = 0;
         } else if(ConfidenceStatusEnum.LAGGING.getType().equals(confStatus)) {
            index = 1;
         } else if(ConfidenceStatusEnum.AT_RISK.getType().equals(confStatus)) {
            index = 2;
         }
         // Statuses outside the three known ones are skipped, and such a row creates no entry for
         // its team.
         if(index > -1) {
            if(response.getData().containsKey(team)) {
               Integer[] stats = (Integer[]) response.getData().get(team);
               stats[index]++;
            } else {
               Integer[] stats = new Integer[3];
               stats[0] = 0;
               stats[1] = 0;
               stats[2] = 0;
               stats[index]++;
               response.getData().put(team, stats);
            }
         }
      }
   }

   /**
    * Returns the live, active teams named in teamIds. If none of those ids match, it falls back to
    * all live, active teams. noOfTeams is only set when the id filter is kept.
    */
   private List<Team> getTeams(TeamOkrGadgetResponse response, List<Long> teamIds) {
      List<Team> teams = new ArrayList<>();
      Query tq = Query.select(String.join(", ", Arrays.asList("id".toUpperCase(), "name".toUpperCase()))).
         from(TeamEntity.class);
      StringBuilder qStr = new StringBuilder();
      List<Object> params = new ArrayList<>();
      qStr.append("deleted".toUpperCase() + " = ? ");
      params.add(false);
      qStr.append(" AND ");
      qStr.append("is_active".toUpperCase() + " = ? ");
      params.add(true);
      boolean setNoOfTeams = false;
      if(CollectionUtils.isNotEmpty(teamIds)) {
         qStr.append(" AND ");
         qStr.append("id".toUpperCase() + " IN ( " +
               String.join(", ", Iterables.transform(teamIds, Functions.constant("?")))+ ")");
         params.addAll(teamIds);
         setNoOfTeams = true;
      }
      tq.where(qStr.toString(), params.toArray());
      // The count is taken only to decide whether the id filter matches anything.
      int count = ao.count(TeamEntity.class, tq);
      if(CollectionUtils.isNotEmpty(teamIds) && count == 0) {
         qStr = new StringBuilder();
         qStr.append("deleted".toUpperCase() + " = ? ");
         qStr.append(" AND ");
         qStr.append("is_active".toUpperCase() + " = ? ");
         // The id values are removed so the params again match the two placeholders left in the
         // rebuilt clause.
         params.removeAll(teamIds);
         setNoOfTeams = false;
      }
      // The where clause is set again so that the fallback clause replaces the filtered one when
      // it was rebuilt.
      tq.where(qStr.toString(), params.toArray());
      // Teams are streamed in name order, which gives the order used for the zero-filled entries.
      tq.order("name".toUpperCase()+" ASC");
      ao.stream(TeamEntity.class, tq, t -> _lambda$getTeams$38(teams, t));

      if(setNoOfTeams) {
         response.setNoOfTeams(teams.size());
      }
      return teams;
   }

   /**
    * Returns the latest visible comments keyed by objective id. With null or empty objectiveIds,
    * no query runs and an empty map is returned. The executor's own return value is unused,
    * because results are collected in allComments.
    */
   public Map<Long, List<ObjectiveComment>> getLatestComments(Long companyId,
                                                              List<Long> objectiveIds,
                                                              User loggedInUser) {
      TransactionalExecutor executor = executorFactory.createExecutor(true, false);
      Map<Long, List<ObjectiveComment>> allComments = new HashMap<Long, List<ObjectiveComment>>();

      if (!CollectionUtils.isEmpty(objectiveIds)) {
         executor.execute(connection -> {
               try {
                  //objective comments query
                  String fieldsStr = StringUtils.join(ObjectiveCommentBuilder.getFields(), ",");
                  JdbcQuery objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);

                  //from clause
                  objCommentQuery.from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "oc")
                        .alias(ObjectiveCommentSharingEntity.class, "cs");

                  //join clause
                  objCommentQuery
                        .join(ObjectiveCommentSharingEntity.class,
                              "oc."+"id".toUpperCase()+" = cs."+"obj_comment_id".toUpperCase(),
                              "LEFT");

                  objCommentQuery
                        .join(UserEntity.class,
                              "oc."+"user_id".toUpperCase()+" = u."+"id".toUpperCase(),
                              "LEFT")
                        .alias(UserEntity.class, "u");

                  //add where clause
                  StringBuilder whereClause = new StringBuilder();
                  List<Object> params = new ArrayList<Object>();

                  //latest comment subquery
                  String createdSubQuerySql="";

                  //add in clause on objective comment's objective id
                  whereClause.append("oc." + "objective_id".toUpperCase() + " IN ( ");
                  // One "?" is emitted per objective id, and the ids are bound in the same order.
                  String csvPlaceHolder = String.join(", ", Iterables.transform(objectiveIds, Functions.constant("?")));
                  whereClause.append(csvPlaceHolder).append(")");
                  params.addAll(objectiveIds);

                  // when user is super admin show comments of all users
                  // otherwise - only comments shared with or created by the LoggedIn user
                  boolean isLoggedInUserSuperAdmin = loggedInUser!=null?loggedInUser.isSuperAdmin():false;
                  // Visible means one of three things: the comment is shared with all users, a
                  // sharing row names this user, or this user created it. The three values are
                  // added in the same order as their placeholders.
                  if(!isLoggedInUserSuperAdmin){
                     //add where clause to get shared or visible comments to the logged in user
                     whereClause
                           .append(" AND (( ")
                           .append("(oc." + "shared_with".toUpperCase() + " = ? ) ");
                     params.add(SharedWithOptsEnum.ALL_USERS.getId());

                     //sharing with logged in specific user id
                     whereClause
                           .append("OR (cs.USER_ID = ? ))");
                     params.add(loggedInUser.getId());

                     whereClause
                           .append("OR ");
                     whereClause
                           .append("(oc.").append("created_by".toUpperCase()).append(" = ? ) ");
                     params.add(loggedInUser.getAccountId());

                     whereClause.append(") ");
                  }

                  //add condition of the latest comment grouped by objective_id
                  whereClause.append(" AND oc.").append("created".toUpperCase());

                  //subquery
                  String fields = "CREATED_MAX_EXISTS_SUBQUERY";
                  JdbcQuery createdSubQuery = new JdbcQuery(connection, ao, fields, false);
                  StringBuilder createdWhere = new StringBuilder();
                  // The first pass covers objective-level comments, with no OKR id, grouped by
                  // objective.
                  createdWhere.append("okr_id".toUpperCase()).append(" IS NULL ");

                  StringBuilder groupClause = new StringBuilder();
                  groupClause.append("objective_id".toUpperCase()+" ");

                  createdSubQuery
                        .from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "cu")
                        .where(createdWhere.toString())
                        .group(groupClause.toString());

                  createdSubQuerySql = createdSubQuery.getSql(ObjectiveCommentEntity.class);
                  //we need to append the /#EXISTS_SUBQUERY#/ or add a placeholder and replace it later
                  whereClause.append(" IN ( ").append("$CREATED_EXISTS_SUBQUERY$").append(") ");

                  objCommentQuery.where(whereClause.toString(), params.toArray());
                  //objComment with max created query end

                  String countSql = objCommentQuery.getSql(ObjectiveCommentEntity.class,true);
                  String sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);

                  if (sql.indexOf("$CREATED_EXISTS_SUBQUERY$") != -1) {
                     sql = sql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                     countSql = countSql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                  }
                  //return the max query result
                  sql = sql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"),
                        "MAX(cu."+createdSubQuery.processId("created".toUpperCase())+")");
                  countSql = countSql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"),
                        "MAX(cu."+createdSubQuery.processId("created".toUpperCase())+")");

                  TimeLogger.debugLog("###### ObjectiveDaoImpl objective getLatestComments sql query: " + sql);
                  TimeLogger.debugLog("###### ObjectiveDaoImpl objective getLatestComments sql query params: " + Arrays.toString(params.toArray()));

                  // Passing true marks these rows as objective comments, so their key result type
                  // is cleared.
                  executeLatestCommentQuery(sql, allComments, objCommentQuery, connection, countSql, true);
                  /* key result okrs latest comments: */
                  //objective comments query
                  objCommentQuery = new JdbcQuery(connection, ao, fieldsStr, false);

                  //from clause
                  objCommentQuery.from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "oc")
                        .alias(ObjectiveCommentSharingEntity.class, "cs");

                  //join clause
                  objCommentQuery
                        .join(ObjectiveCommentSharingEntity.class,
                              "oc."+"id".toUpperCase()+" = cs."+"obj_comment_id".toUpperCase(),
                              "LEFT");

                  objCommentQuery
                        .join(UserEntity.class,
                              "oc."+"user_id".toUpperCase()+" = u."+"id".toUpperCase(),
                              "LEFT")
                        .alias(UserEntity.class, "u");

                  //latest comment subquery
                  createdSubQuery = new JdbcQuery(connection, ao, fields, false);
                  createdWhere = new StringBuilder();
                  // The second pass covers key result comments, taking the latest per OKR id.
                  createdWhere.append("okr_id".toUpperCase()).append(" IS NOT NULL");

                  groupClause = new StringBuilder();
                  groupClause.append("okr_id".toUpperCase()+" ");

                  createdSubQuery
                        .from(ObjectiveCommentEntity.class)
                        .alias(ObjectiveCommentEntity.class, "cu")
                        .where(createdWhere.toString())
                        .group(groupClause.toString());

                  createdSubQuerySql = createdSubQuery.getSql(ObjectiveCommentEntity.class);

                  // The visibility and IN conditions, with their params, are reused unchanged.
                  // Only the spliced subquery differs, so both passes filter the same objectives
                  // for the same user.
                  objCommentQuery.where(whereClause.toString(), params.toArray());
                  //objComment with max created query end

                  countSql = objCommentQuery.getSql(ObjectiveCommentEntity.class,true);
                  sql = objCommentQuery.getSql(ObjectiveCommentEntity.class);

                  if (sql.indexOf("$CREATED_EXISTS_SUBQUERY$") != -1) {
                     sql = sql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                     countSql = countSql.replace("$CREATED_EXISTS_SUBQUERY$", createdSubQuerySql);
                  }
                  //return the max query result
                  sql = sql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"),
                        "MAX(cu."+createdSubQuery.processId("created".toUpperCase())+")");
                  countSql = countSql.replaceFirst("cu." + createdSubQuery.processId("CREATED_MAX_EXISTS_SUBQUERY"),
                        "MAX(cu."+createdSubQuery.processId("created".toUpperCase())+")");

                  TimeLogger.debugLog("###### ObjectiveDaoImpl key result getLatestComments sql query: " + sql);
                  TimeLogger.debugLog("###### ObjectiveDaoImpl key result getLatestComments sql query params: " + Arrays.toString(params.toArray()));

                  // Results from this pass are added to the same map, so an objective's list can
                  // hold both kinds of comment.
                  executeLatestCommentQuery(sql, allComments, objCommentQuery, connection, countSql, false);
               } catch(SQLException e) {
                  logger.error(" Error in getLatestComments ", e);
               }
               return null;
         });
      }
      return allComments;
   }

   /**
    * The count query runs first, and the main query runs only when it reports at least one row. On
    * an SQLException the error is logged, and whatever was already added to the map is kept.
    */
   private void executeLatestCommentQuery(String sql, final Map<Long, List<ObjectiveComment>> allComments,
                                          final JdbcQuery objCommentQuery, Connection connection,
                                          String countSql, boolean isObjectiveQuery) {
      try (PreparedStatement stmtCount = connection.prepareStatement(countSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY)) {
         // The count query carries the same placeholders, so it binds the same params.
         objCommentQuery.setParameters(stmtCount);
         int total = 0;
         try(ResultSet rsCount = stmtCount.executeQuery()){
            total = rsCount.next() ? rsCount.getInt(1) : 0;
         }
         if (total > 0) {
            try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                  ResultSet.CONCUR_READ_ONLY)) {
               objCommentQuery.setParameters(stmt);
               objCommentQuery.setQueryStatementProperties(stmt);
               try(ResultSet rs = stmt.executeQuery()) {
                  objCommentQuery.setQueryResultSetProperties(rs);
                  while (rs.next()) {
                     ObjectiveComment objComment = ObjectiveCommentBuilder.build(rs);
                     Long key = objComment.getObjective().getId();
                     if(isObjectiveQuery) {
                        objComment.setKrType(null);
                     }
                     // Comments are grouped under their objective's id, and the list is created on
                     // the first hit.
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
