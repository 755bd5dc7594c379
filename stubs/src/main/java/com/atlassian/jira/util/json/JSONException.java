// Stand-in for the host's JSON error: text is not JSON, or a key is missing or of another type.
package com.atlassian.jira.util.json;

/**
 * Unchecked here; Jira's JSONException is checked.
 */
public class JSONException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
}
