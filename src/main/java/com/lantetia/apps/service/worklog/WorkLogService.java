package com.lantetia.apps.service.worklog;

import com.lantetia.apps.persistence.entity.worklog.WorkLog;
import com.lantetia.apps.vo.jira.WorkLogDetails;
import com.lantetia.apps.vo.jira.WorkLogFilter;
import com.lantetia.apps.vo.jira.WorkLogSummary;

import java.util.List;

/**
 * Keeps the local copy of the users' Jira work logs and answers the timesheet queries on it.
 */
public interface WorkLogService {

    /**
     * Returns the work log as the store gives it back.
     */
    WorkLog create(Long companyId, WorkLog workLog);

    /**
     * Writes the work log, creating it when no row carries its work log id yet.
     */
    void update(Long companyId, WorkLog workLog);

    /**
     * Deletes in the work log's own company.
     */
    boolean delete(WorkLog workLog);

    /**
     * Deletes in the given company, which may differ from the one stored on the work log.
     */
    boolean delete(Long companyId, WorkLog workLog);

    /**
     * Per-day summaries of the filter's user.
     */
    List<WorkLogSummary> find(Long companyId, WorkLogFilter filter);

    /**
     * The work logs of one user on one day; date is yyyy-MM-dd.
     */
    WorkLogDetails find(Long companyId, String date, String accountId);

    /**
     * Copies the user's Jira work logs started between the two dates (yyyy-MM-dd) into the local
     * store.
     */
    void reconcileUserData(Long companyId, Long userId, String startDate, String endDate);

    /**
     * Copies all of the user's Jira work logs into the local store.
     */
    void syncUserData(Long companyId, Long userId);
}
