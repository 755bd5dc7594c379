// Stand-in for the host's project: id, key and name.
package com.atlassian.jira.project;

import com.atlassian.jira.user.ApplicationUser;

public class Project {
	private final Long id;
	private final String key;
	private final String name;

	/**
	 * The lead is ignored; Jira's Project exposes its lead.
	 */
	public Project(Long id, String key, String name, ApplicationUser lead) {
		this.id = id;
		this.key = key;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}
}
