/*
 * Declares one operation that sets up form notifications for a company id.
 */
package com.lantetia.apps.service.notification;

public interface FormNotificationsInitialSetup {

    public void initNotifications(Long companyId);
}
