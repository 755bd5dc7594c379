/*
 * Mutable holder for a Jira issue's fields, filled through setters. getIssueDetails builds a
 * compact JSON summary string from a subset of those fields, and toString gives a one-line form
 * with id, key and summary. Sub-tasks can be held both as Issue objects and as a list of ids, and
 * the two are set independently.
 */
package com.lantetia.apps.vo.jira;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Jira issue as the app uses it: core fields, rendered description, latest comment, sub-tasks,
 * parent and epic links and the custom field values read for progress calculation.
 */
public class Issue {

	private Long id;
	private String key;
	private String summary;
	private Long projectId;
	private String description;
	/**
	 * Kept apart from description; getIssueDetails uses only this plain-text form.
	 */
	private String textDescription;
	private Comment latestComment;
	private IssueType issueType;
	private Priority priority;
	private Status status;
	private Resolution resolution;
	/**
	 * The setter stores the caller's map itself, so later changes to that map show through
	 * getCustomFields.
	 */
	private Map<String, Object> customFields;
	/**
	 * Set independently of subTaskIds; nothing here keeps the objects and the id list in step.
	 */
	private Collection<Issue> subTaskObjects;
	private List<Long> subTaskIds;
	private Long parentIssueId;
	private String parentEpicKey;
	private String epicCustomFieldId;
	private Date dueDate;
	private ApplicationUser assignee;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public Long getProjectId() {
		return projectId;
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTextDescription() {
		return textDescription;
	}

	public void setTextDescription(String textDescription) {
		this.textDescription = textDescription;
	}

	public Comment getLatestComment() {
		return latestComment;
	}

	public void setLatestComment(Comment latestComment) {
		this.latestComment = latestComment;
	}

	public IssueType getIssueType() {
		return issueType;
	}

	public void setIssueType(IssueType issueType) {
		this.issueType = issueType;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Resolution getResolution() {
		return resolution;
	}

	public void setResolution(Resolution resolution) {
		this.resolution = resolution;
	}

	public Map<String, Object> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(Map<String, Object> customFields) {
		this.customFields = customFields;
	}

	public Collection<Issue> getSubTaskObjects() {
		return subTaskObjects;
	}

	public void setSubTaskObjects(Collection<Issue> subTaskObjects) {
		this.subTaskObjects = subTaskObjects;
	}

	public List<Long> getSubTaskIds() {
		return subTaskIds;
	}

	public void setSubTaskIds(List<Long> subTaskIds) {
		this.subTaskIds = subTaskIds;
	}

	public Long getParentIssueId() {
		return parentIssueId;
	}

	public void setParentIssueId(Long parentIssueId) {
		this.parentIssueId = parentIssueId;
	}

	public String getParentEpicKey() {
		return parentEpicKey;
	}

	public void setParentEpicKey(String parentEpicKey) {
		this.parentEpicKey = parentEpicKey;
	}

	public String getEpicCustomFieldId() {
		return epicCustomFieldId;
	}

	public void setEpicCustomFieldId(String epicCustomFieldId) {
		this.epicCustomFieldId = epicCustomFieldId;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public ApplicationUser getAssignee() {
		return assignee;
	}

	public void setAssignee(ApplicationUser assignee) {
		this.assignee = assignee;
	}

	/**
	 * The issue summary JSON kept on linked key results and actions: id, key, type icon and name,
	 * summary, plain-text description, priority icon, status name and status colour (absent values
	 * as "").
	 */
	@JsonIgnore
	public String getIssueDetails() {
		// A fresh ObjectMapper is created on each call and used only to create the node.
		ObjectNode node = new ObjectMapper().createObjectNode();
		// id, key, issueSummary and textDescription are put without guards, so a null one is
		// written as JSON null, not "".
		node.put("id", id);
		node.put("key", key);
		// Each guarded value checks both the parent object and its attribute. For example, an
		// issueType whose icon URL is null still gives issueTypeIcon "".
		node.put("issueTypeIcon", issueType != null && issueType.getIconUrl() != null ? issueType.getIconUrl() : "");
		node.put("issueTypeName", issueType != null && issueType.getName() != null ? issueType.getName() : "");
		node.put("issueSummary", summary);
		node.put("textDescription", textDescription);
		node.put("priorityIconUrl", priority != null && priority.getIconUrl() != null ? priority.getIconUrl() : "");
		// Guards three levels: status, its category and the category's colour name. A null at any
		// level gives "".
		node.put("statusCategoryColor", status != null && status.getStatusCategory() != null
				&& status.getStatusCategory().getColorName() != null ? status.getStatusCategory().getColorName() : "");
		node.put("statusName", status != null && status.getName() != null ? status.getName() : "");
		// Returns compact JSON text. For an issue with id 10, key "AB-1" and no issue type, it
		// includes "id":10, "key":"AB-1", "issueTypeIcon":"" and "issueTypeName":"".
		return node.toString();
	}

	@Override
	public String toString() {
		return "Issue [id=" + id + ", key=" + key + ", summary=" + summary + "]";
	}
}
