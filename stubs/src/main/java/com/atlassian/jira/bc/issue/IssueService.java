// Stand-in for the host's issue service: an issue as seen by a user (valid when it exists and the user may browse its project).
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;

import org.springframework.stereotype.Component;

@Component
public class IssueService {
	private final IssueManager issueManager;
	private final ProjectManager projectManager;
	private final PermissionManager permissionManager;

	public IssueService(IssueManager issueManager, ProjectManager projectManager, PermissionManager permissionManager) {
		this.issueManager = issueManager;
		this.projectManager = projectManager;
		this.permissionManager = permissionManager;
	}

	public IssueResult getIssue(ApplicationUser user, String key) {
		return result(user, issueManager.getIssueObject(key));
	}

	public IssueResult getIssue(ApplicationUser user, Long id) {
		return result(user, issueManager.getIssueObject(id));
	}

	private IssueResult result(ApplicationUser user, MutableIssue issue) {
		boolean visible = issue != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS,
				projectManager.getProjectObj(issue.getProjectId()), user);
		return new IssueResult(visible ? issue : null);
	}

	public static class IssueResult {
		private final MutableIssue issue;

		public IssueResult(MutableIssue issue) {
			this.issue = issue;
		}

		public boolean isValid() {
			return issue != null;
		}

		public MutableIssue getIssue() {
			return issue;
		}
	}
}
