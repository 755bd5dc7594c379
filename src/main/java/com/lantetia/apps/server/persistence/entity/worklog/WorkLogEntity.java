/*
 * Active Objects maps this interface to up_jira_worklog. Each row holds a worklog's own id and
 * issue id, the webhook event name, authors, comment, and its times, which are stored both as
 * strings and as typed values. It doesn't extend AuditableEntity and marks no column except the id
 * as required. WorkLogTransformUtil copies these columns into a WorkLogVo.
 */
package com.lantetia.apps.server.persistence.entity.worklog;

import java.sql.Timestamp;
import java.util.Date;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_jira_worklog")
public interface WorkLogEntity extends RawEntity<Long> {

	// PROPERTIES

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	public Long getId();

	/**
	 * The worklog timestamp is the only column that WorkLogTransformUtil doesn't copy.
	 */
	@Accessor("worklog_timestamp")
	public Timestamp getTimestamp();
	@Mutator("worklog_timestamp")
	public void setTimestamp(Timestamp timestamp);

	@Accessor("webhook_event")
	public String getWebhookEvent();
	@Mutator("webhook_event")
	public void setWebhookEvent(String webhookEvent);

	/**
	 * This worklog id is separate from the auto-incremented primary key. It has no unique
	 * constraint, so the schema allows several rows with the same worklog id.
	 */
	@Accessor("worklog_id")
	public Long getWorkLogId();
	@Mutator("worklog_id")
	public void setWorkLogId(Long workLogId);

	@Accessor("issue_id")
	public Long getIssueId();
	@Mutator("issue_id")
	public void setIssueId(Long issueId);

	/**
	 * Authors are stored as plain strings rather than as foreign keys to the user entity.
	 */
	@Accessor("author")
	public String getWorkLogAuthor();
	@Mutator("author")
	public void setWorkLogAuthor(String workLogAuthor);

	@Accessor("update_author")
	public String getWorkLogUpdateAuthor();
	@Mutator("update_author")
	public void setWorkLogUpdateAuthor(String workLogUpdateAuthor);

	@Accessor("comment")
	public String getComment();

	/**
	 * The setter carries the Mutator annotation on the comment column, matching the other
	 * properties.
	 */
	@Mutator("comment")
	public void setComment(String comment);

	/**
	 * The created, updated and started values are raw strings, so sorting or comparing them
	 * compares text, not points in time.
	 */
	@Accessor("created")
	public String getCreated();
	@Mutator("created")
	public void setCreated(String created);

	@Accessor("updated")
	public String getUpdated();
	@Mutator("updated")
	public void setUpdated(String updated);

	@Accessor("started")
	public String getStarted();
	@Mutator("started")
	public void setStarted(String started);

	/**
	 * This is the text form of the time spent. The numeric total in seconds is kept separately,
	 * and nothing here keeps the two in step.
	 */
	@Accessor("time_spent")
	public String getTimeSpent();
	@Mutator("time_spent")
	public void setTimeSpent(String timeSpent);

	@Accessor("time_spent_in_seconds")
	public Long getTimeSpentInSeconds();
	@Mutator("time_spent_in_seconds")
	public void setTimeSpentInSeconds(Long timeSpentInSeconds);

	/**
	 * This typed start date sits beside the string started column, and each is set on its own.
	 */
	@Accessor("started_date")
	public Date getDateStarted();
	@Mutator("started_date")
	public void setDateStarted(Date dateStarted);
}
