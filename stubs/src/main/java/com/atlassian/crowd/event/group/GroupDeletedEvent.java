// Stand-in for the user directory's event: a group was deleted.
package com.atlassian.crowd.event.group;

public class GroupDeletedEvent {
	private final String groupName;

	public GroupDeletedEvent(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}
}
