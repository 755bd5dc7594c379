// Stand-in for the host's error collection: a list of messages.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleErrorCollection implements ErrorCollection {
	private final List<String> messages = new ArrayList<>();

	@Override
	public void addErrorMessage(String message) {
		messages.add(message);
	}

	@Override
	public Collection<String> getErrorMessages() {
		return messages;
	}

	@Override
	public boolean hasAnyErrors() {
		return !messages.isEmpty();
	}
}
