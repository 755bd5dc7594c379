// Stand-in for the host's application properties: string settings in memory, with defaults; a change publishes GeneralConfigurationUpdatedEvent.
package com.atlassian.jira.config.properties;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.web.action.admin.GeneralConfigurationUpdatedEvent;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class ApplicationProperties {
	/** The host's default user time zone id. */
	public static final String DEFAULT_TIME_ZONE = "jira.default.timezone";

	private final EventPublisher eventPublisher;
	private final Map<String, String> values = new ConcurrentHashMap<>();
	private final Map<String, String> defaults = Map.of(
			APKeys.JIRA_BASEURL, System.getProperty("host.baseurl", "http://localhost:" + Integer.getInteger("http.port", 2990) + "/jira"),
			APKeys.JIRA_LF_DATE_COMPLETE, "yyyy-MM-dd HH:mm",
			APKeys.JIRA_LF_DATE_DMY, "yyyy-MM-dd",
			DEFAULT_TIME_ZONE, System.getProperty("host.timezone", TimeZone.getDefault().getID()));

	public ApplicationProperties(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	/** The stored value, else the default. */
	public String getString(String key) {
		return values.getOrDefault(key, defaults.get(key));
	}

	public String getDefaultBackedString(String key) {
		return getString(key);
	}

	/** Stores the value (null restores the default) and publishes {@link GeneralConfigurationUpdatedEvent}. */
	public void setString(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		eventPublisher.publish(new GeneralConfigurationUpdatedEvent());
	}
}
