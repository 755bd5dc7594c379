/*
 * Sends notifications and toggles event subscriptions for a single user or for the whole company
 * instance. Each toggle returns a ValidationResult, and a user's event settings are reported as
 * UserEventData.
 */
package com.lantetia.apps.service.notification;

import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.UserEventData;

public interface NotificationService {

	void send(Notification notification);

	ValidationResult unsubscribeUser(Long companyId, Long user, Long event);
 
	ValidationResult subscribeUser(Long companyId, Long user, Long event);
	
	ValidationResult subscribeInstance(Long companyId, Long event);
	 
	ValidationResult unsubscribeInstance(Long companyId, Long event);

	UserEventData getEventInfoForUser(Long companyId, Long user);

}
