/*
 * Contract for setting up a company's initial OKR notifications, by company id.
 */
package com.lantetia.apps.persistence.dao.notification;

public interface OkrNotificationsInitialSetupDao {
	void initNotifications(Long companyId);
}
