// Stand-in for the host's share rights on a shared object.
package com.atlassian.jira.sharing.rights;

public enum ShareRights {
	VIEW, VIEW_EDIT
}
