// Stand-in for the host's global permission keys.
package com.atlassian.jira.permission;

public enum GlobalPermissionKey {
	/**
	 * Only one key here; the host has more.
	 */
	ADMINISTER
}
