/*
 * Forwards form notification events and form reminder events to NotificationService, with each
 * event building its own Notification, in one transaction per call. Unlike the handlers that wrap
 * sending in try/catch, nothing is caught here, so an exception from building or sending
 * propagates out of the listener.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.form.FormNotificationEvent;
import com.lantetia.apps.event.form.FormReminderEvent;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.vo.notification.Notification;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FormEventHandler {

    private final NotificationService notificationService;

    @Inject
    public FormEventHandler(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @EventListener(FormNotificationEvent.class)
    @Transactional
    public void formNotificationEventListener(FormNotificationEvent event) {
        Notification notification = event.buildNotification();
        notificationService.send(notification);
    }

    /**
     * This method has the same name as the one above. Spring picks the listener by the event class
     * in the annotation, not by the method name.
     */
    @EventListener(FormReminderEvent.class)
    @Transactional
    public void formNotificationEventListener(FormReminderEvent event) {
        Notification notification = event.buildNotification();
        notificationService.send(notification);
    }

}
