// Stand-in for the host's event: a worklog was created.
package com.atlassian.jira.event.worklog;

import com.atlassian.jira.issue.worklog.Worklog;

public class WorklogCreatedEvent {
	private final Worklog worklog;

	public WorklogCreatedEvent(Worklog worklog) {
		this.worklog = worklog;
	}

	public Worklog getWorklog() {
		return worklog;
	}
}
