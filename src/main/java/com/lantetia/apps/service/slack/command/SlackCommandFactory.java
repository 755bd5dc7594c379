package com.lantetia.apps.service.slack.command;

import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.slack.CommandType;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the command for a Slack interaction type. Each call returns a new command, since a command
 * keeps the Slack service and executor handed to it; the commands fetch their other beans themselves.
 */
public final class SlackCommandFactory {

	private static final Logger logger = LoggerFactory.getLogger(SlackCommandFactory.class);

	/**
	 * Static access only; no instances.
	 */
	private SlackCommandFactory() {
	}

	/**
	 * A null type (CommandType.fromString found no match) gives a command that does nothing.
	 */
	public static Command getCommand(CommandType type) {
		if (type == null) {
			return new UnknownCommand();
		}
		// Types without a case here fall to UnknownCommand, so a new CommandType does nothing
		// until it is mapped.
		switch (type) {
		case DIALOG_CONFIRMATION:
			return new DialogConfirmation();
		case LEAVE_VIEW_SUBMISSION:
			return new LeaveViewSubmission();
		case OBJECTIVE_PUNCH_IN:
			return new ObjectivePunchInCommand();
		case APPROVE_LEAVE:
			return new ApproveLeaveCommand();
		case APPLY_LEAVE:
			return new ShowLeaveDialogCommand();
		case GET_BALANCE:
			return new GetBalanceCommand();
		case SEE_UPCOMING_HOLIDAYS:
			return new SeeUpcomingHolidays();
		case REJECT_LEAVE:
			return new RejectLeaveCommand();
		case FEEDBACK_COMMENT_ACTION:
			return new AddCommentCommand();
		case FEEDBACK_VIEW_SUBMISSION:
			return new FeedbackCommentViewSubmission();
		case FEEDBACK_REQUEST_ACTION:
			return new FeedbackRequestCommand();
		case FEEDBACK_REQUEST_SUBMISSION:
			return new FeedbackRequestViewSubmission();
		default:
			return new UnknownCommand();
		}
	}

	/**
	 * Ignores the Slack service and executor and only logs.
	 */
	private static class UnknownCommand implements Command {

		@Override
		public JsonNode execute(JsonNode message, EventPublisherService eventPublisher) {
			// A message with no type field logs null.
			logger.info("No command for Slack action of type {}", message.get("type"));
			return null;
		}

		@Override
		public Command addSlackService(SlackIntegrationService slackService) {
			return this;
		}

		@Override
		public Command addExecutor(Executor executor) {
			return this;
		}
	}
}
