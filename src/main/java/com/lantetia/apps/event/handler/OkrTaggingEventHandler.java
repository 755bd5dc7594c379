/*
 * Turns each OkrTaggingEvent into a notification built by the event and sends it through
 * NotificationService.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.okr.OkrTaggingEvent;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.vo.notification.Notification;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class OkrTaggingEventHandler {

    private final NotificationService notificationService;

    @Inject
    public OkrTaggingEventHandler(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * Building and sending share one transaction. The notification is sent without a null or
     * participant check.
     */
    @EventListener(OkrTaggingEvent.class)
    @Transactional
    public void OkrTaggingEventListener (OkrTaggingEvent event) {
        Notification notification = event.buildNotification();
        notificationService.send(notification);
    }

}
