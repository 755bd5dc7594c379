package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.UsageReportExportEvent;
import com.lantetia.apps.event.user.UserEvent;
import com.lantetia.apps.event.user.UserExportEvent;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.vo.notification.Notification;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UserEventsHandlers {

	private final NotificationService notificationService;

	@Inject
	public UserEventsHandlers(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/**
	 * This event will get registered as soon as UserEvent is triggered
	 * 
	 * @param event
	 */
	@EventListener(UserEvent.class)
	@Transactional
	public void userEventListener(UserEvent event) {
		Notification notification = event.buildNotification();
		// The event supplies its own notification, so these handlers need no knowledge of the
		// event type; the three listeners differ only in event class.
		notificationService.send(notification);
	}

	/**
	 * This event will get registered as soon as UserExportEvent is triggered
	 *
	 * @param event
	 */
	@EventListener(UserExportEvent.class)
	@Transactional
	public void userExportEventListener(UserExportEvent event) {
		Notification notification = event.buildNotification();
		notificationService.send(notification);
	}

	/**
	 * This event will get registered as soon as UsageReportExportEvent is triggered
	 *
	 * @param event
	 */
	@EventListener(UsageReportExportEvent.class)
	@Transactional
	public void usageReportExportEventListener(UsageReportExportEvent event) {
		Notification notification = event.buildNotification();
		notificationService.send(notification);
	}

}
