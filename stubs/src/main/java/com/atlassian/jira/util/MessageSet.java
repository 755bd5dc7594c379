// Stand-in for the host's set of validation messages.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
	void addErrorMessage(String message);

	Set<String> getErrorMessages();

	boolean hasAnyMessages();
}
