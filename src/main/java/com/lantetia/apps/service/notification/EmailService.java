/*
 * Sends one prepared EmailMessage; the delivery mechanism is left to implementations.
 */
package com.lantetia.apps.service.notification;

import com.lantetia.apps.vo.notification.EmailMessage;

public interface EmailService {

    void send(EmailMessage emailMessage);
}
