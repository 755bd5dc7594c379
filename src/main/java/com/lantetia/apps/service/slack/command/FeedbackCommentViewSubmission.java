/*
 * Saves a comment that a user typed into a Slack modal about a feedback item. The modal's private
 * metadata names the company, the feedback and the user. The user is looked up, and if found, the
 * comment text is read from the view state and stored asynchronously. Nothing happens for an
 * unknown user, and the method returns null at once.
 */
package com.lantetia.apps.service.slack.command;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.slack.FeedbackSlackService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.util.AsynchUtils;
import com.lantetia.apps.util.BeanCreator;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FeedbackCommentViewSubmission implements Command {

	protected Logger logger = LoggerFactory.getLogger(FeedbackCommentViewSubmission.class);

	private Executor executor;

	@Override
	public JsonNode execute(JsonNode messageAction, EventPublisherService eventPublisher) {
		FeedbackSlackService feedbackCommentSlackService = BeanCreator.getBean(FeedbackSlackService.class);
		UserService userService = BeanCreator.getBean(UserService.class);
		JsonNode viewNode = messageAction.get("view");
		String privateMetaData = viewNode.get("private_metadata").asText();
		// The metadata is read as prefix~company~feedback~user, so "x~5~9~21" gives company 5,
		// feedback 9 and user 21.
		String[] split = privateMetaData.split("~");
		String companyId = split[1];
		String userId = split[3];
		String feedbackId = split[2];
		Optional<User> userOpt = userService.findById(Long.valueOf(companyId), Long.valueOf(userId));
		userOpt.ifPresent(user -> {
			JsonNode valueNode = viewNode.get("state").get("values");
			String message = valueNode.get("slack_block_action").get("slack_comment_action").get("value").asText();
			// Storing the comment runs on the executor set through addExecutor, after execute may
			// already have returned.
			AsynchUtils.runAsync(() -> feedbackCommentSlackService.createComment(Long.valueOf(companyId),
					Long.valueOf(feedbackId), message, user), executor);
		});
		return null;
	}

	@Override
	public Command addSlackService(SlackIntegrationService slackService) {
		return this;
	}

	@Override
	public Command addExecutor(Executor executor) {
		this.executor = executor;
		return this;
	}
}
