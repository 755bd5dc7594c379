/*
 * Turns a submitted feedback response modal into a feedback record. The private metadata supplies
 * the company, feedback request, user, message timestamp and channel. The view state supplies the
 * message text, the chosen visibility, the tag and any labels. Creation runs asynchronously only
 * when the user is found, and the method returns null at once.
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
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FeedbackRequestViewSubmission implements Command {

	protected Logger logger = LoggerFactory.getLogger(FeedbackRequestViewSubmission.class);

	private Executor executor;

	@Override
	public JsonNode execute(JsonNode messageAction, EventPublisherService eventPublisher) {
		FeedbackSlackService feedbackSlackService = BeanCreator.getBean(FeedbackSlackService.class);
		UserService userService = BeanCreator.getBean(UserService.class);
		JsonNode viewNode = messageAction.get("view");
		String privateMetaData = viewNode.get("private_metadata").asText();
		// The metadata must have at least eight "~" parts: company at index 1, request at 2, user
		// at 3, message timestamp at 6 and channel at 7.
		String[] split = privateMetaData.split("~");
		String companyId = split[1];
		String userId = split[3];
		String feedbackReqId = split[2];
		String ts = split[6];
		String channelId = split[7];
		// A non-numeric company, including an empty one, is passed to the user lookup as null
		// rather than throwing; the user id must still be numeric.
		Optional<User> userOpt = userService.findById(StringUtils.isNumeric(companyId) ? Long.valueOf(companyId) : null,
				Long.valueOf(userId));
		userOpt.ifPresent(user -> {
			JsonNode valueNode = viewNode.get("state").get("values");
			String message = valueNode.get("slack_block_action").get("slack_respond_action").get("value").asText();
			String visibilityStr = valueNode.get("visibility_type_select").get("visibility_type_action")
					.get("selected_option").get("value").asText();
			// The selected value is split on "_" and its third part is the id, so a value such as
			// "x_y_3" gives 3; the tag and each label are read the same way.
			String[] visiSplit = visibilityStr.split("_");
			Long visibility = Long.valueOf(visiSplit[2]);
			String tagStr = valueNode.get("tag_type_select").get("tag_type_action").get("selected_option").get("value")
					.asText();
			String[] tagSpli = tagStr.split("_");
			Long tagId = Long.valueOf(tagSpli[2]);
			// label type select
			List<Long> labelIds = new LinkedList<>();
			// Labels are optional: a missing selected_options node leaves the list empty, but the
			// label_type_select and label_type_action nodes must still be present.
			JsonNode jsonNode = valueNode.get("label_type_select").get("label_type_action").get("selected_options");
			if (jsonNode != null) {
				ArrayNode options = (ArrayNode) jsonNode;
				Iterator<JsonNode> iterator = options.iterator();
				while (iterator.hasNext()) {
					JsonNode option = iterator.next();
					String labelStr = option.get("value").asText();
					String[] labelSplit = labelStr.split("_");
					labelIds.add(Long.valueOf(labelSplit[2]));
				}
			}
			AsynchUtils.runAsync(() -> feedbackSlackService.createFeedback(Long.valueOf(feedbackReqId), message,
					visibility, tagId, labelIds, user, ts, channelId), executor);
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
