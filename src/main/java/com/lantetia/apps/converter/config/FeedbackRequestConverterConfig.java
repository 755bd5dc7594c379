/*
 * Settings for converting a feedback request: separate user settings for the person the feedback
 * is for and for the reviewer, plus feedback settings. The feedback settings link back to
 * FeedbackConverterConfig, whose own request field can point here again, forming a cycle when both
 * sides are set.
 */
package com.lantetia.apps.converter.config;

public class FeedbackRequestConverterConfig {
	UserConverterConfig feedbackForConverterConfig;
	UserConverterConfig reviewerConverterConfig;
	FeedbackConverterConfig feedbackConverterConfig;

	public FeedbackConverterConfig getFeedbackConverterConfig() {
		return feedbackConverterConfig;
	}

	public void setFeedbackConverterConfig(FeedbackConverterConfig feedbackConverterConfig) {
		this.feedbackConverterConfig = feedbackConverterConfig;
	}

	public UserConverterConfig getFeedbackForConverterConfig() {
		return feedbackForConverterConfig;
	}

	public void setFeedbackForConverterConfig(UserConverterConfig feedbackForConverterConfig) {
		this.feedbackForConverterConfig = feedbackForConverterConfig;
	}

	public UserConverterConfig getReviewerConverterConfig() {
		return reviewerConverterConfig;
	}

	public void setReviewerConverterConfig(UserConverterConfig reviewerConverterConfig) {
		this.reviewerConverterConfig = reviewerConverterConfig;
	}
}
