// Stand-in for the host's issue resolution: an id and a name.
package com.atlassian.jira.issue.resolution;

public class Resolution {
	public static final Resolution DONE = new Resolution("10000", "Done");

	private final String id;
	private final String name;

	public Resolution(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
