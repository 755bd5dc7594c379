// Stand-in for the host's gadget on a dashboard: its id and the dashboard's id.
package com.atlassian.jira.portal;

public class PortletConfiguration {
	private final Long id;
	private final Long dashboardPageId;

	public PortletConfiguration(Long id, Long dashboardPageId) {
		this.id = id;
		this.dashboardPageId = dashboardPageId;
	}

	public Long getId() {
		return id;
	}

	public Long getDashboardPageId() {
		return dashboardPageId;
	}
}
