// Stand-in for the host's global permissions: members of jira-administrators administer the host.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import org.springframework.stereotype.Component;

@Component
public class GlobalPermissionManager {
	public static final String ADMINISTRATORS = "jira-administrators";

	private final GroupManager groupManager;

	public GlobalPermissionManager(GroupManager groupManager) {
		this.groupManager = groupManager;
	}

	public boolean hasPermission(GlobalPermissionKey key, ApplicationUser user) {
		// One fixed group grants this here; Jira uses whichever groups are configured.
		return key == GlobalPermissionKey.ADMINISTER && user != null && user.isActive()
				&& groupManager.isUserInGroup(user, ADMINISTRATORS);
	}
}
