// Stand-in for the host's group store: groups and user memberships from jira-users.properties, held in memory.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.crowd.model.membership.MembershipType;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class GroupManager {
	private final UserManager userManager;
	private final EventPublisher eventPublisher;
	/** Group name -> user names of its members; names compare without case. */
	private final Map<String, Set<String>> members = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public GroupManager(UserManager userManager, EventPublisher eventPublisher) {
		this.userManager = userManager;
		this.eventPublisher = eventPublisher;
		UserManager.usersFile().forEach((name, fields) -> {
			for (String group : UserManager.field(fields, 3, "").split(",")) {
				if (!group.isBlank()) {
					Set<String> users = members.computeIfAbsent(group.trim(), g -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
					if (!name.isEmpty()) {
						users.add(name);
					}
				}
			}
		});
	}

	public synchronized boolean groupExists(String groupName) {
		return groupName != null && members.containsKey(groupName);
	}

	public synchronized Collection<ApplicationUser> getUsersInGroup(String groupName) {
		return members.getOrDefault(groupName, Set.of()).stream().map(userManager::getUserByName)
				.filter(Objects::nonNull).collect(Collectors.toList());
	}

	public synchronized boolean isUserInGroup(ApplicationUser user, String groupName) {
		// Counts direct members only; Jira, with nested groups enabled, also counts members of
		// subgroups.
		return user != null && userManager.getUserByKey(user.getKey()) != null
				&& members.getOrDefault(groupName, Set.of()).contains(user.getUsername());
	}

	/** The names of the groups the user (by user name) belongs to, in name order. */
	public synchronized SortedSet<String> getGroupNamesForUser(String username) {
		SortedSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		if (username != null && userManager.getUserByName(username) != null) {
			members.forEach((group, users) -> {
				if (users.contains(username)) {
					names.add(group);
				}
			});
		}
		return names;
	}

	public synchronized void createGroup(String groupName) {
		members.computeIfAbsent(groupName, g -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
	}

	/** Adds the user to the group (creating the group) and publishes {@link GroupMembershipCreatedEvent}. */
	public void addUserToGroup(ApplicationUser user, String groupName) {
		boolean added;
		synchronized (this) {
			added = members.computeIfAbsent(groupName, g -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)).add(user.getUsername());
		}
		if (added) {
			eventPublisher.publish(new GroupMembershipCreatedEvent(user.getUsername(), groupName, MembershipType.GROUP_USER));
		}
	}

	/** Removes the user from the group and publishes {@link GroupMembershipDeletedEvent}. */
	public void removeUserFromGroup(ApplicationUser user, String groupName) {
		boolean removed;
		synchronized (this) {
			removed = members.getOrDefault(groupName, new TreeSet<>()).remove(user.getUsername());
		}
		if (removed) {
			eventPublisher.publish(new GroupMembershipDeletedEvent(user.getUsername(), groupName, MembershipType.GROUP_USER));
		}
	}

	/** Deletes the group with its memberships and publishes {@link GroupDeletedEvent}. */
	public void deleteGroup(String groupName) {
		boolean removed;
		synchronized (this) {
			removed = members.remove(groupName) != null;
		}
		if (removed) {
			eventPublisher.publish(new GroupDeletedEvent(groupName));
		}
	}
}
