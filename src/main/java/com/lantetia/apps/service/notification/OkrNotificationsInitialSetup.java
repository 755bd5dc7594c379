/*
 * Sets up notifications for one company, given its id.
 */
package com.lantetia.apps.service.notification;

public interface OkrNotificationsInitialSetup {
	void initNotifications(Long companyId);
}
