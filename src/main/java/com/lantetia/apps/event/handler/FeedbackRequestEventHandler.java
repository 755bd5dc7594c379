/*
 * Forwards FeedbackRequestEvent instances to NotificationService: the event builds its own
 * Notification, and this component only sends it inside a transaction.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.feedback.FeedbackRequestEvent;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.vo.notification.Notification;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FeedbackRequestEventHandler {

    private final NotificationService notificationService;

    @Inject
    public FeedbackRequestEventHandler(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @EventListener(FeedbackRequestEvent.class)
    @Transactional
    public void feedbackCommentEventListener(FeedbackRequestEvent event){
        Notification notification = event.buildNotification();
        notificationService.send(notification);
    }
}
