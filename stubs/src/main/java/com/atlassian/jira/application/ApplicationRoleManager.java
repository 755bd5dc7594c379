// Stand-in for the host's application access: an active user in at least one group has access.
package com.atlassian.jira.application;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import org.springframework.stereotype.Component;

@Component
public class ApplicationRoleManager {
	private final GroupManager groupManager;

	public ApplicationRoleManager(GroupManager groupManager) {
		this.groupManager = groupManager;
	}

	public boolean hasAnyRole(ApplicationUser user) {
		return user != null && user.isActive() && !groupManager.getGroupNamesForUser(user.getUsername()).isEmpty();
	}
}
