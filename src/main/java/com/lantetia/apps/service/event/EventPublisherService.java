/*
 * Declares how an application event, either a Spring event or any object, is published.
 */
package com.lantetia.apps.service.event;

import org.springframework.context.ApplicationEvent;

public interface EventPublisherService {
	void publishEvent(ApplicationEvent applicationEvent);

	void publishEvent(Object applicationEvent);
}
