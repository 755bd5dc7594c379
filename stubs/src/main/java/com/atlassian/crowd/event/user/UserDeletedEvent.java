// Stand-in for the user directory's event: a user was deleted.
package com.atlassian.crowd.event.user;

public class UserDeletedEvent {
	private final String username;

	public UserDeletedEvent(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
