// Stand-in for the host's web fragment context: the request and the project a page shows (may be null).
package com.atlassian.jira.plugin.webfragment.model;

import com.atlassian.jira.project.Project;

import javax.servlet.http.HttpServletRequest;

public class JiraHelper {
	private final HttpServletRequest request;
	private final Project project;

	public JiraHelper(HttpServletRequest request, Project project) {
		this.request = request;
		this.project = project;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public Project getProject() {
		return project;
	}
}
