// Stand-in for the host's sign-in context: the logged-in user of the current thread, set by the host per request.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

import org.springframework.stereotype.Component;

@Component
public class JiraAuthenticationContext {
	private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();

	public ApplicationUser getLoggedInUser() {
		return loggedInUser.get();
	}

	public boolean isLoggedInUser() {
		return loggedInUser.get() != null;
	}

	/** Binds the user to the current thread; null signs out. */
	public void setLoggedInUser(ApplicationUser user) {
		if (user == null) {
			loggedInUser.remove();
		} else {
			loggedInUser.set(user);
		}
	}
}
