/*
 * Contract for a Slack interaction handler that turns a payload into an optional JSON reply.
 */
package com.lantetia.apps.service.slack.command;

import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.Executor;

public interface Command {
    JsonNode execute(JsonNode message, EventPublisherService eventPublisher);

    /**
     * The implementations shown return themselves, so setup calls can be chained before execute.
     */
    Command addSlackService(SlackIntegrationService slackService);

    Command addExecutor(Executor executor);
}
