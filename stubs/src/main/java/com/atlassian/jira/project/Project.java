// Stand-in for the host's project: id, key, name and lead.
package com.atlassian.jira.project;

import com.atlassian.jira.user.ApplicationUser;

public class Project {
	private final Long id;
	private final String key;
	private final String name;
	private final ApplicationUser lead;

	public Project(Long id, String key, String name, ApplicationUser lead) {
		this.id = id;
		this.key = key;
		this.name = name;
		this.lead = lead;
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

	public ApplicationUser getProjectLead() {
		return lead;
	}
}
