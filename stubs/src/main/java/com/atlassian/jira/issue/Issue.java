// Stand-in for the host's issue, read side.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;

/**
 * Read side of an issue; MutableIssue implements it and IssueManager hands it out.
 */
public interface Issue {
	Long getId();

	String getKey();

	Long getProjectId();

	IssueType getIssueType();

	String getSummary();

	String getDescription();

	Status getStatus();

	Priority getPriority();

	Resolution getResolution();

	ApplicationUser getAssignee();

	ApplicationUser getReporter();

	Timestamp getDueDate();

	Long getParentId();

	Collection<Issue> getSubTaskObjects();

	IssueRenderContext getIssueRenderContext();
}
