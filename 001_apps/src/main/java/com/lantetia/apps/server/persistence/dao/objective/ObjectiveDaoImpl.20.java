package com.lantetia.apps.server.persistence.dao.objective;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.server.converter.ObjectiveConverter;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.ObjectiveHistoryBuilder;
import com.lantetia.apps.server.persistence.entity.attachment.AttachmentEntity;
import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;
import com.lantetia.apps.server.persistence.entity.objective.KeyResultEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveCommentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.rdbms.TransactionCallback;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import net.java.ao.Query;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class ObjectiveDaoImpl
    implements ObjectiveDao<Objective>
{

    private Logger logger = LoggerFactory.getLogger(ObjectiveDaoImpl.class);

    private final ActiveObjects ao;

    private final TransactionalExecutorFactory executorFactory;

    @Override
    public Map<Long, UsageReportVo> getReport(Long companyId,
                                              Date endDate,
                                              Date startDate,
                                              Map<Long, UsageReportVo> map,
                                              List<Long> userIds,
                                              List<String> usernames)
    {
        Calendar c = Calendar.getInstance();
        if (endDate != null)
        {
            c.setTime(endDate);
            // The upper bound is pushed one day forward so that rows created during the end date
            // itself still fall inside the inclusive BETWEEN used by every count query; for
            // example an end date of the 10th becomes the 11th at the same time of day.
            c.add(Calendar.DATE, 1);
        }

        // When no end date is given the upper bound stays null, so every BETWEEN filter below
        // receives a null bound.
        Date newEndDate = endDate != null ? c.getTime() : endDate;

        // The executor is created with true and false, the same flags used for the move history
        // lookup, and every count query runs on the one connection it hands to the callback.
        TransactionalExecutor executor =
                executorFactory.createExecutor(true, false);
        // The map passed in is filled in place and returned as is; users with no matching rows
        // keep whatever counts they already had.
        return executor.execute((TransactionCallback<Map<Long, UsageReportVo>>) connection -> {

            try
            {
                //Get Objective Created Count.
                getObjectiveCreatedCount(newEndDate,
                                         startDate,
                                         map,
                                         usernames,
                                         connection);

                //Get KR Created Count.
                getKrCreatedCount(newEndDate,
                                  startDate,
                                  map,
                                  usernames,
                                  connection);

                //Progress count..
                getProgressCount(newEndDate,
                                 startDate,
                                 map,
                                 userIds,
                                 connection);

                //Get Objective Comment Count.
                getObjectiveCommentCount(newEndDate,
                                         startDate,
                                         map,
                                         usernames,
                                         connection);

                //Get Attachment Count.
                getAttachementCount(newEndDate,
                                    startDate,
                                    map,
                                    usernames,
                                    connection);
            }
            catch (SQLException e)
            {
                // Each helper catches its own SQL errors, so a failing query leaves only its own
                // count unset and the remaining counts still run.
                logger.error(" Error in getReport ", e);
            }

            return map;

        });
    }

    /**
     * Counts objectives per creator in the date range and writes each count onto every report
     * entry whose user account id equals the CREATED_BY value.
     */
    private void getObjectiveCreatedCount(Date endDate,
                                          Date startDate,
                                          Map<Long, UsageReportVo> map,
                                          List<String> usernames,
                                          Connection connection)
        throws SQLException
    {
        // This first query object is used only to quote the ID column for the COUNT expression;
        // the real query is built again with the full field list.
        String fieldStr = "o." + "created_by".toUpperCase();
        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr +=
                ", COUNT(o." + q.processId("id".toUpperCase()) +
                ")";
        JdbcQuery objectiveCreatedCountQuery =
                new JdbcQuery(connection, ao, fieldStr, false);
        objectiveCreatedCountQuery.from(ObjectiveEntity.class)
                                  .alias(ObjectiveEntity.class, "o");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // One placeholder is made per username, so three names give "?, ?, ?"; an empty list gives
        // "IN ( )", which is not valid SQL on common databases.
        String csvPlaceHolder =
                String.join(", ", Iterables.transform(usernames, Functions.constant("?")));

        whereClause.append("created_by".toUpperCase())
                   .append(" IN ( ")
                   .append(csvPlaceHolder)
                   .append(")")
                   .append(" AND ")
                   .append("created".toUpperCase())
                   .append(" BETWEEN ? AND ? ");

        // Parameters are added in the same order as their placeholders: the usernames first, then
        // the start bound, then the end bound.
        params.addAll(usernames);
        params.add(startDate);
        params.add(endDate);

        objectiveCreatedCountQuery.where(whereClause.toString(), params.toArray())
                                  .distinct();
        String sql = objectiveCreatedCountQuery.getSql(ObjectiveEntity.class);
        // GROUP BY is appended to the finished SQL text so that each row holds one creator and
        // that creator's count.
        sql += " GROUP BY o." +
               objectiveCreatedCountQuery.processId("created_by".toUpperCase());

        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY))
        {
            objectiveCreatedCountQuery.setParameters(stmt);
            objectiveCreatedCountQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery())
            {
                objectiveCreatedCountQuery.setQueryResultSetProperties(rs);

                // Each row is checked against every map entry, so the work grows with rows times
                // users, and an entry whose user matches more than one row keeps the count of the
                // last row read.
                while (rs.next())
                {
                    // Column 1 is the creator and column 2 the count, matching the order of the
                    // fields in the select list.
                    String key = rs.getString(1);
                    Integer count = rs.getInt(2);

                    for (Map.Entry<Long, UsageReportVo> entry : map.entrySet())
                    {
                        UsageReportVo ur = entry.getValue();
                        if (ur.getUser().getAccountId().equals(key))
                        {
                            ur.setObjectivesCreatedCount(count);
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error(" Error in getReport ", e);
        }
    }

    /**
     * Counts key results per creator in the same way as objectives, matching on the user account
     * id.
     */
    private void getKrCreatedCount(Date endDate,
                                   Date startDate,
                                   Map<Long, UsageReportVo> map,
                                   List<String> usernames,
                                   Connection connection)
        throws SQLException
    {
        String fieldStr = "k." + "created_by".toUpperCase();

        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr +=
                ", COUNT(k." + q.processId("id".toUpperCase()) +
                ")";

        JdbcQuery krCreatedCountQuery =
                new JdbcQuery(connection, ao, fieldStr, false);
        krCreatedCountQuery.from(KeyResultEntity.class)
                           .alias(KeyResultEntity.class, "k");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        // This gives the same joined placeholder string as String.join in the other methods, only
        // through Guava's Joiner.
        String csvPlaceHolder =
                Joiner.on(", ").join(Iterables.transform(usernames, Functions.constant("?")));

        whereClause.append("created_by".toUpperCase())
                   .append(" IN ( ")
                   .append(csvPlaceHolder)
                   .append(")")
                   .append(" AND ")
                   .append("created".toUpperCase())
                   .append(" BETWEEN ? AND ? ");

        params.addAll(usernames);
        params.add(startDate);
        params.add(endDate);

        krCreatedCountQuery.where(whereClause.toString(), params.toArray())
                           .distinct();
        String sql = krCreatedCountQuery.getSql(KeyResultEntity.class);
        sql += " GROUP BY k." +
               krCreatedCountQuery.processId("created_by".toUpperCase());
        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY))
        {
            krCreatedCountQuery.setParameters(stmt);
            krCreatedCountQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery())
            {
                krCreatedCountQuery.setQueryResultSetProperties(rs);

                while (rs.next())
                {
                    String key = rs.getString(1);
                    Integer count = rs.getInt(2);

                    for (Map.Entry<Long, UsageReportVo> entry : map.entrySet())
                    {
                        UsageReportVo usageReport = entry.getValue();
                        if (usageReport.getUser().getAccountId().equals(key))
                        {
                            usageReport.setKrsCreatedCount(count);
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error(" Error in getReport ", e);
        }
    }

    /**
     * Counts progress updates per revision author; unlike the other counts it filters and matches
     * on numeric user ids, not account ids.
     */
    private void getProgressCount(Date endDate,
                                  Date startDate,
                                  Map<Long, UsageReportVo> map,
                                  List<Long> userIds,
                                  Connection connection)
        throws SQLException
    {
        String fieldStr = "rev." + "created_by".toUpperCase();

        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr +=
                ", COUNT(h." + q.processId("id".toUpperCase()) +
                ")";

        JdbcQuery progressCountQuery =
                new JdbcQuery(connection, ao, fieldStr, false);
        // Each history row is joined to its revision, because the revision is what carries the
        // author and the creation time.
        progressCountQuery.from(ObjectiveHistoryEntity.class)
                          .alias(ObjectiveHistoryEntity.class, "h")
                          .join(HistoryRevisionEntity.class, "rev.ID = h.REV_ID")
                          .alias(HistoryRevisionEntity.class, "rev");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        String csvPlaceHolder =
                String.join(", ", Iterables.transform(userIds, Functions.constant("?")));

        whereClause.append("rev.")
                   .append("created_by".toUpperCase())
                   .append(" IN ( ")
                   .append(csvPlaceHolder)
                   .append(") AND rev.")
                   .append("created".toUpperCase())
                   .append(" BETWEEN ? AND ? AND h.VALUE LIKE ?");

        params.addAll(userIds);
        params.add(startDate);
        params.add(endDate);
        // Only history rows whose JSON value contains a field named progress are counted; the
        // pattern depends on the exact spelling and spacing of that JSON text.
        params.add("%\"field\":\"progress\"%");

        progressCountQuery.where(whereClause.toString(), params.toArray())
                          .distinct();
        String sql = progressCountQuery.getSql(ObjectiveHistoryEntity.class);
        sql += " GROUP BY rev." +
               progressCountQuery.processId("created_by".toUpperCase());

        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY))
        {
            progressCountQuery.setParameters(stmt);
            progressCountQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery())
            {
                progressCountQuery.setQueryResultSetProperties(rs);

                while (rs.next())
                {
                    // The key is read as a number here, because the grouping column holds the
                    // numeric user id that is compared with the user's getId.
                    Long key = rs.getLong(1);
                    Integer count = rs.getInt(2);

                    for (Map.Entry<Long, UsageReportVo> entry : map.entrySet())
                    {
                        UsageReportVo usageReport = entry.getValue();
                        if (usageReport.getUser().getId().equals(key))
                        {
                            usageReport.setProgressUpdateCount(count);
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error(" Error in getReport ", e);
        }
    }

    /**
     * Counts objective comments per creator, matching on the user account id like the objective
     * and key result counts.
     */
    private void getObjectiveCommentCount(Date endDate,
                                          Date startDate,
                                          Map<Long, UsageReportVo> map,
                                          List<String> usernames,
                                          Connection connection)
        throws SQLException
    {
        String fieldStr = "o." + "created_by".toUpperCase();
        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr +=
                ", COUNT(o." + q.processId("id".toUpperCase()) +
                ")";
        JdbcQuery objectiveCommentCountQuery =
                new JdbcQuery(connection, ao, fieldStr, false);
        objectiveCommentCountQuery.from(ObjectiveCommentEntity.class)
                                  .alias(ObjectiveCommentEntity.class, "o");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        String csvPlaceHolder =
                String.join(", ", Iterables.transform(usernames, Functions.constant("?")));

        whereClause.append("created_by".toUpperCase())
                   .append(" IN ( ")
                   .append(csvPlaceHolder)
                   .append(")")
                   .append(" AND ")
                   .append("created".toUpperCase())
                   .append(" BETWEEN ? AND ? ");

        params.addAll(usernames);
        params.add(startDate);
        params.add(endDate);

        objectiveCommentCountQuery.where(whereClause.toString(),
                                         params.toArray())
                                  .distinct();
        String sql =
                objectiveCommentCountQuery.getSql(ObjectiveCommentEntity.class);
        sql += " GROUP BY o." +
               objectiveCommentCountQuery.processId("created_by".toUpperCase());
        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY))
        {
            objectiveCommentCountQuery.setParameters(stmt);
            objectiveCommentCountQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery())
            {
                objectiveCommentCountQuery.setQueryResultSetProperties(rs);

                while (rs.next())
                {
                    String key = rs.getString(1);
                    Integer count = rs.getInt(2);

                    for (Map.Entry<Long, UsageReportVo> entry : map.entrySet())
                    {
                        UsageReportVo usageReport = entry.getValue();
                        if (usageReport.getUser().getAccountId().equals(key))
                        {
                            usageReport.setObjCommentsCount(count);
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error(" Error in getReport ", e);
        }
    }

    /**
     * Counts attachments per creator, limited to attachments whose entity type is one of the two
     * values bound below.
     */
    private void getAttachementCount(Date endDate,
                                     Date startDate,
                                     Map<Long, UsageReportVo> map,
                                     List<String> usernames,
                                     Connection connection)
        throws SQLException
    {
        String fieldStr = "o." + "created_by".toUpperCase();

        JdbcQuery q = new JdbcQuery(connection, ao, fieldStr, false);
        fieldStr +=
                ", COUNT(o." + q.processId("id".toUpperCase()) +
                ")";
        JdbcQuery attachmentCountQuery =
                new JdbcQuery(connection, ao, fieldStr, false);
        attachmentCountQuery.from(AttachmentEntity.class)
                            .alias(AttachmentEntity.class, "o");

        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();

        String csvPlaceHolder =
                String.join(", ", Iterables.transform(usernames, Functions.constant("?")));

        whereClause.append("created_by".toUpperCase())
                   .append(" IN ( ")
                   .append(csvPlaceHolder)
                   .append(")")
                   .append(" AND ")
                   .append("created".toUpperCase())
                   .append(" BETWEEN ? AND ? AND ")
                   .append("(")
                   .append("o.")
                   .append("entity_type".toUpperCase())
                   .append(" = ? ")
                   .append("OR")
                   .append(" ")
                   .append("entity_type".toUpperCase())
                   .append(" = ?")
                   .append(")");

        params.addAll(usernames);
        params.add(startDate);
        params.add(endDate);
        // These two values go to the two entity type placeholders in the order they appear in the
        // OR group.
        params.add("objective");
        params.add("keyresult");

        attachmentCountQuery.where(whereClause.toString(), params.toArray())
                            .distinct();
        String sql = attachmentCountQuery.getSql(AttachmentEntity.class);
        sql += " GROUP BY o." +
               attachmentCountQuery.processId("created_by".toUpperCase());

        try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                  ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                  ResultSet.CONCUR_READ_ONLY))
        {
            attachmentCountQuery.setParameters(stmt);
            attachmentCountQuery.setQueryStatementProperties(stmt);

            try (ResultSet rs = stmt.executeQuery())
            {
                attachmentCountQuery.setQueryResultSetProperties(rs);

                while (rs.next())
                {
                    String key = rs.getString(1);
                    Integer count = rs.getInt(2);

                    for (Map.Entry<Long, UsageReportVo> entry : map.entrySet())
                    {
                        UsageReportVo usageReport = entry.getValue();
                        if (usageReport.getUser().getAccountId().equals(key))
                        {
                            usageReport.setObjAttachmentsCount(count);
                        }
                    }
                }
            }
        }
        catch (SQLException e)
        {
            logger.error(" Error in getReport ", e);
        }
    }

    /**
     * Returns UPDATED history rows that record an objectiveCycle change, kept only where the
     * relation subquery for the given objective finds a match, newest revision first; any error is
     * logged and whatever was collected is returned.
     */
    @Override
    public List<ObjectiveHistory> getMoveHistoryLinks(Long companyId, Long objectiveId)
    {
        TransactionalExecutor executor =
                executorFactory.createExecutor(true, false);
        return executor.execute((TransactionCallback<List<ObjectiveHistory>>) connection -> {

            List<ObjectiveHistory> resultList = new ArrayList<>();
            try
            {
                String fieldsStr = StringUtils.join(ObjectiveHistoryBuilder.FIELDS,
                                                    ",");
                JdbcQuery moveHistoryQuery =
                        new JdbcQuery(connection, ao, fieldsStr, false);
                moveHistoryQuery.from(ObjectiveHistoryEntity.class)
                                .alias(ObjectiveHistoryEntity.class, "h")
                                .alias(HistoryRevisionEntity.class, "hr");
                // A LEFT join keeps a history row even when it has no matching revision.
                StringBuilder on = new StringBuilder();
                on.append("h.").append("rev_id".toUpperCase());
                on.append(" = ");
                on.append("hr.").append("id".toUpperCase());
                moveHistoryQuery.join(HistoryRevisionEntity.class,
                                      on.toString(),
                                      "LEFT");

                //Where clause..
                StringBuilder whereClause = new StringBuilder();

                List<Object> params = new ArrayList<>();

                whereClause.append("h.")
                           .append("action".toUpperCase())
                           .append(" = ? ");
                params.add(HistoryAction.UPDATED.value());

                //objectiveCycle
                whereClause.append(" AND ")
                           .append("h.")
                           .append("value".toUpperCase())
                           .append(" LIKE ? ");
                // Matches history rows whose JSON value holds a field named objectiveCycle.
                params.add("%\"field\":\"objectiveCycle\"%");

                StringBuilder revisionSubQuerySql = new StringBuilder();

                // This appends an EXISTS marker to the where clause and its parameters to the
                // list, so it must run after the action and value parameters and before the where
                // clause is handed to the query.
                buildRevisionSubQuery(connection,
                                      whereClause,
                                      params,
                                      revisionSubQuerySql,
                                      objectiveId);

                //Order Clause..
                StringBuilder orderClause = new StringBuilder();
                // Rows are ordered by revision creation time, newest first.
                orderClause.append("hr.")
                           .append("created".toUpperCase())
                           .append("\t\t ")
                           .append(Sort.Direction.DESC);

                moveHistoryQuery.where(whereClause.toString(),
                                       params.toArray());
                moveHistoryQuery.order(orderClause.toString());

                String sql =
                        moveHistoryQuery.getSql(ObjectiveHistoryEntity.class);

                // The subquery text is put in only after the main SQL is built, replacing the
                // marker; if building the subquery failed, the marker is never added and no
                // replacement happens.
                if (sql.indexOf("$REVISION_SUBQUERY$") !=
                    -1)
                {
                    sql =
                            sql.replace("$REVISION_SUBQUERY$", revisionSubQuerySql);
                }

                try (PreparedStatement stmt = connection.prepareStatement(sql,
                                                                          ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                                          ResultSet.CONCUR_READ_ONLY))
                {
                    moveHistoryQuery.setParameters(stmt);
                    moveHistoryQuery.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery())
                    {
                        moveHistoryQuery.setQueryResultSetProperties(rs);

                        while (rs.next())
                        {
                            //Create Objective History Object..
                            ObjectiveHistory history =
                                    ObjectiveHistoryBuilder.build(rs);
                            resultList.add(history);
                        }
                    }

                }
            }
            catch (Exception e)
            {
                logger.error("Exception in getMoveHistoryLinks", e);
            }

            return resultList;
        });
    }

    /**
     * Builds a subquery on revisions that have RELATION history for the given objective while that
     * objective is not deleted, and links it to the outer where clause through a text marker.
     */
    private void buildRevisionSubQuery(Connection connection,
                                       StringBuilder whereClause,
                                       List<Object> params,
                                       StringBuilder revisionSubQuerySql,
                                       Long objectiveId)
    {
        try
        {
            JdbcQuery revisionSubQuery =
                    new JdbcQuery(connection,
                                  ao,
                                  "hrs." + "id".toUpperCase(),
                                  false);
            StringBuilder revisionWhere = new StringBuilder();
            List<Object> revisionParams = new ArrayList<>();
            revisionWhere.append("os.")
                         .append("is_deleted".toUpperCase())
                         .append(" = ? ")
                         .append(" AND ")
                         .append("os.")
                         .append("id".toUpperCase())
                         .append(" = ? ");
            // These parameters line up with IS_DELETED and ID in that order; the type parameter is
            // added next, matching the order of the placeholders.
            revisionParams.add(false);
            revisionParams.add(objectiveId);

            revisionWhere.append(" AND ")
                         .append("ohs.")
                         .append("type".toUpperCase())
                         .append(" = ? ");
            revisionParams.add(HistoryTypeEnum.RELATION.getType());

            revisionSubQuery.from(HistoryRevisionEntity.class)
                            .alias(HistoryRevisionEntity.class, "hrs")
                            .alias(ObjectiveHistoryEntity.class, "ohs")
                            .alias(ObjectiveEntity.class, "os");
            StringBuilder on = new StringBuilder();
            on.append("hrs.").append("id".toUpperCase());
            on.append(" = ");
            on.append("ohs.").append("rev_id".toUpperCase());
            revisionSubQuery.join(ObjectiveHistoryEntity.class, on.toString());
            on = new StringBuilder();
            on.append("ohs.").append("obj_id".toUpperCase());
            on.append(" = ");
            on.append("os.").append("id".toUpperCase());
            revisionSubQuery.join(ObjectiveEntity.class, on.toString());

            revisionSubQuery.where(revisionWhere.toString(),
                                   revisionParams.toArray());
            revisionSubQuerySql.append(revisionSubQuery.getSql(HistoryRevisionEntity.class));
            // The subquery SQL itself goes into revisionSubQuerySql, while the where clause gets
            // only a marker, so the outer query sees the subquery's parameters after its own.
            whereClause.append(" AND ");

            whereClause.append(" EXISTS (")
                       .append("$REVISION_SUBQUERY$")
                       .append(")");
            // The subquery parameters are appended last, matching where the EXISTS appears in the
            // outer where clause.
            params.addAll(revisionParams);
        }
        catch (Exception e)
        {
            logger.error("Exception in buildRevisionSubQuery", e);
        }
    }

    /**
     * Counts objectives in the given unit that are not deleted; the companyId argument is not used
     * in the filter.
     */
    @Override
    public int countUnitObjectives(Long companyId, Long unitId)
    {
        StringBuilder qStr = new StringBuilder();
        qStr.append("is_deleted".toUpperCase())
            .append(" = ?");
        qStr.append(" AND ");
        qStr.append("unit_id".toUpperCase()).append(" = ?");
        return ao.count(ObjectiveEntity.class,
                        Query.select().where(qStr.toString(),
                                             false,
                                             unitId));
    }

    /**
     * Detaches every objective that is not deleted from its unit, moving unit-only visibility to
     * all users and recording history for each change.
     */
    @Override
    public void clearUnitData(Long companyId)
    {
        StringBuilder qStr = new StringBuilder();
        qStr.append("is_deleted".toUpperCase()).append(" = ?");
        qStr.append(" AND ");
        qStr.append("unit_id".toUpperCase())
            .append(" IS NOT NULL");

        Query q = Query.select().from(ObjectiveEntity.class)
                                .where(qStr.toString(), false);
        // The loop ends only when the count reaches zero, which relies on each saved objective no
        // longer matching the UNIT_ID IS NOT NULL filter.
        int total = ao.count(ObjectiveEntity.class, q);
        ObjectiveConverterConfig config = new ObjectiveConverterConfig();
        while (total > 0)
        {
            //Fetch in batches of 250..
            ObjectiveEntity[] objectives =
                    (ObjectiveEntity[]) ao.find(ObjectiveEntity.class,
                                                q.limit(250));
            if (objectives != null && objectives.length > 0)
            {
                for (ObjectiveEntity obj : objectives)
                {
                    // The state before the change is captured first so that the history entry can
                    // show the old unit and visibility.
                    Objective oldState =
                            ObjectiveConverter.toObjectiveImpl(obj, config);

                    obj.setUnit(null);
                    //If visibility is ALL_USERS_IN_UNIT then change the visibility to ALL_USERS..
                    if (SharedWithOptsEnum.ALL_USERS_IN_UNIT.getId()
                                                             .equals(obj.getVisibility()))
                    {
                        obj.setVisibility(SharedWithOptsEnum.ALL_USERS.getId());
                    }
                    // Saving here is what removes the objective from the filter, so the next count
                    // goes down.
                    obj.save();

                    Objective updated = ObjectiveConverter.toObjectiveImpl(obj,
                                                                           config);
                    updated.setOldState(oldState);

                    //Create Objective History for the unit change..
                    createObjectiveHistory(updated,
                                           HistoryAction.UPDATED);
                }
            }

            //Check for remaining objectives..
            total = ao.count(ObjectiveEntity.class, q);
        }

        //visibility data..
        clearUnitVisibilityData();
    }

}
