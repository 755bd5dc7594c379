/*
 * Receives each ExportDistributionEvent published through Spring's event mechanism, has the event
 * build its own Notification, and passes that to NotificationService to send within a
 * Spring-managed transaction. Any exception from building or sending is caught and logged with its
 * stack trace, so a failed export notification never reaches the code that published the event.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.form.ExportDistributionEvent;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.vo.notification.Notification;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ExportDistributionEventHandler {

	private final NotificationService notificationService;
	private static final Logger logger = LoggerFactory.getLogger(ExportDistributionEventHandler.class);

	@Inject
	public ExportDistributionEventHandler(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	@EventListener(ExportDistributionEvent.class)
	@Transactional
	public void ExportDistributionEventListener(ExportDistributionEvent event) {
		try {
			Notification notification = event.buildNotification();
			notificationService.send(notification);
		} catch (Exception e) {
			logger.error("Exception in ExportDistributionEventListener", e);
		}
	}

}
