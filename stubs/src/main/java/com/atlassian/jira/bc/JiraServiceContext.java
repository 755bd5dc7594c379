// Stand-in for the host's service call context: the user a service call runs for.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraServiceContext {
	ApplicationUser getLoggedInApplicationUser();
}
