/*
 * Handles several OKR events by asking each event to build its notification and sending it through
 * NotificationService. Some listeners send unconditionally inside a transaction. Others skip
 * sending when the notification is null or has no participant users. The Slack punch-in listener
 * instead parses a Slack dialog submission, records a key result punch-in, and replies to the
 * Slack user with a link to the updated key result.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.event.okr.CloneOKRsEvent;
import com.lantetia.apps.event.okr.MoveKrEvent;
import com.lantetia.apps.event.okr.ObjectiveNotificationEvent;
import com.lantetia.apps.event.okr.OkrEvent;
import com.lantetia.apps.event.okr.OkrExportEvent;
import com.lantetia.apps.event.okr.OkrNotificationEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.service.slack.events.SlackPunchInEvent;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.slack.SlackMessage;
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Component
@SuppressWarnings("ConstantConditions")
public class OkrNotificationEventHandler {

    private final NotificationService notificationService;
    /**
     * JSON field holding the submitted dialog values: progress, comment and an optional score.
     */
    private static final String SUBMISSION = "submission";

    @Inject
    public OkrNotificationEventHandler(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @EventListener(OkrEvent.class)
    @Transactional
    public void okrEventListener (OkrEvent event) {
        Notification notification = event.buildNotification();
        notificationService.send(notification);
    }

    /**
     * CollectionUtils.isEmpty treats a null participant list as empty, so a notification without
     * recipients is never sent.
     */
    @EventListener(ObjectiveNotificationEvent.class)
    public void okrEventListener (ObjectiveNotificationEvent event) {
        Notification notification = event.buildNotification();
        if(notification != null && !CollectionUtils.isEmpty(notification.getParticipantUsers())){
            notificationService.send(notification);
        }
    }

    @EventListener(OkrNotificationEvent.class)
    public void okrEventListener (OkrNotificationEvent event) {
        Notification notification = event.buildNotification();
        if(notification != null && !CollectionUtils.isEmpty(notification.getParticipantUsers())){
            notificationService.send(notification);
        }
    }

    @EventListener(SlackPunchInEvent.class)
    public void okrEventListener (SlackPunchInEvent event) {
        // These services are fetched from the context at call time through BeanCreator rather than
        // injected in the constructor.
        KeyResultService keyResultService = BeanCreator.getBean(KeyResultService.class);
        UserService userService = BeanCreator.getBean(UserService.class);
        SlackIntegrationService slackService = BeanCreator.getBean(SlackIntegrationService.class);
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
        JsonNode source = (JsonNode) event.getSource();
        // callback id parts: [1] company id, [2] key result type, [3] user id, [4] key result id
        String[] split = source.get("callback_id").asText().split("~");
        Long companyId = Long.valueOf(split[1]);
        Long okrType = Long.valueOf(split[2]);
        // Progress and comment are read as text. Score is null when the submission has no score
        // field.
        String currentValue = source.get(SUBMISSION).get("progress").asText();
        String messageString = source.get(SUBMISSION).get("comment").asText();
        Double score = source.get(SUBMISSION).has("score") ? source.get(SUBMISSION).get("score").asDouble() : null;
        String message = adfService.textToJson(messageString);
        Long userId = Long.valueOf(split[3]);
        Long keyResultId = Long.valueOf(split[4]);
        // Both values start with defaults, and only one of them is replaced depending on the key
        // result type from the callback.
        Boolean todoValue = Boolean.TRUE;
        Double metricValue = 0.0;
        if (KeyResultsEnum.TO_DO.getSelection().equals(okrType)) {
            todoValue = Double.valueOf(currentValue) > 0 ? Boolean.TRUE : Boolean.FALSE;
        } else {
            metricValue = Double.valueOf(currentValue);
        }

        String route = routeHelper.getRouteWithoutContext(companyId);
        SlackUser slackUser = slackService.getSlackUser(userId, companyId);
        Optional<KeyResult> keyResultOpt = keyResultService.findById(companyId, keyResultId);
        // When the key result is not found, no punch-in is recorded and no Slack reply is sent.
        if (keyResultOpt.isPresent()) {
            KeyResult keyResult = keyResultOpt.get();
            Optional<User> userOpt = userService.findById(companyId, userId, UserConverterConfig.getLoggedInUserConverterConfig());
            // The id, objective id and type come from the loaded key result rather than from the
            // callback. A missing user is passed as null.
            keyResultService.punchIn(companyId, userOpt.orElse(null), keyResult.getId(), keyResult.getObjective().getId(),
                    keyResult.getType(), Boolean.TRUE, message, null, todoValue, metricValue, score);

            // The reply goes to the Slack user's id, using the bot token of that user's Slack
            // team. The text uses Slack link markup "<url|title>" to point at the key result's
            // page on the company route.
            SlackMessage slackMessage = new SlackMessage();
            slackMessage.addSlackUser(slackUser.getSlackUserID());
            slackMessage.setValidationToken(slackUser.getSlackTeam().getBotAccessToken());
            slackMessage.setText("<" + route + "okr?ac.keyresultid=" + keyResult.getId() + "|" + keyResult.getTitle() + "> key result successfully updated:rocket:");
            slackService.notifySlackUser(companyId, slackMessage);
        }

    }

    @EventListener(OkrExportEvent.class)
    @Transactional
    public void okrExportEventListener(OkrExportEvent event) {
        Notification notification = event.buildNotification();
        notificationService.send(notification);
    }

    /**
     * Guarded the same way as the other notification listeners: null or recipient-less
     * notifications are dropped.
     */
    @EventListener(MoveKrEvent.class)
    public void moveKrEventListener(MoveKrEvent event){
        Notification notification = event.buildNotification();
        if(notification != null && !CollectionUtils.isEmpty(notification.getParticipantUsers())){
            notificationService.send(notification);
        }
    }

    @EventListener(CloneOKRsEvent.class)
    @Transactional
    public void cloneOKRsEventListener(CloneOKRsEvent event) {
        Notification notification = event.buildNotification();
        notificationService.send(notification);
    }
}
