// Stand-in for the host's exception: issues could not be indexed.
package com.atlassian.jira.issue.index;

public class IndexException extends Exception {
	private static final long serialVersionUID = 1L;

	public IndexException(String message) {
		super(message);
	}
}
