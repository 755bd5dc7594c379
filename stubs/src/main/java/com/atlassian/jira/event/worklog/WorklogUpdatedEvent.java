// Stand-in for the host's event: a worklog was updated.
package com.atlassian.jira.event.worklog;

import com.atlassian.jira.issue.worklog.Worklog;

public class WorklogUpdatedEvent {
	private final Worklog worklog;

	public WorklogUpdatedEvent(Worklog worklog) {
		this.worklog = worklog;
	}

	public Worklog getWorklog() {
		return worklog;
	}
}
