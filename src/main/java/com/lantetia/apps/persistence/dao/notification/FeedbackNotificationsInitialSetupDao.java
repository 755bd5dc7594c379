/*
 * Contract for creating the initial feedback notifications of one company.
 */
package com.lantetia.apps.persistence.dao.notification;

public interface FeedbackNotificationsInitialSetupDao {
    public void initNotifications(Long companyId);
}
