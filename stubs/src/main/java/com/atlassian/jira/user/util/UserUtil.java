// Stand-in for the host's user helper: a user's groups, read from the group store.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;

import java.util.SortedSet;
import java.util.TreeSet;

import org.springframework.stereotype.Component;

@Component
public class UserUtil {
	private final GroupManager groupManager;

	public UserUtil(GroupManager groupManager) {
		this.groupManager = groupManager;
	}

	public SortedSet<String> getGroupNamesForUser(String username) {
		return groupManager.getGroupNamesForUser(username);
	}

	public SortedSet<Group> getGroupsForUser(String username) {
		SortedSet<Group> groups = new TreeSet<>();
		groupManager.getGroupNamesForUser(username).forEach(name -> groups.add(new Group(name)));
		return groups;
	}
}
