package com.lantetia.apps.persistence.dao.notification;

/**
 * Contains methods of Notification related Initial Data.
 *
 */
public interface NotificationsInitialSetupDao {

    /**
     * Generates the initial data
     * @param companyId Id of the company
     */
    void initNotifications(Long companyId);
}
