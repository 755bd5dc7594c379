/*
 * Groups a numeric event type id with an Issue and a ChangeLog; it carries no logic, and every
 * field starts null, including the boxed Long id.
 */
package com.lantetia.apps.vo.jira;

public class IssueEvent {

	private Long eventTypeId;

	private Issue issue;
	
	private ChangeLog changeLog;

	public ChangeLog getChangeLog() {
		return changeLog;
	}

	public void setChangeLog(ChangeLog changeLog) {
		this.changeLog = changeLog;
	}

	public Long getEventTypeId() {
		return eventTypeId;
	}

	public void setEventTypeId(Long eventTypeId) {
		this.eventTypeId = eventTypeId;
	}

	public Issue getIssue() {
		return issue;
	}

	public void setIssue(Issue issue) {
		this.issue = issue;
	}
}
