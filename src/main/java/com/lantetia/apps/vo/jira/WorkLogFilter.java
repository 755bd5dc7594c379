/*
 * Request filter for work logs, read from JSON. Unknown properties are skipped instead of raising
 * an error. The dates and the issue id list stay null when the request leaves them out.
 */
package com.lantetia.apps.vo.jira;

import com.lantetia.apps.persistence.entity.directory.User;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/**
 * Work log query: a date range and issue ids from the request; the user is set by the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkLogFilter {

	private Date startDate;
	private Date endDate;
	private List<Long> issueIds;
	/**
	 * Jackson ignores this field and both of its accessors. A user sent in the request body is
	 * never read, and the user is never written out. It is filled only by calling setUser.
	 */
	@JsonIgnore
	private User user;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public List<Long> getIssueIds() {
		return issueIds;
	}

	public void setIssueIds(List<Long> issueIds) {
		this.issueIds = issueIds;
	}

	@JsonIgnore
	public User getUser() {
		return user;
	}

	@JsonIgnore
	public void setUser(User user) {
		this.user = user;
	}
}
