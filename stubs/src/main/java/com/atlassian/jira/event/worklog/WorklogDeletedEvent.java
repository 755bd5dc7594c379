// Stand-in for the host's event: a worklog was deleted.
package com.atlassian.jira.event.worklog;

import com.atlassian.jira.issue.worklog.Worklog;

public class WorklogDeletedEvent {
	private final Worklog worklog;

	public WorklogDeletedEvent(Worklog worklog) {
		this.worklog = worklog;
	}

	public Worklog getWorklog() {
		return worklog;
	}
}
