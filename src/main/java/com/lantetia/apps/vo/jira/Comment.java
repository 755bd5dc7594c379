package com.lantetia.apps.vo.jira;

import com.lantetia.apps.util.DateFormatter;

import java.util.Date;

/**
 * Latest issue comment: the rendered HTML body, its plain text, the author and the creation date.
 */
public class Comment {

	private String commentBody;
	/**
	 * Plain-text form of commentBody; the two are set independently and nothing here keeps them in
	 * step.
	 */
	private String commentText;
	private ApplicationUser user;
	private Date createdDate;

	public Comment() {
		super();
	}

	/**
	 * commentText is not a parameter and stays null until setCommentText is called.
	 */
	public Comment(String commentBody, ApplicationUser user, Date createdDate) {
		super();
		this.commentBody = commentBody;
		this.user = user;
		this.createdDate = createdDate;
	}

	public String getCommentBody() {
		return commentBody;
	}

	public void setCommentBody(String commentBody) {
		this.commentBody = commentBody;
	}

	public String getCommentText() {
		return commentText;
	}

	public void setCommentText(String commentText) {
		this.commentText = commentText;
	}

	public ApplicationUser getUser() {
		return user;
	}

	public void setUser(ApplicationUser user) {
		this.user = user;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	/**
	 * The creation date formatted for display on each call.
	 */
	public String getDisplayCreatedDate() {
		// What a null createdDate gives is decided by DateFormatter.
		return DateFormatter.formatCompleteDate(createdDate);
	}
}
