/*
 * Plain holder for the feedback settings used when converting a feedback comment, read and written
 * through one getter-setter pair.
 */
package com.lantetia.apps.converter.config;

public class FeedbackCommentConverterConfig {

	FeedbackConverterConfig feedbackConverterConfig;

	public FeedbackConverterConfig getFeedbackConverterConfig() {
		return feedbackConverterConfig;
	}

	public void setFeedbackConverterConfig(FeedbackConverterConfig feedbackConverterConfig) {
		this.feedbackConverterConfig = feedbackConverterConfig;
	}
}
