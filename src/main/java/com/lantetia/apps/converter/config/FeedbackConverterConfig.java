/*
 * Groups the nested converter settings for a feedback and its related objects: labels, shared
 * users and teams, comments, requests, tags, creator and receiver. Each field starts null and
 * changes only through its setter, so a caller sets just the parts it wants. The comment and
 * request configs each hold a FeedbackConverterConfig back, so wiring both directions makes a
 * cycle that any code walking the graph has to stop on.
 */
package com.lantetia.apps.converter.config;

public class FeedbackConverterConfig {
	LabelConverterConfig labelConverterConfig;

	/**
	 * Shared users, creator and receiver all use UserConverterConfig but are separate fields, so
	 * each user role can get its own settings or share one instance.
	 */
	UserConverterConfig sharedUsersConverterConfig;

	TeamConverterConfig sharedTeamsConverterConfig;

	/**
	 * Points to a config that itself holds a FeedbackConverterConfig, one of the two back links in
	 * this graph.
	 */
	FeedbackCommentConverterConfig feedbackCommentConverterConfig;

	FeedbackRequestConverterConfig feedbackRequestConverterConfig;

	UserConverterConfig creatorConverterConfig;

	UserConverterConfig receiverConverterConfig;

	FeedbackTagConverterConfig feedbackTagConverterConfig;

	public LabelConverterConfig getLabelConverterConfig() {
		return labelConverterConfig;
	}

	public void setLabelConverterConfig(LabelConverterConfig labelConverterConfig) {
		this.labelConverterConfig = labelConverterConfig;
	}

	public UserConverterConfig getSharedUsersConverterConfig() {
		return sharedUsersConverterConfig;
	}

	public void setSharedUsersConverterConfig(UserConverterConfig sharedUsersConverterConfig) {
		this.sharedUsersConverterConfig = sharedUsersConverterConfig;
	}

	public TeamConverterConfig getSharedTeamsConverterConfig() {
		return sharedTeamsConverterConfig;
	}

	public void setSharedTeamsConverterConfig(TeamConverterConfig sharedTeamsConverterConfig) {
		this.sharedTeamsConverterConfig = sharedTeamsConverterConfig;
	}

	public FeedbackCommentConverterConfig getFeedbackCommentConverterConfig() {
		return feedbackCommentConverterConfig;
	}

	public void setFeedbackCommentConverterConfig(FeedbackCommentConverterConfig feedbackCommentConverterConfig) {
		this.feedbackCommentConverterConfig = feedbackCommentConverterConfig;
	}

	public FeedbackRequestConverterConfig getFeedbackRequestConverterConfig() {
		return feedbackRequestConverterConfig;
	}

	public void setFeedbackRequestConverterConfig(FeedbackRequestConverterConfig feedbackRequestConverterConfig) {
		this.feedbackRequestConverterConfig = feedbackRequestConverterConfig;
	}

	public UserConverterConfig getCreatorConverterConfig() {
		return creatorConverterConfig;
	}

	public void setCreatorConverterConfig(UserConverterConfig creatorConverterConfig) {
		this.creatorConverterConfig = creatorConverterConfig;
	}

	public UserConverterConfig getReceiverConverterConfig() {
		return receiverConverterConfig;
	}

	public void setReceiverConverterConfig(UserConverterConfig receiverConverterConfig) {
		this.receiverConverterConfig = receiverConverterConfig;
	}

	public FeedbackTagConverterConfig getFeedbackTagConverterConfig() {
		return feedbackTagConverterConfig;
	}

	public void setFeedbackTagConverterConfig(FeedbackTagConverterConfig feedbackTagConverterConfig) {
		this.feedbackTagConverterConfig = feedbackTagConverterConfig;
	}

}
