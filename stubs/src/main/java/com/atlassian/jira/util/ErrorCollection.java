// Stand-in for the host's error collection.
package com.atlassian.jira.util;

import java.util.Collection;

public interface ErrorCollection {
	void addErrorMessage(String message);

	Collection<String> getErrorMessages();

	boolean hasAnyErrors();
}
