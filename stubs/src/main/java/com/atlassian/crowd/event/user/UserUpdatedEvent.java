// Stand-in for the user directory's event: a user's details changed.
package com.atlassian.crowd.event.user;

import com.atlassian.jira.user.ApplicationUser;

public class UserUpdatedEvent {
	private final ApplicationUser user;

	public UserUpdatedEvent(ApplicationUser user) {
		this.user = user;
	}

	/** The changed user; {@code getName()} gives the user name. */
	public ApplicationUser getUser() {
		return user;
	}
}
