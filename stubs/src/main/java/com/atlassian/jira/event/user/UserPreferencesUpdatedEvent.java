// Stand-in for the host's event: a user's preferences changed.
package com.atlassian.jira.event.user;

public class UserPreferencesUpdatedEvent {
	private final String username;

	public UserPreferencesUpdatedEvent(String username) {
		this.username = username;
	}

	public String getUsername() {
		return username;
	}
}
