/*
 * Stores and reads work log records through ActiveObjects, converting between the WorkLog value
 * type and WorkLogEntity rows with WorkLogTransformUtil. findById, update, delete and
 * deleteByWorkLogId all find their row by the WORKLOG_ID column through getWorkLogEntity. update
 * falls back to create when no row matches, so it acts as an insert-or-update. find uses raw JDBC
 * inside a read-only transaction to sum the seconds logged per started date. findDetails uses an
 * ActiveObjects query to list one author's logs for a single date, each with a printed duration.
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
  /**
   * Only find uses this factory, to get a transactional JDBC connection; the other methods go
   * through ao alone.
   */
  private final TransactionalExecutorFactory executorFactory;
  private Logger logger = LoggerFactory.getLogger(WorkLogDaoImpl.class);

  @Inject
  public WorkLogDaoImpl(@ComponentImport final ActiveObjects ao, @ComponentImport TransactionalExecutorFactory executorFactory) {
    // A missing ActiveObjects fails here with a NullPointerException. The executor factory is not
    // checked, so a null one shows up only when find runs.
    this.ao = Preconditions.checkNotNull(ao);
    this.executorFactory = executorFactory;
  }

  @Override
  public boolean delete(final WorkLog workLog) {
    return false;
  }

  @Override
  public Optional<WorkLog> findById(final Long companyId, final Long worklogId) {
    WorkLog workLog = null;
    // A null, zero or negative id skips the query and returns an empty Optional. companyId plays
    // no part in the lookup.
    if (worklogId != null && worklogId > 0) {
      WorkLogEntity entity = getWorkLogEntity(worklogId);
      if (entity != null) {
        workLog = WorkLogTransformUtil.toWorkLogVo(entity);
      }
    }
    return Optional.ofNullable(workLog);
  }

  @Override
  public WorkLog create(final Long companyId, final WorkLog workLog) {
    // Column names are upper-cased so they match the upper-case names used in the queries of this
    // class. The new entity is converted back, so the caller gets the values as stored.
    WorkLogEntity entity = ao.create(WorkLogEntity.class, new DBParam("author".toUpperCase(), workLog.getWorkLogAuthor()),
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
        new DBParam("worklog_id".toUpperCase(), workLog.getWorkLogId())
    );
    return WorkLogTransformUtil.toWorkLogVo(entity);
  }

  @Override
  public void update(final Long companyId, final WorkLog workLog) {
    // If several rows share this worklog id, only the first one returned is changed.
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
      entity.setCreated(workLog.getCreated());
      entity.setUpdated(workLog.getUpdated());
      // The setters only change the entity in memory; save() writes them to the database.
      entity.save();
    } else {
      // With no matching row the log is inserted as new, and a null companyId is passed on.
      create(null, workLog);
    }
  }

  @Override
  public boolean delete(final Long companyId, final WorkLog workLog) {
    WorkLogEntity entity = getWorkLogEntity(workLog.getWorkLogId());
    if (entity != null) {
      ao.delete(entity);
    }
    // Returns true whether or not a row was found and deleted.
    return true;
  }

  @Override
  public List<WorkLogSummary> find(final Long companyId, WorkLogFilter filter) {
    // The executor is read-only (first flag) and joins a surrounding transaction instead of
    // demanding a new one (second flag).
    TransactionalExecutor executor = executorFactory.createExecutor(true, false);

    return executor.execute(connection -> {
      List<WorkLogSummary> list = new LinkedList<>();
      try {
        StringBuilder whereClause = new StringBuilder();
        List<Object> params = new ArrayList<>();
        // Construct the SQL query
        JdbcQuery q = new JdbcQuery(connection, ao, "", false);
        String fieldStr = "w." + "started_date".toUpperCase() + ", SUM(w." + q.processId("time_spent_in_seconds".toUpperCase()) + ")";
        JdbcQuery query = new JdbcQuery(connection, ao, fieldStr, false);
        query.alias(WorkLogEntity.class, "w");
        if (filter.getUser() != null) {
          // Each clause adds at least one parameter, so a non-empty params list means an earlier
          // clause exists and needs joining with AND.
          if (!params.isEmpty()) whereClause.append("AND ");
          whereClause.append("author".toUpperCase() + " = ?");
          params.add(filter.getUser().getAccountId());
        }
        // The date range applies only when both ends are set. A filter with just one end gives no
        // date condition.
        if ((filter.getStartDate() != null) && (filter.getEndDate() != null)) {
          if (!params.isEmpty()) whereClause.append("AND ");
          whereClause.append("started_date".toUpperCase() + " BETWEEN ? AND ? ");
          params.add(filter.getStartDate());
          params.add(filter.getEndDate());
        }
        if (!CollectionUtils.isEmpty(filter.getIssueIds())) {
          if (!params.isEmpty()) whereClause.append("AND ");
          whereClause.append("issue_id".toUpperCase() + " IN ( ");
          // One placeholder per issue id, so three ids give "?, ?, ?", and the ids are added to
          // params in the same order.
          String issuePlaceHolder = String.join(", ", Iterables.transform(filter.getIssueIds(), Functions.constant("?")));
          whereClause.append(issuePlaceHolder).append(")");
          params.addAll(filter.getIssueIds());
        }
        // Parameters are collected in the same order as their placeholders, which setParameters
        // relies on when binding.
        query.where(whereClause.toString(), params.toArray());
        String sql = query.getSql(WorkLogEntity.class, false);
        // GROUP BY is appended after getSql builds the base statement, giving one result row per
        // distinct started date with the summed seconds.
        sql += " GROUP BY w." + query.processId("started_date".toUpperCase());
        try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
          query.setParameters(stmt);
          query.setQueryStatementProperties(stmt);
          try (ResultSet rs = stmt.executeQuery()) {
            query.setQueryResultSetProperties(rs);
            while (rs.next()) {
              WorkLogSummary workLogSummary = new WorkLogSummary();
              // Column 1 is the started date and column 2 the sum. getLong yields 0 if the sum is
              // SQL NULL.
              Date date = rs.getDate(1);
              Long timeSpent = rs.getLong(2);
              workLogSummary.setDate(date);
              // Seconds are converted to fractional hours, so 5400 seconds gives 1.5.
              workLogSummary.setLoggedHours(Double.valueOf(timeSpent / (double) TimeUnit.HOURS.toSeconds(1)));
              list.add(workLogSummary);
            }
          }
        } catch (SQLException e) {
          logger.error(" Error in worklog find ", e);
        }
      } catch (SQLException e) {
        logger.error(" Error in getConfCountsForTopCompanyOkr ", e);
      }
      return list;
    });
  }

  @Override
  public WorkLogDetails findDetails(final Long companyId, final Date date, final String accountId) {
    // DateFormatter gives the bounds for the given date. BETWEEN includes both ends.
    Date startDate = DateFormatter.getFromDate(date);
    Date endDate = DateFormatter.getToDate(date);
    Query query = Query.select().where("author".toUpperCase() + " = ? AND " + "started_date".toUpperCase() + " BETWEEN ? AND ? ",
        accountId, startDate, endDate);
    WorkLogEntity[] entities = ao.find(WorkLogEntity.class, query);
    WorkLogDetails workLogDetails = new WorkLogDetails();
    List<WorkLogVo> workLogs = new LinkedList<>();
    // Zero fields are left out by the formatter's default. Because Duration.toPeriod fills only
    // time fields, days stay empty: 5400 seconds prints "1h30m" and 90000 seconds prints "25h".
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
      // longValue() unboxes the stored seconds, so a row with no value would throw a
      // NullPointerException here.
      Long timeSpentInSeconds = workLogEntity.getTimeSpentInSeconds().longValue();
      workLog.setTimeSpentSeconds(timeSpentInSeconds);
      // Duration takes milliseconds, so the seconds are multiplied by 1000.
      Duration duration = new Duration(timeSpentInSeconds * 1000);
      String formatted = formatter.print(duration.toPeriod());
      workLog.setTimeSpent(formatted);
      workLogs.add(workLog);
    }
    workLogDetails.setIssuesWorkLog(workLogs);
    return workLogDetails;
  }

  /**
   * Returns the first row with this worklog id, or null when none match. The query sets no order,
   * so with duplicates the one returned is not fixed.
   */
  private WorkLogEntity getWorkLogEntity(final Long worklogId) {
    WorkLogEntity entity = null;
    Query query = Query.select().where("worklog_id".toUpperCase() + " = ? ", worklogId);
    WorkLogEntity[] entities = ao.find(WorkLogEntity.class, query);
    if (entities.length > 0) {
      entity = entities[0];
    }
    return entity;
  }

  @Override
  public void deleteByWorkLogId(final Long companyId, Long workLogId) {
    // Does nothing when no row has this id.
    WorkLogEntity entity = getWorkLogEntity(workLogId);
    if (entity != null) {
      ao.delete(entity);
    }
  }

}
