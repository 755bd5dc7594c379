/*
 * A single method sets up a company's initial feedback notifications.
 */
package com.lantetia.apps.service.notification;

public interface FeedbackNotificationsInitialSetup {
    void initNotifications(Long companyId);
}
