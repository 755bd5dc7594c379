/*
 * Opens a Slack modal for requesting leave when a message button is clicked. The clicked block's
 * id supplies the company, user and optional leave type. The modal holds a heading, a divider,
 * from and to date pickers, a leave type menu filled from the user's leave policy, and a reason
 * box. A routing string is stored as the modal's private metadata for when it is submitted. If the
 * user has no leave types, a direct message is sent instead of the modal, and the method always
 * returns null.
 */
package com.lantetia.apps.service.slack.command;

import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.slack.LeaveCoreService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.slack.Block;
import com.lantetia.apps.vo.slack.BlockMessage;
import com.lantetia.apps.vo.slack.SlackMessage;
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AddCommentCommand implements Command {

	protected Logger logger = LoggerFactory.getLogger(AddCommentCommand.class);

	private SlackIntegrationService slackIntegrationService;
	private Executor executor;

	@Override
	public JsonNode execute(final JsonNode messageAction, EventPublisherService eventPublisher) {
		LeaveCoreService leaveSlackService = BeanCreator.getBean(LeaveCoreService.class);
		RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
		JsonNode jsonNode = messageAction.get("message");
		// The block id is split on "~" as prefix~company~leaveType~user, so "x~12~~34" gives
		// company 12, an empty leave type and user 34; fewer than four parts throws an
		// ArrayIndexOutOfBoundsException.
		String[] split = messageAction.get("block_id").asText().split("~");
		String companyId = split[1];
		String userId = split[3];
		String leaveTypeId = split[2];
		BlockMessage blockMessage = new BlockMessage();
		String triggerId = messageAction.get("trigger_id").asText();
		try {
			Long cId = Long.valueOf(companyId);
			Long uId = Long.valueOf(userId);
			Long ltId = null;
			// The leave type is optional; when it is blank, no option is preselected in the menu.
			if (!StringUtils.isBlank(leaveTypeId)) {
				ltId = Long.valueOf(leaveTypeId);
			}
			// The raw leave type text goes into the metadata, so an empty leave type yields
			// "leave~12~~34~approver~" followed by the host base URL, keeping the same positions
			// for whatever reads the submission.
			blockMessage.setPrivateMetadata("leave~" + cId + "~" + leaveTypeId + "~" + uId + "~approver~"
					+ routeHelper.getHostBaseUrl());
			// The user's Slack team supplies the bot token that later authorises opening the view.
			SlackUser slackUser = slackIntegrationService.getSlackUser(uId, cId);
			List<String> slackUsers = new LinkedList<>();
			// The channel the button was clicked in is the only recipient recorded on the modal
			// message.
			slackUsers.add(messageAction.get("container").get("channel_id").asText());
			List<Block> blocks = new LinkedList<>();
			// These fixed JSON literals become the modal's title, close and submit buttons; a
			// parse failure lands in the IOException handler below.
			String section = String.format(
					"{\n		\"type\": \"plain_text\",\n		\"text\": \"Upraise\",\n		\"emoji\": true\n	}");
			JsonNode titleNode = CustomObjectMapper.getMapper().readTree(section);
			blockMessage.setTitle(titleNode);
			section = String.format(
					"{\n		\"type\": \"plain_text\",\n		\"text\": \"Cancel\",\n		\"emoji\": true\n	}");
			JsonNode closeNode = CustomObjectMapper.getMapper().readTree(section);
			blockMessage.setClose(closeNode);
			section = String.format(
					"{\n		\"type\": \"plain_text\",\n		\"text\": \"Submit\",\n		\"emoji\": true\n	}");
			JsonNode submitNode = CustomObjectMapper.getMapper().readTree(section);
			blockMessage.setSubmit(submitNode);
			blockMessage.setType("modal");
			blockMessage.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
			blockMessage.setSlackUserId(slackUsers);
			section = String.format(
					"{\n		\"type\": \"section\",\n		\"text\": {\n			\"type\": \"mrkdwn\",\n			\"text\":  \"%s\" 	}\n	}",
					"Request Leave");
			Block sectionBlock = CustomObjectMapper.getMapper().readValue(section, Block.class);
			blocks.add(sectionBlock);
			Block divider = CustomObjectMapper.getMapper().readValue("{\n		\"type\": \"divider\"\n	}", Block.class);
			blocks.add(divider);
			Block fromBlock = SlackBlockKitBuilder.INSTANCE.getDatePickerInput("leave_start_date", "From", "From Date",
					"start_date_action");
			Block toBlock = SlackBlockKitBuilder.INSTANCE.getDatePickerInput("leave_end_date", "To", "To Date",
					"end_date_action");
			blocks.add(fromBlock);
			blocks.add(toBlock);
			List<Pair<Long, String>> leaveTypes = leaveSlackService.getLeaveTypes(cId, uId);
			// With no leave types the modal would have an empty menu, so the user gets a text
			// message and no view is opened.
			if (leaveTypes.isEmpty()) {

				SlackMessage slackMessage = new SlackMessage();
				slackMessage.setText(
						"No leave type is configured in your leave policy. Please contact your upraise administrator");
				slackIntegrationService.sendMessageToUser(slackMessage, Long.valueOf(companyId), Long.valueOf(userId));
			} else {
				Block selectBlock = SlackBlockKitBuilder.INSTANCE.getSelectInput("leave_type_block", "Leave Type",
						"Select Leave Type", "leave_type_action");
				ArrayNode options = CustomObjectMapper.getMapper().createArrayNode();
				// Each leave type becomes a menu option whose label is the name and whose value is
				// the id, for example the pair (7, "Sick") gives the text "Sick" and the value
				// "7".
				for (Pair<Long, String> pair : leaveTypes) {
					// leave type names are escaped so they cannot break the JSON template
					String leaveTypeName = new String(
							JsonStringEncoder.getInstance().quoteAsString(String.valueOf(pair.getValue1())));
					String field = String.format(
							"{\n							\"text\": {\n								\"type\": \"plain_text\",\n								\"text\": \"%1$s\",\n								\"emoji\": true\n							},\n							\"value\": \"%2$s\"\n						},",
							leaveTypeName, pair.getValue0());
					JsonNode fieldNode = CustomObjectMapper.getMapper().readTree(field);
					options.add(fieldNode);
					// The option is preselected only when its id equals the leave type from the
					// block id; if none matches, the menu starts empty.
					if (ltId != null) {
						if (pair.getValue0().equals(ltId)) {
							selectBlock.getElement().replace("initial_option", fieldNode);
						}
					}
				}
				// The options are set after the loop so the menu holds every leave type in the
				// order the leave service returned them.
				selectBlock.getElement().replace("options", options);
				blocks.add(selectBlock);
				Block reasonBlock = SlackBlockKitBuilder.INSTANCE.getMultiLineTextInput("leave_reason_action", "Reason",
						"Leave will be assigned to the default approver", "leave_reason_action");
				blocks.add(reasonBlock);
				blockMessage.setBlocks(blocks);
				blockMessage.setTriggerId(triggerId);
				// The trigger id from the click is needed to open a view, and the original message
				// timestamp travels with it.
				blockMessage.setTs(jsonNode.get("ts").asText());
				logger.info("######## view submission request #########");
				slackIntegrationService.slackViewOpen(blockMessage);
			}
		} catch (IOException e) {
			// A JSON parse failure is only logged; no modal is opened and the caller still
			// receives null.
			logger.error(e.getMessage());
		}
		return null;
	}

	@Override
	public Command addSlackService(SlackIntegrationService service) {
		slackIntegrationService = service;
		return this;
	}

	@Override
	public Command addExecutor(Executor executor) {
		this.executor = executor;
		return this;
	}
}
