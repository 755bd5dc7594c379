package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.vo.UserVo;

/**
 * A user in a feedback top-users list, with the number of feedbacks (given or requested) counted
 * for that user.
 */
public class FeedbackUserVo extends UserVo {
	private static final long serialVersionUID = 1L;

	private Integer feedbackCount;

	public FeedbackUserVo() {
		super();
	}

	public FeedbackUserVo(Long id, Long companyId, String key, String accountId, String username, String displayName,
			Integer status) {
		super(id, companyId, key, accountId, username, displayName);
		// Status is set through the setter because the UserVo constructor used here does not take
		// it.
		setStatus(status);
	}

	public Integer getFeedbackCount() {
		return feedbackCount;
	}

	public void setFeedbackCount(Integer feedbackCount) {
		this.feedbackCount = feedbackCount;
	}

	@Override
	public int hashCode() {
		// Adds feedbackCount to UserVo's hash. The same user with two different counts hashes
		// differently and is not equal.
		return 31 * super.hashCode() + (feedbackCount == null ? 0 : feedbackCount.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj) && java.util.Objects.equals(feedbackCount, ((FeedbackUserVo) obj).feedbackCount);
	}
}
