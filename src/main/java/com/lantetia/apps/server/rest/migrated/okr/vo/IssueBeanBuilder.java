/*
 * Loads a Jira issue by id and turns it into an IssueBean holding its id and key. It adds summary,
 * issue type and status to the field map only when the caller marks the issue visible. Type and
 * status are copied into their own bean classes with translated names and descriptions.
 */
package com.lantetia.apps.server.rest.migrated.okr.vo;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class IssueBeanBuilder {

	private final IssueManager issueManager;

	@Inject
	public IssueBeanBuilder(@ComponentImport final IssueManager issueManager) {
		this.issueManager = issueManager;
	}

	/**
	 * An issue that is not visible still yields its id and key, with an empty field map. self is
	 * always null. getIssueObject must find the issue, or the calls on issue throw.
	 */
	public IssueBean buildShort(Long issueId, boolean isVisible) {
		Issue issue = issueManager.getIssueObject(issueId);
		Map<String, Object> fields = new HashMap<>();
		if (isVisible){
			fields.put("summary", issue.getSummary());
			IssueType issueType = issue.getIssueType();
			if (issueType != null) {
				// An issue type without an avatar gives a null avatar id instead of failing.
				Long avatarId = (issueType.getAvatar() != null) ? issueType.getAvatar().getId() : null;
				IssueTypeBean issueTypeBean = new IssueTypeBean(null, issue.getIssueType().getId(), issueType.getDescTranslation(), issueType.getIconUrl(), issueType.getNameTranslation(), issueType.isSubTask(), avatarId);
				fields.put("issuetype", issueTypeBean);
			}
			Status status = issue.getStatus();
			if (status != null) {
				StatusCategory statusCat = status.getStatusCategory();
				// A status without a category still produces a StatusBean, carrying a null
				// category bean.
				StatusCategoryBean statusCategoryBean = null;
				if (statusCat != null) {
					statusCategoryBean = new StatusCategoryBean(null, statusCat.getId(), statusCat.getKey(), statusCat.getColorName(), statusCat.getTranslatedName());
				}
				StatusBean statusBean = new StatusBean(null, status.getId(), status.getNameTranslation(), status.getDescTranslation(), status.getIconUrl(), statusCategoryBean);
				fields.put("status", statusBean);
			}
		}
		return new IssueBean(issue.getId().toString(), null, issue.getKey(), fields);
	}
}
