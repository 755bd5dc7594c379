// Stand-in for the host's exception: a custom field value is not valid.
package com.atlassian.jira.issue.customfields.impl;

public class FieldValidationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FieldValidationException(String message) {
		super(message);
	}
}
