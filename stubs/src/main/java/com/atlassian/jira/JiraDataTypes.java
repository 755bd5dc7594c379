// Stand-in for the host's JQL value types.
package com.atlassian.jira;

public final class JiraDataTypes {
	/**
	 * These are plain strings here; the host's constants are JiraDataType objects.
	 */
	public static final String DATE = "date";
	public static final String NUMBER = "number";
	public static final String TEXT = "text";

	private JiraDataTypes() {
	}
}
