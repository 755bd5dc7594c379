/*
 * Turns each OkrCommentEvent into a notification built by the event itself and hands it to
 * NotificationService.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.okr.OkrCommentEvent;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.vo.notification.Notification;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OkrCommentEventHandler {

    private final NotificationService notificationService;

    @Inject
    public OkrCommentEventHandler(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * Building and sending run in one transaction. No null or empty-participant check is made
     * before sending.
     */
    @EventListener(OkrCommentEvent.class)
    @Transactional
    public void okrCommentEventListener (OkrCommentEvent event) {
        Notification notification = event.buildNotification();
        notificationService.send(notification);
    }

}
