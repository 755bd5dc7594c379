// Stand-in for the user directory's event: a member was added to a group.
package com.atlassian.crowd.event.group;

import com.atlassian.crowd.model.membership.MembershipType;

public class GroupMembershipCreatedEvent {
	private final String entityName;
	private final String groupName;
	private final MembershipType membershipType;

	public GroupMembershipCreatedEvent(String entityName, String groupName, MembershipType membershipType) {
		this.entityName = entityName;
		this.groupName = groupName;
		this.membershipType = membershipType;
	}

	/** The member's name: a user name for {@link MembershipType#GROUP_USER}. */
	public String getEntityName() {
		return entityName;
	}

	public String getGroupName() {
		return groupName;
	}

	public MembershipType getMembershipType() {
		return membershipType;
	}
}
