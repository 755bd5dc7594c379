/*
 * Opens a legacy Slack dialog for entering progress on an OKR item. execute parses the callback id
 * and loads the current value and score flag from the OKR service. It then builds the dialog
 * elements: a progress field whose form depends on the type, an optional 0 to 10 score select, and
 * a comment box. The dialog is wrapped with the trigger id and handed to the Slack service to open
 * for the requester. execute returns null on every path.
 */
package com.lantetia.apps.service.slack.command;

import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.slack.OkrSlackService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CustomObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ObjectivePunchInCommand implements Command{

  protected Logger logger = LoggerFactory.getLogger(ObjectivePunchInCommand.class);

  private SlackIntegrationService slackIntegrationService;
  private Executor executor;

  @Override
  public JsonNode execute(JsonNode messageAction, EventPublisherService eventPublisher) {
    OkrSlackService okrSlackService = BeanCreator.getBean(OkrSlackService.class);
    String triggerId = messageAction.get("trigger_id").asText();
    ObjectNode node = CustomObjectMapper.getMapper().createObjectNode();
    node.put("trigger_id", triggerId);
    node.put("title", "Punch In");
    node.put("submit_label", "Confirm");
    // The same callback id is put on the dialog, so its submission carries the same '~' layout
    // back.
    node.put("callback_id", messageAction.get("callback_id").asText());
    String callbackId = messageAction.get("callback_id").asText();
    // Layout by '~': index 1 is the company, 2 the type, 3 the requester and 4 the item id. For
    // example, 'okr~5~0~9~42' gives company 5, type '0', requester 9 and id 42.
    String[] callbackIdInfo = callbackId.split("~");
    String companyId = callbackIdInfo[1];
    String okrType = callbackIdInfo[2];
    String requesterId = callbackIdInfo[3];
    String okrId = callbackIdInfo[4];
    Map<String,Object> data = okrSlackService.getData(Long.valueOf(companyId), Long.valueOf(okrId));
    if (data.get("currentValue") == null) {
      // The key result was deleted or is not in the company: no dialog to open.
      return null;
    }
    String currentValue = data.get("currentValue").toString();
    // The cast unboxes a Boolean, so getData must supply showScore whenever currentValue is
    // present.
    boolean showScore = (boolean)data.get("showScore");
    ArrayNode elements = node.putArray("elements");
    ObjectNode progressElement = CustomObjectMapper.getMapper().createObjectNode();
    // Type '0' gets a numeric text field prefilled with the current value. Any other type gets a
    // Done/To Do select whose preset value picks the option with matching text, e.g. a current
    // value of 1.0 prints as '1.0' and preselects Done.
    if("0".equals(okrType)) {
      progressElement.put("label","Current value");
      progressElement.put("placeholder","0.0");
      progressElement.put("type","text");
      progressElement.put("value", currentValue);
      progressElement.put("subtype", "number");
      progressElement.put("name","progress");
      progressElement.put("optional", false);
    } else {
      progressElement.put("label","Current value");
      progressElement.put("type","select");
      progressElement.put("name","progress");
      progressElement.put("value", currentValue);
      ArrayNode options = progressElement.putArray("options");
      ObjectNode option = CustomObjectMapper.getMapper().createObjectNode();
      option.put("label", "Done");
      option.put("value", "1.0");
      options.add(option);
      option = CustomObjectMapper.getMapper().createObjectNode();
      option.put("label", "To Do");
      option.put("value", "0.0");
      options.add(option);
    }
    elements.add(progressElement);

    if(showScore) {
      progressElement = CustomObjectMapper.getMapper().createObjectNode();
      progressElement.put("label","Select score");
      progressElement.put("type","select");
      progressElement.put("name","score");
      progressElement.put("value", 0);
      ArrayNode options = progressElement.putArray("options");
      ObjectNode option = null;
      // The inclusive bounds give eleven options, 0 through 10, each with its number as both label
      // and value; the field defaults to 0.
      for(int i = 0; i <= 10; i++) {
        option = CustomObjectMapper.getMapper().createObjectNode();
        option.put("label", String.valueOf(i));
        option.put("value", i);
        options.add(option);
      }
      elements.add(progressElement);
    }
    progressElement = CustomObjectMapper.getMapper().createObjectNode();
    progressElement.put("label","Add comment.");
    progressElement.put("name","comment");
    progressElement.put("type","textarea");
    elements.add(progressElement);
    // Slack's dialog.open takes the trigger id at the top level beside the dialog object. The
    // trigger id expires shortly after the click, so this request must go out promptly.
    ObjectNode request = CustomObjectMapper.getMapper().createObjectNode();
    request.put("trigger_id", triggerId);
    request.set("dialog", node);
    logger.info("######## dialog request #########");
    logger.info(request.toString());
    slackIntegrationService.slackOpenDialog(request.toString(), requesterId, Long.valueOf(companyId));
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
