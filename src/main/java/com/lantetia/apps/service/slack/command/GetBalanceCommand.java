/*
 * Replaces an interactive Slack message in place with the user's leave balances, one row per
 * balance entry, each with a Request Leave button. execute reads the company and user ids from the
 * clicked block id and looks up the Slack user to get the bot token. It then builds the block list
 * and sends it as a chat update to the container channel, keyed by the original message's ts. The
 * Slack service set through addSlackService must be present before execute runs, because execute
 * calls it without a null check. Both setters return this so they can be chained.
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
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

import org.javatuples.Triplet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class GetBalanceCommand implements Command {

  protected Logger logger = LoggerFactory.getLogger(GetBalanceCommand.class);

  private SlackIntegrationService slackIntegrationService;
  private Executor executor;

  @Override
  public JsonNode execute(JsonNode messageAction, EventPublisherService eventPublisher) {
    LeaveCoreService leaveSlackService = BeanCreator.getBean(LeaveCoreService.class);
    JsonNode jsonNode = messageAction.get("message");
    // The block id is split on '~': index 1 is the company id and index 3 the user id. The buttons
    // built below use the same layout, e.g. 'leave~12~7~34~request_leave~host' gives company 12
    // and user 34.
    String blockId = messageAction.get("block_id").asText();
    String[] blockInfo = blockId.split("~");
    String companyId = blockInfo[1];
    String userId = blockInfo[3];
    RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
    String route = routeHelper.getRouteWithoutContext(Long.valueOf(companyId));
    BlockMessage blockMessage = new BlockMessage();
    try {
      Long cId = Long.valueOf(companyId);
      Long uId = Long.valueOf(userId);
      SlackUser slackUser = slackIntegrationService.getSlackUser(uId, cId);
      List<String> slackUsers = new LinkedList<>();
      // The recipient list holds only the container channel id, so the update goes back to the
      // channel holding the clicked message.
      slackUsers.add(messageAction.get("container").get("channel_id").asText());
      List<Block> blocks = new LinkedList<>();
      blockMessage.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
      blockMessage.setSlackUserId(slackUsers);

      Block divider = SlackBlockKitBuilder.INSTANCE.getDivider();
      blocks.add(divider);
      String profileUrl = route + "company-directory?ac.id=" + slackUser.getUser().getId()
          + "&ac.isuserprofile=true";
      String sectionText = String.format(
          "*Hey  <%1$s | %2$s >*\\n"
          + "Below is the list of all your leave types and corresponding balances. \\n"
          + " You can request leave using the button of each type.",
          profileUrl, slackUser.getUser().getDisplayName());
      Block sectionWithImage = SlackBlockKitBuilder.INSTANCE.getSectionWithImage(
              sectionText,
              "https://api.slack.com/img/blocks/bkb_template_images/notifications.png",
              "calendar thumbnail");
      blocks.add(sectionWithImage);

      // Jackson parsing of this literal is the shown step that can throw IOException. If it does,
      // the catch logs the message and no chat update is sent.
      divider = CustomObjectMapper.getMapper()
          .readValue("{\n"
          + "\t\t\"type\": \"divider\"\n"
          + "\t}", Block.class);
      blocks.add(divider);

      Block sectionBlock =SlackBlockKitBuilder.INSTANCE.getSection("Leave Balance");
      blocks.add(sectionBlock);
      List<Triplet<Long, Float, String>> balance = leaveSlackService.getBalance(cId, uId);
      // Each triplet becomes one button section: value2 is the bold title and value1 the balance.
      // value0 goes into the third slot of the button's block id, so a later click can read it
      // back along with the company and user ids. An empty list leaves only the header blocks.
      for(Triplet<Long, Float, String> triple:balance) {
        String sectionButtonText = String.format("*%1$s*\\nBalance %2$s",
            triple.getValue2(), triple.getValue1());
        Block buttonInput = SlackBlockKitBuilder.INSTANCE.getSectionWithAction(
            "",
            sectionButtonText,
            "Request Leave",
            "request_leave");
        buttonInput.setBlockId("leave~"
            + companyId + "~" + triple.getValue0() + "~"
            + userId + "~request_leave~" + routeHelper.getHostBaseUrl());
        blocks.add(buttonInput);
      }
      blockMessage.setBlocks(blocks);
      blockMessage.setTs(jsonNode.get("ts").asText());
      logger.info("######## chat update request #########");
      slackIntegrationService.updateChatMessage(blockMessage);
    } catch (IOException e) {
      logger.error(e.getMessage());
    }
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
