// Stand-in for the host's project permissions: every active user may browse every project.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class PermissionManager {
	private final ProjectManager projectManager;

	public PermissionManager(ProjectManager projectManager) {
		this.projectManager = projectManager;
	}

	public boolean hasPermission(ProjectPermissions permission, Project project, ApplicationUser user) {
		// Jira consults the project's permission scheme here; this stub has no schemes.
		return permission == ProjectPermissions.BROWSE_PROJECTS && project != null && user != null && user.isActive();
	}

	public Collection<Project> getProjects(ProjectPermissions permission, ApplicationUser user) {
		return projectManager.getProjects().stream().filter(p -> hasPermission(permission, p, user)).toList();
	}
}
