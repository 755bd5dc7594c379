/*
 * Handles submission of the leave request modal. It checks the chosen date range and then does one
 * of two things: it returns a Slack errors response that keeps the modal open, or it tells the
 * user the request is being processed and publishes a creation event. Company and user ids come
 * from the view's private metadata, split on '~', with index 1 as company and index 3 as user.
 */
package com.lantetia.apps.service.slack.command;

import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.service.slack.events.LeaveSlackCreationEvent;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.slack.SlackMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LeaveViewSubmission implements Command {

  protected Logger logger = LoggerFactory.getLogger(LeaveViewSubmission.class);

  private SlackIntegrationService slackIntegrationService;
  private Executor executor;

  @Override
  public JsonNode execute(JsonNode messageAction, EventPublisherService eventPublisher) {
    JsonNode viewNode = messageAction.get("view");
    String privateMetaData = viewNode.get("private_metadata").asText();
    String[] privateMetaDataArr = privateMetaData.split("~");
    String companyId = privateMetaDataArr[1];
    String userId = privateMetaDataArr[3];
    ObjectNode response = null;

    String pattern = "yyyy-MM-dd";
    // A new formatter is created per call, so no instance is shared across threads;
    // SimpleDateFormat is not thread-safe.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
    JsonNode valueNode = viewNode.get("state").get("values");
    Date fromDate = null;
    Date toDate = null;
    try {
      fromDate = simpleDateFormat.parse(valueNode.get("leave_start_date")
        .get("start_date_action").get("selected_date").asText());
      toDate = simpleDateFormat.parse(valueNode.get("leave_end_date")
        .get("end_date_action").get("selected_date").asText());
      // Equal dates pass; only a start strictly after the end is rejected. The errors object is
      // keyed by the block id leave_start_date, so Slack shows the message under the start date
      // input.
      if (fromDate.after(toDate)) {
        response = CustomObjectMapper.getMapper().createObjectNode();
        ObjectNode error = CustomObjectMapper.getMapper().createObjectNode();
        response.put("response_action", "errors");
        error.put("leave_start_date", "From Date must be before To Date.");
        response.replace("errors", error);
        return response;
      }
    } catch (ParseException e) {
      // After a parse failure the method does not return. It goes on to notify the user and
      // publish the event with the raw values, as for a valid range.
      logger.error("Invalid from or to date fromDate = " + valueNode.get("leave_start_date").asText() +
        " toDate = " + valueNode.get("leave_end_date").asText());
    }
    SlackMessage slackMessage = new SlackMessage();
    slackMessage.setText("Your leave request is under process. " +
      "You will soon be notified of updates.");
    slackIntegrationService.sendMessageToUser(slackMessage, Long.valueOf(companyId), Long.valueOf(userId));
    // The user is messaged before the event is published. The event carries the whole values node
    // plus the unsplit metadata string.
    LeaveSlackCreationEvent event = new LeaveSlackCreationEvent(valueNode);
    event.setPrivateMetaData(privateMetaData);
    eventPublisher.publishEvent(event);
    return null;
  }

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
