/*
 * Opens a Slack modal in answer to a feedback request message action. execute reads the company,
 * user and request ids from the action's block_id and packs them, with the host URL, message ts
 * and channel, into the view's private metadata. It then builds the inputs: a multi-line message,
 * a visibility select, a tag select and an optional label multi-select. The tag and label options
 * come from the company's tags and labels. The view is opened with the trigger id and the bot
 * token of the user's Slack team. Helper beans are looked up on every call. The Slack service must
 * be set through addSlackService before execute runs.
 */
package com.lantetia.apps.service.slack.command;

import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.slack.FeedbackSlackService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.slack.Block;
import com.lantetia.apps.vo.slack.BlockMessage;
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FeedbackRequestCommand implements Command {

	protected Logger logger = LoggerFactory.getLogger(FeedbackRequestCommand.class);
	private SlackIntegrationService slackIntegrationService;
	private Executor executor;

	@Override
	public JsonNode execute(JsonNode messageAction, EventPublisherService eventPublisher) {
		FeedbackSlackService feedbackSlackService = BeanCreator.getBean(FeedbackSlackService.class);
		RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
		I18n i18n = BeanCreator.getBean(I18n.class);

		// block_id is '~'-separated: [1] company id ("null" for a server user), [3] feedbackBy id, [4] request id
		String[] split = messageAction.get("block_id").asText().split("~");
		String ts = messageAction.get("message").get("ts").asText();
		String channelId = messageAction.get("container").get("channel_id").asText();
		BlockMessage blockMessage = new BlockMessage();
		try {
			// A non-numeric company field, such as the text null, gives a null cId. For example,
			// block_id "a~42~b~7~9" gives cId 42, uId 7 and request id 9.
			Long cId = StringUtils.isNumeric(split[1]) ? Long.valueOf(split[1]) : null;
			// The user id has no such check and must be numeric. In the metadata built next, the
			// empty field after it keeps the base URL at index 5, which puts ts and channel at 6
			// and 7.
			Long uId = Long.valueOf(split[3]);
			// FeedbackRequestViewSubmission reads [1] company id, [2] request id, [3] user id, [6] ts, [7] channel
			blockMessage.setPrivateMetadata("feedbackReq~" + cId + "~" + split[4] + "~" + uId + "~~"
					+ routeHelper.getHostBaseUrl() + "~" + ts + "~" + channelId);
			SlackUser slackUser = slackIntegrationService.getSlackUser(uId, cId);
			List<String> slackUsers = new LinkedList<>();
			// The list holds only the action's channel id, and it is what gets set as the
			// message's slackUserId.
			slackUsers.add(channelId);

			blockMessage.setTitle(CustomObjectMapper.getMapper().readTree(SlackCommandConstants.TITLE));
			blockMessage.setClose(CustomObjectMapper.getMapper().readTree(SlackCommandConstants.CLOSE));
			blockMessage.setSubmit(CustomObjectMapper.getMapper().readTree(SlackCommandConstants.SUBMIT));
			blockMessage.setType("modal");
			// The token comes from the Slack team of the user found by uId and cId above.
			blockMessage.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
			blockMessage.setSlackUserId(slackUsers);

			List<Block> blocks = new LinkedList<>();
			String label = i18n.getText("com.lantetia.apps.feedback.message");
			blocks.add(SlackBlockKitBuilder.INSTANCE.getMultiLineTextInput("slack_block_action", label, null, "slack_respond_action"));

			label = i18n.getText("com.lantetia.apps.okr.visibility.text");
			Block visibilityBlock = SlackBlockKitBuilder.INSTANCE.getSelectInput("visibility_type_select", label, label, "visibility_type_action");
			// shared with selected users needs users, which this dialog does not ask for
			visibilityBlock.getElement().replace("options", getOptions(Arrays.asList(
					Pair.with(Feedback.SHARED_WITH_ALL.toString(), SharedWithOptsEnum.getStatusLabel(Feedback.SHARED_WITH_ALL)),
					Pair.with(Feedback.SHARED_WITH_NONE.toString(), SharedWithOptsEnum.getStatusLabel(Feedback.SHARED_WITH_NONE))), "visibility_type_"));
			blocks.add(visibilityBlock);

			label = i18n.getText("com.lantetia.apps.slack.feedback.tag");
			Block tagBlock = SlackBlockKitBuilder.INSTANCE.getSelectInput("tag_type_select", label, label, "tag_type_action");
			// Each option's value is a tag id prefixed with tag_type_, so tag id 12 becomes
			// tag_type_12. Tags and labels are looked up by cId, which may be null.
			tagBlock.getElement().replace("options", getOptions(feedbackSlackService.getTags(cId), "tag_type_"));
			blocks.add(tagBlock);

			label = i18n.getText("com.lantetia.apps.slack.feedback.labels.text");
			Block labelBlock = SlackBlockKitBuilder.INSTANCE.getMultiSelectInput("label_type_select", label, label, "label_type_action");
			labelBlock.getElement().replace("options", getOptions(feedbackSlackService.getLabels(cId), "label_type_"));
			// Only the label input is marked optional here, so the modal can be submitted without
			// choosing labels.
			labelBlock.setOptional(Boolean.TRUE);
			blocks.add(labelBlock);

			blockMessage.setBlocks(blocks);
			// Slack needs the trigger id from the action to open a view.
			blockMessage.setTriggerId(messageAction.get("trigger_id").asText());
			blockMessage.setTs(ts);
			slackIntegrationService.slackViewOpen(blockMessage);
		} catch (IOException e) {
			// A JSON template that fails to parse, or any other IOException in the block, is
			// logged by message only, and no view is opened if it happens before slackViewOpen.
			logger.error(e.getMessage());
		}
		// Returns null in every case, because the view goes out through slackViewOpen.
		return null;
	}

	/**
	 * Options from (id, name) pairs, valued prefix + id; names are escaped so they cannot break the JSON template.
	 */
	private ArrayNode getOptions(List<Pair<String, String>> pairs, String prefix) throws IOException {
		ArrayNode options = CustomObjectMapper.getMapper().createArrayNode();
		for (Pair<String, String> pair : pairs) {
			// quoteAsString escapes quotes, backslashes and control characters without adding
			// quotes around them, so the name can sit inside a JSON string. A null name becomes
			// the text null.
			String name = new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(pair.getValue1())));
			// For example, pair ("3", "Design") with prefix label_type_ fills CHOICE with the name
			// Design and the value label_type_3, then parses it into a node.
			options.add(CustomObjectMapper.getMapper().readTree(String.format(SlackCommandConstants.CHOICE, name, prefix + pair.getValue0())));
		}
		return options;
	}

	/**
	 * Returns this so that it can be chained with addExecutor.
	 */
	@Override
	public Command addSlackService(SlackIntegrationService service) {
		this.slackIntegrationService = service;
		return this;
	}

	@Override
	public Command addExecutor(Executor executor) {
		this.executor = executor;
		return this;
	}
}
