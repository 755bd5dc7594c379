/*
 * Plain data holder that pairs a user with a formatted last-created text, a give-feedback flag and
 * a message number, with only getters and setters.
 */
package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.vo.UserVo;

public class FeedbackSuggetionVo {
	
	private UserVo user;
	
	private String lastCreatedPretty;
	
	private boolean isGiveFeedback;
	
	/**
	 * Boxed, so it can be null, unlike the boolean flag, which defaults to false.
	 */
	private Integer messageNumber;

	public UserVo getUser() {
		return user;
	}

	public void setUser(UserVo user) {
		this.user = user;
	}

	public String getLastCreatedPretty() {
		return lastCreatedPretty;
	}

	public void setLastCreatedPretty(String lastCreatedPretty) {
		this.lastCreatedPretty = lastCreatedPretty;
	}

	public boolean getIsGiveFeedback() {
		return isGiveFeedback;
	}

	public void setIsGiveFeedback(boolean isGiveFeedback) {
		this.isGiveFeedback = isGiveFeedback;
	}

	public Integer getMessageNumber() {
		return messageNumber;
	}

	public void setMessageNumber(Integer messageNumber) {
		this.messageNumber = messageNumber;
	}

}
