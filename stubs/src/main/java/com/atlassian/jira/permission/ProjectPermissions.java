// Stand-in for the host's project permission keys.
package com.atlassian.jira.permission;

public enum ProjectPermissions {
	/**
	 * Only one key here; the host has more.
	 */
	BROWSE_PROJECTS
}
