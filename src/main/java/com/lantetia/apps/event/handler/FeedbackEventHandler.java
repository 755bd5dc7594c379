/*
 * Turns two kinds of feedback events into notifications. Each listener asks its event to build a
 * Notification and passes it to the shared NotificationService, which is the only state this
 * component holds. Both methods follow the same build-then-send order and differ only in the event
 * type they subscribe to.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.feedback.FeedbackEvent;
import com.lantetia.apps.event.feedback.FeedbackExportEvent;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.vo.notification.Notification;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FeedbackEventHandler {

    private final NotificationService notificationService;

    @Inject
    public FeedbackEventHandler(NotificationService notificationService) {
        this.notificationService = notificationService;
    }


    @EventListener(FeedbackEvent.class)
    @Transactional
    public void feedbackSharedEventListener(FeedbackEvent event){
        Notification notification = event.buildNotification();
        notificationService.send(notification);
    }

    @EventListener(FeedbackExportEvent.class)
    @Transactional
    public void feedbackExportEventListener(FeedbackExportEvent event){
        Notification notification = event.buildNotification();
        notificationService.send(notification);
    }
}
