// Stand-in for the host's application property keys.
package com.atlassian.jira.config.properties;

public final class APKeys {
	public static final String JIRA_BASEURL = "jira.baseurl";
	public static final String JIRA_LF_DATE_COMPLETE = "jira.lf.date.complete";
	public static final String JIRA_LF_DATE_DMY = "jira.lf.date.dmy";

	private APKeys() {
	}
}
