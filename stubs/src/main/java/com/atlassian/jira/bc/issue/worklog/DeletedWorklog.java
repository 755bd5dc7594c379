// Stand-in for the host's record of a deleted worklog: its id and when it was deleted.
package com.atlassian.jira.bc.issue.worklog;

import java.util.Date;

public class DeletedWorklog {
	private final Long id;
	private final Date deletionTime;

	public DeletedWorklog(Long id, Date deletionTime) {
		this.id = id;
		this.deletionTime = deletionTime;
	}

	public Long getId() {
		return id;
	}

	public Date getDeletionTime() {
		return deletionTime;
	}
}
