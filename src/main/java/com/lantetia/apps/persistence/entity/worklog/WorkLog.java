/*
 * Declares the contract for a work log record scoped by company id and tied to an issue id. It
 * holds its own id, a separate work log id, the webhook event name, author names, comment and time
 * values, plus string names for its stored attributes.
 */
package com.lantetia.apps.persistence.entity.worklog;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Work log entity
 */
public interface WorkLog {
    /**
     * Accessor names do not always match these strings, for example AUTHOR pairs with
     * getWorkLogAuthor and TIMESTAMP names worklog_timestamp.
     */
    public static final String ENTITY_NAME = "up_jira_worklog";

    public static final String ID = "id";
    public static final String WORK_LOG_ID = "worklog_id";
    public static final String COMPANY_ID = "company_id";
    public static final String TIMESTAMP = "worklog_timestamp";
    public static final String WEBHOOK_EVENT = "webhook_event";
    public static final String ISSUE_ID = "issue_id";
    public static final String AUTHOR = "author";
    public static final String UPDATE_AUTHOR = "update_author";
    public static final String COMMENT = "comment";
    public static final String CREATED = "created";
    public static final String UPDATED = "updated";
    /**
     * The start time is kept twice: STARTED pairs with a String accessor and STARTED_DATE with a
     * Date one; nothing here links them, so each setter changes only its own value.
     */
    public static final String STARTED = "started";
    public static final String STARTED_DATE = "started_date";
    /**
     * Time spent likewise exists as text through getTimeSpent and as a Long count of seconds
     * through getTimeSpentSeconds.
     */
    public static final String TIME_SPENT = "time_spent";
    public static final String TIME_SPENT_IN_SECONDS = "time_spent_in_seconds";


    public Timestamp getTimestamp();
    public void setTimestamp(Timestamp timestamp);

    public String getWebhookEvent();
    public void setWebhookEvent(String webhookEvent);

    public Long getId();
    public void setId(Long id);

    public Long getWorkLogId();
    public void setWorkLogId(Long worklogId);

    public Long getCompanyId();
    public void setCompanyId(Long companyId);

    public Long getIssueId();
    public void setIssueId(Long issueId);

    public String getWorkLogAuthor();
    public void setWorkLogAuthor(String workLogAuthor);

    public String getWorkLogUpdateAuthor();
    public void setWorkLogUpdateAuthor(String workLogUpdateAuthor);

    public String getComment();
    public void setComment(String comment);

    public String getCreated();
    public void setCreated(String created);

    public String getUpdated();
    public void setUpdated(String updated);

    public String getStarted();
    public void setStarted(String started);

    public String getTimeSpent();
    public void setTimeSpent(String timeSpent);

    public Long getTimeSpentSeconds();
    public void setTimeSpentSeconds(Long timeSpentSeconds);

    public Date getDateStarted();
    public void setDateStarted(Date dateStarted);
}
