// Stand-in for the host's issue priority: a name and its icon.
package com.atlassian.jira.issue.priority;

public class Priority {
	public static final Priority MEDIUM = new Priority("3", "Medium");

	private final String id;
	private final String name;

	public Priority(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/** Relative to the base URL. */
	public String getIconUrl() {
		return "/images/icons/priorities/" + name.toLowerCase() + ".svg";
	}
}
