/*
 * Stores work log rows keyed by an external work log id and reports time spent per day. Single-row
 * reads, updates and deletes go through getWorkLogEntity, which looks up the WORKLOG_ID column
 * rather than the primary key, and update falls back to create when no row exists. find builds a
 * grouped SQL query through JdbcQuery inside a read-only transactional executor, summing seconds
 * per start date and turning them into hours. findDetails lists one day's entries for an author,
 * with time spent formatted as text.
 */
package com.lantetia.apps.server.persistence.dao.worklog;

import com.lantetia.apps.persistence.dao.worklog.WorkLogDao;
import com.lantetia.apps.persistence.entity.worklog.WorkLog;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.entity.worklog.WorkLogEntity;
import com.lantetia.apps.server.persistence.entity.worklog.WorkLogTransformUtil;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.jira.WorkLogDetails;
import com.lantetia.apps.vo.jira.WorkLogFilter;
import com.lantetia.apps.vo.jira.WorkLogSummary;
import com.lantetia.apps.vo.jira.WorkLogVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WorkLogDaoImpl implements WorkLogDao {

    private final ActiveObjects ao;
    private final TransactionalExecutorFactory executorFactory;
    private Logger logger = LoggerFactory.getLogger(WorkLogDaoImpl.class);

    @Inject
    public WorkLogDaoImpl(@ComponentImport final ActiveObjects ao,
            @ComponentImport TransactionalExecutorFactory executorFactory) {
        this.ao = Preconditions.checkNotNull(ao);
        this.executorFactory = executorFactory;
    }

    @Override
    public Optional<WorkLog> findById(Long companyId, Long worklogId) {
        WorkLog workLog = null;
        // Null or non-positive ids skip the query and give an empty Optional.
        if (worklogId != null && worklogId > 0L) {
            WorkLogEntity entity = getWorkLogEntity(worklogId);
            if (entity != null) {
                workLog = WorkLogTransformUtil.toWorkLogVo(entity);
            }
        }
        return Optional.ofNullable(workLog);
    }

    @Override
    public WorkLog create(Long companyId, WorkLog workLog) {
        // Both the time_spent text and time_spent_in_seconds are stored; the reporting methods
        // below read only the seconds column.
        WorkLogEntity entity = ao.create(WorkLogEntity.class, new DBParam[] {
                new DBParam("author".toUpperCase(), workLog.getWorkLogAuthor()),
                new DBParam("comment".toUpperCase(), workLog.getComment()),
                new DBParam("created".toUpperCase(), workLog.getCreated()),
                new DBParam("issue_id".toUpperCase(), workLog.getIssueId()),
                new DBParam("started".toUpperCase(), workLog.getStarted()),
                new DBParam("started_date".toUpperCase(), workLog.getDateStarted()),
                new DBParam("time_spent".toUpperCase(), workLog.getTimeSpent()),
                new DBParam("time_spent_in_seconds".toUpperCase(), workLog.getTimeSpentSeconds()),
                new DBParam("worklog_timestamp".toUpperCase(), workLog.getTimestamp()),
                new DBParam("update_author".toUpperCase(), workLog.getWorkLogUpdateAuthor()),
                new DBParam("updated".toUpperCase(), workLog.getUpdated()),
                new DBParam("webhook_event".toUpperCase(), workLog.getWebhookEvent()),
                new DBParam("worklog_id".toUpperCase(), workLog.getWorkLogId()) });

        return WorkLogTransformUtil.toWorkLogVo(entity);
    }

    @Override
    public void update(Long companyId, WorkLog workLog) {
        // The lookup uses the external work log id; when no row exists the update turns into a
        // create, so this method acts as an upsert.
        WorkLogEntity entity = getWorkLogEntity(workLog.getWorkLogId());

        if (entity != null) {
            entity.setWorkLogAuthor(workLog.getWorkLogAuthor());
            entity.setComment(workLog.getComment());
            entity.setStarted(workLog.getStarted());
            entity.setDateStarted(workLog.getDateStarted());
            entity.setIssueId(workLog.getIssueId());
            entity.setTimeSpent(workLog.getTimeSpent());
            entity.setTimeSpentInSeconds(workLog.getTimeSpentSeconds());
            entity.setWebhookEvent(workLog.getWebhookEvent());
            entity.setWorkLogId(workLog.getWorkLogId());
            entity.setWorkLogUpdateAuthor(workLog.getWorkLogUpdateAuthor());
            // Created is overwritten from the input as well, while WORKLOG_TIMESTAMP is left as it
            // was stored.
            entity.setCreated(workLog.getCreated());
            entity.setUpdated(workLog.getUpdated());
            entity.save();
        } else {
            // companyId is passed as null because create does not read it.
            this.create(null, workLog);
        }
    }

    @Override
    public boolean delete(Long companyId, WorkLog workLog) {
        WorkLogEntity entity = getWorkLogEntity(workLog.getWorkLogId());
        if (entity != null) {
            ao.delete(entity);
        }
        // Returns true whether or not a matching row existed.
        return true;
    }

    @Override
    public List<WorkLogSummary> find(Long companyId, WorkLogFilter filter) {
        // createExecutor(true, false) asks for a read-only transaction that may run inside an
        // existing one rather than requiring a new one.
        TransactionalExecutor executor = executorFactory.createExecutor(true, false);

        // execute the transaction
        return executor.execute((Connection connection) -> {
            List<WorkLogSummary> list = new LinkedList<>();
            try {
                StringBuilder whereClause = new StringBuilder();
                List<Object> params = new ArrayList<Object>();

                // This first query is used only for processId while building the field list,
                // before the real query exists.
                JdbcQuery q = new JdbcQuery(connection, ao, "", false);

                // The select list is the start date and the summed seconds, read back below as
                // columns 1 and 2.
                String fieldStr =
                        "w." + "started_date".toUpperCase() +
                                ", SUM(w." + q.processId("time_spent_in_seconds".toUpperCase()) + ")";

                JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);
                // The alias w matches the "w." prefixes in the field list and the GROUP BY.
                query.alias(WorkLogEntity.class, "w");

                //  User Filter
                if (filter.getUser() != null) {
                    // params stays empty until a condition adds values, so its emptiness decides
                    // whether AND is needed; as the first filter, the user condition never gets
                    // one.
                    if (!params.isEmpty()) {
                        whereClause.append("AND ");
                    }
                    whereClause.append("author".toUpperCase() + " = ? ");
                    params.add(filter.getUser().getAccountId());

                }

                //  Date Filter
                if (filter.getStartDate() != null &&
                        filter.getEndDate() != null) {
                    // Both dates must be set; with only one of them the date range is not applied
                    // at all.
                    if (!params.isEmpty()) {
                        whereClause.append("AND ");
                    }
                    whereClause.append("started_date".toUpperCase() + " BETWEEN ? AND ? ");
                    params.add(filter.getStartDate());
                    params.add(filter.getEndDate());
                }

                //  Issue Ids Filter
                if (!CollectionUtils.isEmpty(filter.getIssueIds())) {
                    if (!params.isEmpty()) {
                        whereClause.append("AND ");
                    }
                    whereClause.append("issue_id".toUpperCase() + " IN ( ");
                    // Builds one ? per issue id, so three ids give "?, ?, ?", and the ids are then
                    // added to params in the same order.
                    String issuePlaceHolder = String.join(", ", Iterables.transform(filter.getIssueIds(), Functions.constant("?")));
                    whereClause.append(issuePlaceHolder);
                    whereClause.append(")");

                    // convert the issue list to object and add
                    // to params list
                    params.addAll(filter.getIssueIds());
                }

                // Add conditions to the query
                query.where(whereClause.toString(), params.toArray());

                String sql = query.getSql(WorkLogEntity.class, false);

                // GROUP BY is appended to the generated SQL, giving one summary row per distinct
                // start date; with no filters every row is grouped.
                sql = sql + " GROUP BY w." + query.processId("started_date".toUpperCase());

                // Execute the query
                try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
                        ResultSet.CONCUR_READ_ONLY)) {
                    // Binds the values passed to where in placeholder order before the statement
                    // runs.
                    query.setParameters(stmt);
                    query.setQueryStatementProperties(stmt);

                    try (ResultSet rs = stmt.executeQuery()) {
                        query.setQueryResultSetProperties(rs);

                        while (rs.next()) {
                            WorkLogSummary workLogSummary = new WorkLogSummary();

                            java.sql.Date date = rs.getDate(1);
                            // getLong gives 0 when the summed value is SQL NULL.
                            Long timeSpent = rs.getLong(2);
                            workLogSummary.setDate(date);
                            // Seconds are converted to fractional hours, so 5400 seconds gives 1.5.
                            workLogSummary.setLoggedHours(timeSpent / (double) TimeUnit.HOURS.toSeconds(1));
                            list.add(workLogSummary);
                        }
                    }
                } catch (SQLException e) {
                    logger.error(" Error in worklog find ", e);
                }
            } catch (SQLException e) {
                logger.error(" Error in getConfCountsForTopCompanyOkr ", e);
            }
            // When an SQL error is caught it is logged, and the rows collected so far are
            // returned, which may be an empty list.
            return list;
        });
    }

    @Override
    public WorkLogDetails findDetails(Long companyId, Date date, String accountId) {
        // From and to dates bound the given day, with the exact limits taken from DateFormatter.
        Date startDate = DateFormatter.getFromDate(date);
        Date endDate = DateFormatter.getToDate(date);

        Query query = Query.select()
                .where("author".toUpperCase() + " = ? AND " +
                        "started_date".toUpperCase() + " BETWEEN ? AND ? ", accountId, startDate, endDate);

        WorkLogEntity[] entities = ao.find(WorkLogEntity.class, query);
        WorkLogDetails workLogDetails = new WorkLogDetails();
        List<WorkLogVo> workLogs = new LinkedList<>();

        // Create a formatter
        PeriodFormatter formatter = new PeriodFormatterBuilder()
                .appendDays()
                .appendSuffix("d")
                .appendHours()
                .appendSuffix("h")
                .appendMinutes()
                .appendSuffix("m")
                .appendSeconds()
                .appendSuffix("s")
                .toFormatter();

        for (WorkLogEntity workLogEntity : entities) {
            WorkLogVo workLog = new WorkLogVo();

            workLog.setDateStarted(workLogEntity.getDateStarted());
            workLog.setIssueId(workLogEntity.getIssueId());

            // longValue throws a NullPointerException if the stored seconds are null.
            Long timeSpentInSeconds = workLogEntity.getTimeSpentInSeconds().longValue();
            workLog.setTimeSpentSeconds(timeSpentInSeconds);

            // Duration.toPeriod fills hours, minutes and seconds but never days, so 5400 seconds
            // prints as "1h30m" and 90000 seconds as "25h" rather than "1d1h".
            Duration duration = new Duration(timeSpentInSeconds * 1000L);
            String formatted = formatter.print(duration.toPeriod());
            workLog.setTimeSpent(formatted);

            workLogs.add(workLog);
        }
        workLogDetails.setIssuesWorkLog(workLogs);
        return workLogDetails;
    }

    @Override
    public boolean delete(WorkLog workLog) {
        return false;
    }

    private WorkLogEntity getWorkLogEntity(Long worklogId) {
        // Returns the first row with the given external work log id, or null when none exists;
        // later duplicates are ignored.
        WorkLogEntity entity = null;
        Query query = Query.select()
                .where("worklog_id".toUpperCase() + " = ? ", worklogId);
        WorkLogEntity[] entities = ao.find(WorkLogEntity.class, query);
        if (entities.length > 0) {
            entity = entities[0];
        }
        return entity;
    }

    @Override
    public void deleteByWorkLogId(Long companyId, Long workLogId) {
        // Does nothing when no row carries this work log id.
        WorkLogEntity entity = this.getWorkLogEntity(workLogId);
        if (entity != null) {
            ao.delete(entity);
        }
    }

}
