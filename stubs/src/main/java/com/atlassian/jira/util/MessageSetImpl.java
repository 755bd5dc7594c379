// Stand-in for the host's set of validation messages: error messages in insertion order.
package com.atlassian.jira.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class MessageSetImpl implements MessageSet {
	private final Set<String> errors = new LinkedHashSet<>();

	@Override
	public void addErrorMessage(String message) {
		errors.add(message);
	}

	@Override
	public Set<String> getErrorMessages() {
		return errors;
	}

	@Override
	public boolean hasAnyMessages() {
		return !errors.isEmpty();
	}
}
