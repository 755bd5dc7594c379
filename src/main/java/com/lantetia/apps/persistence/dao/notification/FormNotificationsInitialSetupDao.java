package com.lantetia.apps.persistence.dao.notification;

/**
 * The only input is the company id, and nothing is returned.
 */
public interface FormNotificationsInitialSetupDao {
	/**
	 * Sets up the default form notifications for one company.
	 */
	void initNotifications(Long companyId);
}
