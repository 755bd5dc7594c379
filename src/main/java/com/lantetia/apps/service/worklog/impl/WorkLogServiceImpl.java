/*
 * Handles work log reads and writes through the DAO and copies a user's Jira work logs into the
 * local store. Reconcile and sync differ only in the JQL date fragment they pass to copyFromJira.
 * That method finds the user, searches issues with the user's name as worklogAuthor, reads each
 * issue's work logs, and writes back only those the user's account id authored.
 */
package com.lantetia.apps.service.worklog.impl;

import com.lantetia.apps.persistence.dao.worklog.WorkLogDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.worklog.WorkLog;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.worklog.WorkLogService;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.jira.WorkLogDetails;
import com.lantetia.apps.vo.jira.WorkLogFilter;
import com.lantetia.apps.vo.jira.WorkLogSummary;
import com.lantetia.apps.vo.jira.WorkLogVo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Work log rows are keyed by the Jira work log id; the author is the user's account id.
 */
@Component
public class WorkLogServiceImpl implements WorkLogService {

    private static final Logger logger = LoggerFactory.getLogger(WorkLogServiceImpl.class);
    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private final WorkLogDao workLogDao;
    private final JiraService jiraService;
    private final UserService userService;

    @Inject
    public WorkLogServiceImpl(WorkLogDao workLogDao, JiraService jiraService, UserService userService) {
        this.workLogDao = workLogDao;
        this.jiraService = jiraService;
        this.userService = userService;
    }

    @Override
    @Transactional
    public WorkLog create(Long companyId, WorkLog workLog) {
        return workLogDao.create(companyId, workLog);
    }

    @Override
    @Transactional
    public void update(Long companyId, WorkLog workLog) {
        workLogDao.update(companyId, workLog);
    }

    @Override
    @Transactional
    public boolean delete(WorkLog workLog) {
        // The company comes from the entity itself, so it must be set on the work log before this
        // is called.
        return workLogDao.delete(workLog.getCompanyId(), workLog);
    }

    @Override
    @Transactional
    public boolean delete(Long companyId, WorkLog workLog) {
        return workLogDao.delete(companyId, workLog);
    }

    @Override
    public List<WorkLogSummary> find(Long companyId, WorkLogFilter filter) {
        // With no filter or no filter user the DAO is not queried at all and an empty list is
        // returned.
        if (filter == null || filter.getUser() == null) {
            return Collections.emptyList();
        }
        List<WorkLogSummary> summaries = workLogDao.find(companyId, filter);
        // A new SimpleDateFormat is made for each summary because that class is not thread safe
        // and must not be shared as a static instance.
        summaries.forEach(summary -> summary.setDisplayDate(new SimpleDateFormat(DATE_PATTERN).format(summary.getDate())));
        return summaries;
    }

    @Override
    public WorkLogDetails find(Long companyId, String date, String accountId) {
        Date day;
        try {
            // A blank date means the current moment rather than a parsed day; a date that does not
            // match yyyy-MM-dd is logged and gives null, so callers must handle null.
            day = StringUtils.isBlank(date) ? new Date() : new SimpleDateFormat(DATE_PATTERN).parse(date);
        } catch (ParseException e) {
            logger.error("Invalid work log date " + date, e);
            return null;
        }
        return workLogDao.findDetails(companyId, day, accountId);
    }

    @Override
    public void reconcileUserData(Long companyId, Long userId, String startDate, String endDate) {
        // Each bound is optional and is appended after the author clause; with only startDate set
        // the fragment is ` AND worklogDate >= "start"`, and with both blank it is empty, which is
        // the same as syncUserData.
        StringBuilder range = new StringBuilder();
        if (StringUtils.isNotBlank(startDate)) {
            range.append(" AND worklogDate >= \"").append(startDate).append('"');
        }
        if (StringUtils.isNotBlank(endDate)) {
            range.append(" AND worklogDate <= \"").append(endDate).append('"');
        }
        copyFromJira(companyId, userId, range.toString());
    }

    @Override
    public void syncUserData(Long companyId, Long userId) {
        copyFromJira(companyId, userId, "");
    }

    /**
     * Reads the user's work logs of every issue the JQL finds and writes each one locally.
     */
    private void copyFromJira(Long companyId, Long userId, String jqlRange) {
        Optional<User> userOpt = userService.findById(companyId, userId);
        // An unknown user or one without a username copies nothing and raises no error.
        if (!userOpt.isPresent() || StringUtils.isBlank(userOpt.get().getUsername())) {
            return;
        }
        User user = userOpt.get();
        // Double quotes in the username are escaped so the JQL string literal stays closed.
        String jql = "worklogAuthor = \"" + user.getUsername().replace("\"", "\\\"") + "\"" + jqlRange;
        List<Issue> issues = jiraService.getWorkLogIssues(companyId, jql, user);
        for (Issue issue : issues) {
            for (WorkLogVo workLog : jiraService.getUserWorkLog(companyId, issue.getId())) {
                // An issue can hold work logs from other authors, so each one is checked against
                // the account id; a user with no account id gets nothing written.
                if (user.getAccountId() != null && user.getAccountId().equals(workLog.getWorkLogAuthor())) {
                    workLog.setCompanyId(companyId);
                    // update creates the row when no stored row has this work log id yet, so
                    // running the copy again rewrites existing rows instead of duplicating them.
                    update(companyId, workLog);
                }
            }
        }
    }
}
