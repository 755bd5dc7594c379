// Stand-in for the host's issue: the fields of one issue held in memory, changed through IssueManager.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A concrete class holding one issue in memory, unlike Jira, where MutableIssue is an interface;
 * setters only change fields, and IssueManager.updateIssue just publishes the event. Equality and
 * hash use the id alone, and toString gives the key. Sub-task reads copy the list under the lock
 * IssueManager takes to change it. Estimates are never set, so stay null.
 */
public class MutableIssue implements Issue {
	private final Long id;
	private final String key;
	private final Long projectId;
	private final Long parentId;
	private final ApplicationUser reporter;
	private final Timestamp created = new Timestamp(System.currentTimeMillis());
	final List<Issue> subTasks = new ArrayList<>();
	private IssueType issueType;
	private String summary;
	private String description;
	private Status status = Status.TO_DO;
	private Priority priority = Priority.MEDIUM;
	private Resolution resolution;
	private ApplicationUser assignee;
	private Timestamp dueDate;
	private Long timeSpent;
	private Long originalEstimate;
	private Long estimate;

	public MutableIssue(Long id, String key, Long projectId, Long parentId, IssueType issueType, String summary, ApplicationUser reporter) {
		this.id = id;
		this.key = key;
		this.projectId = projectId;
		this.parentId = parentId;
		this.issueType = issueType;
		this.summary = summary;
		this.reporter = reporter;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public Long getProjectId() {
		return projectId;
	}

	@Override
	public Long getParentId() {
		return parentId;
	}

	@Override
	public ApplicationUser getReporter() {
		return reporter;
	}

	public Timestamp getCreated() {
		return created;
	}

	@Override
	public Collection<Issue> getSubTaskObjects() {
		synchronized (subTasks) {
			return new ArrayList<>(subTasks);
		}
	}

	@Override
	public IssueRenderContext getIssueRenderContext() {
		return new IssueRenderContext(this);
	}

	/** The value of the custom field on this issue. */
	public Object getCustomFieldValue(CustomField field) {
		return field == null ? null : field.getValue(this);
	}

	@Override
	public IssueType getIssueType() {
		return issueType;
	}

	public void setIssueType(IssueType issueType) {
		this.issueType = issueType;
	}

	@Override
	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	@Override
	public Resolution getResolution() {
		return resolution;
	}

	public void setResolution(Resolution resolution) {
		this.resolution = resolution;
	}

	@Override
	public ApplicationUser getAssignee() {
		return assignee;
	}

	public void setAssignee(ApplicationUser assignee) {
		this.assignee = assignee;
	}

	@Override
	public Timestamp getDueDate() {
		return dueDate;
	}

	public void setDueDate(Timestamp dueDate) {
		this.dueDate = dueDate;
	}

	/** Seconds logged (sum of the worklogs), or null. */
	public Long getTimeSpent() {
		return timeSpent;
	}

	public void setTimeSpent(Long timeSpent) {
		this.timeSpent = timeSpent;
	}

	/** Seconds. */
	public Long getOriginalEstimate() {
		return originalEstimate;
	}

	/** Seconds remaining. */
	public Long getEstimate() {
		return estimate;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Issue && id.equals(((Issue) o).getId());
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return key;
	}
}
