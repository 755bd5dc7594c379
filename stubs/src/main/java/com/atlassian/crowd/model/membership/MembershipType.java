// Stand-in for the user directory's membership kind: a user in a group, or a group in a group.
package com.atlassian.crowd.model.membership;

public enum MembershipType {
	GROUP_USER, GROUP_GROUP
}
