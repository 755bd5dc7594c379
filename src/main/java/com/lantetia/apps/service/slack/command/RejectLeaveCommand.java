/*
 * Processes an approver's Reject click on a leave request by asking the leave service to reject
 * the application. On failure it sends the first error to the approver. On success it rewrites the
 * approver's message to show a rejection note, then sends the requester a link to the rejected
 * request. Ids come from the block id split on '~': index 1 is the company, 2 the leave
 * application, 3 the requester and 4 the approver.
 */
package com.lantetia.apps.service.slack.command;

import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.slack.LeaveCoreService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.slack.Attachment;
import com.lantetia.apps.vo.slack.Block;
import com.lantetia.apps.vo.slack.SlackMessage;
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RejectLeaveCommand implements Command{

  protected Logger logger = LoggerFactory.getLogger(RejectLeaveCommand.class);

  private SlackIntegrationService slackIntegrationService;

  @Override
  public JsonNode execute(JsonNode messageAction, EventPublisherService eventPublisher) {
    LeaveCoreService leaveSlackService = BeanCreator.getBean(LeaveCoreService.class);
    JsonNode jsonNode = messageAction.get("message");
    String blockId = messageAction.get("block_id").asText();
    String[] blockInfo = blockId.split("~");
    String companyId = blockInfo[1];
    String leaveApplicationId = blockInfo[2];
    String userId = blockInfo[3];
    String approverId = blockInfo[4];
    RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
    String route = routeHelper.getRouteWithoutContext(Long.valueOf(companyId));
    ValidationResult result = leaveSlackService.reject(
        "Leave request has been rejected ",
        Long.valueOf(leaveApplicationId), Long.valueOf(companyId),
        Long.valueOf(approverId));
    // An error case reaches this branch only when the error message list is non-empty, which keeps
    // get(0) below in range. If the errors map has values they are used; otherwise the message
    // list itself is copied.
    if (result.hasAnyErrors() && !result.getErrorMessages().isEmpty()) {
      List<String> errorsList = result.getErrors().values().stream().map(String::valueOf)
          .collect(Collectors.toList());
      if (errorsList.isEmpty()) {
        errorsList = new ArrayList<>(result.getErrorMessages());
      }
      String messages = errorsList.get(0);
      SlackMessage slackMessage = new SlackMessage();
      slackMessage.setText(messages);
      slackIntegrationService.sendMessageToUser(slackMessage, Long.valueOf(companyId), Long.valueOf(approverId));
    } else {
      try {
        SlackUser slackUser = slackIntegrationService.getSlackUser(Long.valueOf(approverId), Long.valueOf(companyId));
        // The message from the payload is parsed back into a SlackMessage so it can be resent as
        // an update. Jackson's readValue can raise the IOException caught below; in that case no
        // update is sent, but the requester is still notified afterwards.
        SlackMessage approverMessage = CustomObjectMapper.getMapper().readValue(jsonNode.toString(), SlackMessage.class);
        approverMessage.addSlackUser(messageAction.get("container").get("channel_id").asText());
        // The token, the block edits and ts are set only when the message has an attachment; the
        // update call below runs either way. The first attachment needs at least three blocks,
        // since indices 1 and 2 are read.
        if (approverMessage.getAttachment() != null && !approverMessage.getAttachment().isEmpty()) {
          Attachment attachment = approverMessage.getAttachment().get(0);
          approverMessage.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
          List<Block> blocks = attachment.getBlocks();
          Block block = blocks.get(1);
          JsonNode accessory = block.getAccessory();
          // The method edits a deep copy with the image metadata keys removed and puts the copy
          // back on the block, leaving the payload node unchanged.
          ObjectNode newAccessory = (ObjectNode) accessory.deepCopy();
          newAccessory.remove("fallback");
          newAccessory.remove("image_width");
          newAccessory.remove("image_height");
          newAccessory.remove("image_bytes");
          block.setAccessory(newAccessory);
          Block confirmationMessage = new Block();
          ObjectNode text = CustomObjectMapper.getMapper().createObjectNode();
          text.put("type", "mrkdwn");
          text.put("text", "You have rejected this leave request");
          confirmationMessage.setText(text);
          confirmationMessage.setType("section");
          // replace the third block with the rejection note
          blocks.remove(2);
          // add appends at the end, so the note lands in the third slot only when the list had
          // exactly three blocks.
          blocks.add(confirmationMessage);
          approverMessage.setTs(jsonNode.get("ts").asText());
        }
        logger.info("######## chat update request #########");
        slackIntegrationService.updateChatMessage(Long.valueOf(companyId), approverMessage);
      } catch (IOException e) {
        logger.error(e.getMessage());
      }
      SlackMessage slackMessage = new SlackMessage();
      slackMessage.setText("Your <" + route + "leaves?ac.leaveRequestId="
          + leaveApplicationId + "&ac.tab=leaves | leave request >"
          + " has been rejected");
      slackIntegrationService.sendMessageToUser(slackMessage, Long.valueOf(companyId), Long.valueOf(userId));
    }
    return null;
  }

  @Override
  public Command addSlackService(SlackIntegrationService service) {
    this.slackIntegrationService = service;
    return this;
  }

  /**
   * Ignores the executor and keeps no field for it. It returns this so chained setup still works.
   */
  @Override
  public Command addExecutor(Executor executor) {
    return this;
  }
}
