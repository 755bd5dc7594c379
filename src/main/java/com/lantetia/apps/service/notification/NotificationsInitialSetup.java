/*
 * Prepares the notification settings for a company given its id.
 */
package com.lantetia.apps.service.notification;

public interface NotificationsInitialSetup {

    void initNotifications(Long companyId);
}
