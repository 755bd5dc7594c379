// Stand-in for the host's worklog: time logged on an issue by a user.
package com.atlassian.jira.issue.worklog;

import com.atlassian.jira.issue.Issue;

import java.util.Date;

/**
 * A class here; in Jira, Worklog is an interface and has no counterpart to this update method.
 */
public class Worklog {
	private final Long id;
	private final Issue issue;
	private final String authorKey;
	private final Date created;
	private String updateAuthorKey;
	private String comment;
	private Date startDate;
	private Long timeSpent;

	public Worklog(Long id, Issue issue, String authorKey, String comment, Date startDate, Long timeSpent) {
		this.id = id;
		this.issue = issue;
		this.authorKey = authorKey;
		this.updateAuthorKey = authorKey;
		this.comment = comment;
		this.startDate = startDate;
		this.timeSpent = timeSpent;
		this.created = new Date();
	}

	public Long getId() {
		return id;
	}

	public Issue getIssue() {
		return issue;
	}

	public String getAuthorKey() {
		return authorKey;
	}

	public String getUpdateAuthorKey() {
		return updateAuthorKey;
	}

	public String getComment() {
		return comment;
	}

	public Date getStartDate() {
		return startDate;
	}

	/** Seconds. */
	public Long getTimeSpent() {
		return timeSpent;
	}

	public Date getCreated() {
		return created;
	}

	/** Changes the entry (WorklogManager.update publishes the change). */
	public void update(String updateAuthorKey, String comment, Date startDate, Long timeSpent) {
		this.updateAuthorKey = updateAuthorKey;
		this.comment = comment;
		this.startDate = startDate;
		this.timeSpent = timeSpent;
	}
}
