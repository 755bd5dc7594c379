package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.vo.UserVo;

/**
 * A direct report of the logged-in user and the date the user last gave that report feedback.
 */
public class FeedbackDirectReportsVo {

	private UserVo user;

	/**
	 * A String, so no date parsing or ordering happens in this class.
	 */
	private String myLastFeedback;

	public UserVo getUser() {
		return user;
	}

	public void setUser(UserVo user) {
		this.user = user;
	}

	public String getMyLastFeedback() {
		return myLastFeedback;
	}

	public void setMyLastFeedback(String myLastFeedback) {
		this.myLastFeedback = myLastFeedback;
	}
}
