// Stand-in for the host's user: key, user name, display name, e-mail and whether the user is active.
package com.atlassian.jira.user;

/**
 * A final class in this stub, whereas Jira's ApplicationUser is an interface with its own
 * implementations.
 */
public final class ApplicationUser {
	private final String key;
	private final String username;
	private final String displayName;
	private final String emailAddress;
	private final boolean active;

	public ApplicationUser(String key, String username, String displayName, String emailAddress, boolean active) {
		this.key = key;
		this.username = username;
		this.displayName = displayName;
		this.emailAddress = emailAddress;
		this.active = active;
	}

	public String getKey() {
		return key;
	}

	public String getUsername() {
		return username;
	}

	/** The same as {@link #getUsername()}. */
	public String getName() {
		return username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public boolean isActive() {
		return active;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ApplicationUser && ((ApplicationUser) o).key.equals(key);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return username + "(" + key + ")";
	}
}
