/*
 * Receives FormCommentNotificationEvent instances from Spring's event mechanism and turns each
 * into a Notification that NotificationService sends, within a transaction. It follows the same
 * build-then-send pattern as the export handler. A failure in either step is logged with its stack
 * trace and swallowed rather than thrown back to the publisher.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.form.FormCommentNotificationEvent;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.vo.notification.Notification;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FormCommentNotificationEventHandler {

    private final NotificationService notificationService;
    private static final Logger logger = LoggerFactory.getLogger(FormCommentNotificationEventHandler.class);

    @Inject
    public FormCommentNotificationEventHandler(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @EventListener(FormCommentNotificationEvent.class)
    @Transactional
    public void formCommentNotificationEventListener(FormCommentNotificationEvent event) {
        try {
            // The event builds the complete Notification, and this handler sends it without
            // changing it.
            Notification notification = event.buildNotification();
            notificationService.send(notification);
        } catch (Exception e) {
            logger.error("Exception in FormCommentNotificationEventListener", e);
        }
    }

}
