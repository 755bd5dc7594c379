package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.vo.AuditableVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

/**
 * Value-object form of FeedbackComment. The feedback is held as a FeedbackVo; feedbackId reads and
 * writes that feedback's id.
 */
public class FeedbackCommentVo extends AuditableVo implements FeedbackComment {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private FeedbackVo feedback;

	private Long parentId;

	private String comment;

	private User user;

	private String displayDate;

	private Boolean isSystemEvent;

	private String createdPretty;

	private Boolean hasEditAccess;

	private Boolean hasDeleteAccess;

	public FeedbackCommentVo() {
		super();
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public FeedbackVo getFeedback() {
		return feedback;
	}

	@Override
	@JsonDeserialize(as = FeedbackVo.class)
	public void setFeedback(Feedback feedback) {
		// Any non-null feedback goes through FeedbackVo.populate. JsonDeserialize names FeedbackVo
		// so Jackson can build the interface-typed argument.
		this.feedback = feedback == null ? null : FeedbackVo.populate(feedback);
	}

	/**
	 * Id of the comment's feedback, or null when no feedback is set.
	 */
	public Long getFeedbackId() {
		return feedback != null ? feedback.getId() : null;
	}

	/**
	 * Points the comment at the feedback with this id (a FeedbackVo holding only company and id
	 * when no feedback with that id is set yet).
	 */
	public void setFeedbackId(Long feedbackId) {
		// An equal id keeps the current feedback and its loaded fields. Any other id replaces it
		// with a stub that holds only companyId and id. Example: with feedback 7 set,
		// setFeedbackId(7) keeps it, and setFeedbackId(8) gives FeedbackVo(companyId, 8).
		// companyId is read at call time, so set it first. With no feedback, even null creates a
		// stub.
		if (feedback == null || !Objects.equals(feedback.getId(), feedbackId)) {
			feedback = new FeedbackVo(companyId, feedbackId);
		}
	}

	@Override
	public Long getParentId() {
		return parentId;
	}

	@Override
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public User getUser() {
		return user;
	}

	@Override
	@JsonDeserialize(as = com.lantetia.apps.vo.UserVo.class)
	public void setUser(User user) {
		this.user = user;
	}

	@Override
	public String getDisplayDate() {
		return displayDate;
	}

	@Override
	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	@Override
	public Boolean getIsSystemEvent() {
		return isSystemEvent;
	}

	@Override
	public void setIsSystemEvent(Boolean isSystemEvent) {
		this.isSystemEvent = isSystemEvent;
	}

	@Override
	public String getCreatedPretty() {
		return createdPretty;
	}

	@Override
	public void setCreatedPretty(String createdPretty) {
		this.createdPretty = createdPretty;
	}

	@Override
	public Boolean getHasEditAccess() {
		return hasEditAccess;
	}

	@Override
	public void setHasEditAccess(Boolean hasEditAccess) {
		this.hasEditAccess = hasEditAccess;
	}

	@Override
	public Boolean getHasDeleteAccess() {
		return hasDeleteAccess;
	}

	@Override
	public void setHasDeleteAccess(Boolean hasDeleteAccess) {
		this.hasDeleteAccess = hasDeleteAccess;
	}

	/**
	 * Built from the comment's own fields and its feedback id, not the feedback itself, so a
	 * feedback holding its comments does not recurse.
	 */
	@Override
	public int hashCode() {
		// Mixes in AuditableVo's hashCode as well as the comment's own fields.
		return Objects.hash(super.hashCode(), id, parentId, comment, getFeedbackId(), isSystemEvent);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The cast below relies on AuditableVo.equals returning false for objects of another
		// class.
		if (!super.equals(obj))
			return false;
		FeedbackCommentVo other = (FeedbackCommentVo) obj;
		return Objects.equals(id, other.id) && Objects.equals(parentId, other.parentId)
				&& Objects.equals(comment, other.comment) && Objects.equals(getFeedbackId(), other.getFeedbackId())
				&& Objects.equals(isSystemEvent, other.isSystemEvent);
	}
}
