// Stand-in for the host's service call context: holds the user (may be null).
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public class JiraServiceContextImpl implements JiraServiceContext {
	private final ApplicationUser user;

	public JiraServiceContextImpl(ApplicationUser user) {
		this.user = user;
	}

	@Override
	public ApplicationUser getLoggedInApplicationUser() {
		return user;
	}
}
