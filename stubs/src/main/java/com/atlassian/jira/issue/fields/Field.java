// Stand-in for the host's issue field: an id and a name.
package com.atlassian.jira.issue.fields;

public class Field {
	private final String id;
	private final String name;

	public Field(String id, String name) {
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
