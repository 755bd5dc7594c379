// Stand-in for the host's issue comment: id, issue, author, body and creation time.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Date;

/**
 * A final-field class, unlike Jira's Comment interface, with no update time, edit or visibility
 * level.
 */
public class Comment {
	private final Long id;
	private final Issue issue;
	private final ApplicationUser author;
	private final String body;
	private final Date created;

	public Comment(Long id, Issue issue, ApplicationUser author, String body, Date created) {
		this.id = id;
		this.issue = issue;
		this.author = author;
		this.body = body;
		this.created = created;
	}

	public Long getId() {
		return id;
	}

	public Issue getIssue() {
		return issue;
	}

	public ApplicationUser getAuthorApplicationUser() {
		return author;
	}

	public String getBody() {
		return body;
	}

	public Date getCreated() {
		return created;
	}
}
