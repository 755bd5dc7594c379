/*
 * Listens for FeedbackCommentEvent and sends the Notification that the event builds for itself
 * through NotificationService. The handler adds no content of its own, so the message is shaped
 * entirely inside the event.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.feedback.FeedbackCommentEvent;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.vo.notification.Notification;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FeedbackCommentEventHandler {

    private final NotificationService notificationService;

    @Inject
    public FeedbackCommentEventHandler(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @EventListener(FeedbackCommentEvent.class)
    @Transactional
    public void feedbackCommentEventListener(FeedbackCommentEvent event){
        Notification notification = event.buildNotification();
        notificationService.send(notification);
    }
}
