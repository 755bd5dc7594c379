/*
 * Checks a dialog submission's "progress" and "comment" fields and collects one {"name","error"}
 * entry per bad field under an "errors" array. If any entry exists, the wrapping object is
 * returned as the reply. Otherwise the whole payload is published as a punch-in event, and the
 * empty array is returned. The Slack service and executor are ignored.
 */
package com.lantetia.apps.service.slack.command;

import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.service.slack.events.SlackPunchInEvent;
import com.lantetia.apps.util.CustomObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Validates a dialog submission and returns the errors when there are any.
 */
class DialogConfirmation implements Command {

    @Override
    public JsonNode execute(JsonNode messageAction, EventPublisherService eventPublisher) {
        String progressString = messageAction.get("submission")
                .get("progress")
                .asText();
        ObjectNode errors = null;
        // here validate the request for error and send error to the client
        String comment = messageAction.get("submission")
                .get("comment")
                .asText();
        errors = CustomObjectMapper.getMapper()
                .createObjectNode();
        ArrayNode errorsArray = errors.putArray("errors");
        // NumberUtils accepts numeric text such as "42" or "3.5"; "abc" or a blank value adds a
        // progress error.
        if (!NumberUtils.isNumber(progressString)) {
            ObjectNode error = CustomObjectMapper.getMapper()
                    .createObjectNode();
            error.put("name", "progress");
            error.put("error", "Invalid value");
            errorsArray.add(error);
        }
        if (StringUtils.isBlank(comment)) {
            ObjectNode error = CustomObjectMapper.getMapper()
                    .createObjectNode();
            error.put("name", "comment");
            error.put("error", "Comment cannot be empty");
            errorsArray.add(error);
        }
        // For example, progress "abc" with a blank comment returns an object whose errors array
        // holds two entries, and no event is published.
        if (errorsArray.size() > 0) {
            return errors;
        }
        // all dialog data are validated, so publish the punch-in event
        SlackPunchInEvent event = new SlackPunchInEvent(messageAction);
        eventPublisher.publishEvent(event);
        // The reply here is the bare empty array, not the object that wraps it.
        return errorsArray;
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
