// Stand-in for the host's dashboard: an id, a name and its owner.
package com.atlassian.jira.portal;

import com.atlassian.jira.user.ApplicationUser;

public class PortalPage {
	private final Long id;
	private final String name;
	private final ApplicationUser owner;

	public PortalPage(Long id, String name, ApplicationUser owner) {
		this.id = id;
		this.name = name;
		this.owner = owner;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public ApplicationUser getOwner() {
		return owner;
	}
}
