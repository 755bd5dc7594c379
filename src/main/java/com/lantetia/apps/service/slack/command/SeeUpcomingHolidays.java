/*
 * Rewrites an interactive Slack message in place to list the user's upcoming holidays. execute
 * takes the company and user ids from the clicked block id (indices 1 and 3 after splitting on
 * '~'). It fetches the Slack user for the bot token and the holiday pairs from the leave service.
 * It then sends the blocks as a chat update to the container channel at the original message's ts.
 * There is no exception handling here, so any failure propagates out of execute.
 */
package com.lantetia.apps.service.slack.command;

import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.slack.LeaveCoreService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.slack.Block;
import com.lantetia.apps.vo.slack.BlockMessage;
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SeeUpcomingHolidays implements Command {
  protected Logger logger = LoggerFactory.getLogger(SeeUpcomingHolidays.class);
  private SlackIntegrationService slackIntegrationService;

  private Executor executor;

  @Override
  public JsonNode execute(JsonNode messageAction, EventPublisherService eventPublisher) {
    LeaveCoreService leaveSlackService = BeanCreator.getBean(LeaveCoreService.class);
    JsonNode jsonNode = messageAction.get("message");
    String blockId = messageAction.get("block_id").asText();
    String[] blockInfo = blockId.split("~");
    String companyId = blockInfo[1];
    String userId = blockInfo[3];
    BlockMessage blockMessage = new BlockMessage();
    Long cId = Long.valueOf(companyId);
    Long uId = Long.valueOf(userId);
    // The Slack service must already be set through addSlackService. The bot token from this
    // user's team authorizes the update.
    SlackUser slackUser = slackIntegrationService.getSlackUser(uId, cId);
    List<String> slackUsers = new LinkedList<>();
    slackUsers.add(messageAction.get("container").get("channel_id").asText());
    List<Block> blocks = new LinkedList<>();
    blockMessage.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
    blockMessage.setSlackUserId(slackUsers);
    Block sectionBlock  = SlackBlockKitBuilder.INSTANCE.getSection("*Upcoming Holidays*");
    blocks.add(sectionBlock);
    Block divider = SlackBlockKitBuilder.INSTANCE.getDivider();
    blocks.add(divider);

    // A null result is treated the same as an empty list.
    List<Pair<String, String>> holidays = leaveSlackService.getHolidays(cId, uId);
    if (holidays != null  && !holidays.isEmpty()) {
      // Each pair becomes one section with two fields, value0 then value1, which Slack lays out
      // side by side. Three holidays give three sections after the header and divider.
      for(Pair<String, String> pair: holidays) {
        Block fieldBlock =  SlackBlockKitBuilder.INSTANCE.getSectionWithoutText();
        ArrayNode holidaysNode = CustomObjectMapper.getMapper().createArrayNode();
        JsonNode fieldNode = SlackBlockKitBuilder.INSTANCE.getField(pair.getValue0()).toJSON();
        holidaysNode.add(fieldNode);
        fieldNode = SlackBlockKitBuilder.INSTANCE.getField(pair.getValue1()).toJSON();
        holidaysNode.add(fieldNode);
        fieldBlock.setFields(holidaysNode);
        blocks.add(fieldBlock);
      }
    } else {
      // With no holidays, a single one-field section says 'No data available', so the message
      // never shows only the header and divider.
      Block fieldBlock =  SlackBlockKitBuilder.INSTANCE.getSectionWithoutText();
      ArrayNode holidaysNode = CustomObjectMapper.getMapper().createArrayNode();
      JsonNode fieldNode = SlackBlockKitBuilder.INSTANCE.getField("No data available").toJSON();
      holidaysNode.add(fieldNode);
      fieldBlock.setFields(holidaysNode);
      blocks.add(fieldBlock);
    }
    blockMessage.setBlocks(blocks);
    // The ts of the clicked message makes this an edit of that message rather than a new post.
    blockMessage.setTs(jsonNode.get("ts").asText());
    logger.info("######## chat update request #########");
    slackIntegrationService.updateChatMessage(blockMessage);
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
