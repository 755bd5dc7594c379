// Stand-in for the host's issue event type ids.
package com.atlassian.jira.event.type;

/**
 * Long ids for issue event types, carried by IssueEvent and compared by value.
 */
public final class EventType {
	public static final Long ISSUE_CREATED_ID = 1L;
	public static final Long ISSUE_UPDATED_ID = 2L;
	public static final Long ISSUE_ASSIGNED_ID = 3L;
	public static final Long ISSUE_RESOLVED_ID = 4L;
	public static final Long ISSUE_CLOSED_ID = 5L;
	public static final Long ISSUE_REOPENED_ID = 6L;
	public static final Long ISSUE_DELETED_ID = 7L;
	public static final Long ISSUE_MOVED_ID = 8L;
	public static final Long ISSUE_WORKLOGGED_ID = 9L;
	public static final Long ISSUE_GENERICEVENT_ID = 10L;
	public static final Long ISSUE_WORKLOG_UPDATED_ID = 11L;
	public static final Long ISSUE_WORKLOG_DELETED_ID = 12L;

	private EventType() {
	}
}
