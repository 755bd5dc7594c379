package com.lantetia.apps.vo.feedback;

/**
 * What a feedback activity-stream entry points at: the feedback (and the comment, if any) or the
 * feedback request.
 */
public class FeedbackActivity {

	/**
	 * All three fields start null and are set independently. The ones left null show what the
	 * entry does not point at.
	 */
	private FeedbackVo feedback;
	private FeedbackCommentVo comment;
	private FeedbackRequestVo feedbackRequest;

	public FeedbackVo getFeedback() {
		return feedback;
	}

	public void setFeedback(FeedbackVo feedback) {
		this.feedback = feedback;
	}

	public FeedbackCommentVo getComment() {
		return comment;
	}

	public void setComment(FeedbackCommentVo comment) {
		this.comment = comment;
	}

	public FeedbackRequestVo getFeedbackRequest() {
		return feedbackRequest;
	}

	public void setFeedbackRequest(FeedbackRequestVo feedbackRequest) {
		this.feedbackRequest = feedbackRequest;
	}
}
