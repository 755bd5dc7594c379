// Stand-in for the host's user preferences: string preferences per user in memory (time zone from jira-users.properties).
package com.atlassian.jira.user.preferences;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.user.UserPreferencesUpdatedEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class UserPreferencesManager {
	public static final String TIME_ZONE = "jira.user.timezone";
	public static final String LOCALE = "jira.user.locale";

	private final EventPublisher eventPublisher;
	/** User key -> preference key -> value. */
	private final Map<String, Map<String, String>> preferences = new ConcurrentHashMap<>();

	public UserPreferencesManager(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
		UserManager.usersFile().forEach((name, fields) -> {
			String zone = UserManager.field(fields, 4, null);
			if (!name.isEmpty() && zone != null) {
				preferences.computeIfAbsent(name, k -> new ConcurrentHashMap<>()).put(TIME_ZONE, zone);
			}
		});
	}

	public Preferences getExtendedPreferences(ApplicationUser user) {
		return new Preferences(user);
	}

	/** One user's preferences (no user: empty and read-only). */
	public class Preferences {
		private final ApplicationUser user;

		Preferences(ApplicationUser user) {
			this.user = user;
		}

		public String getString(String key) {
			return user == null ? null : preferences.getOrDefault(user.getKey(), Map.of()).get(key);
		}

		/** Stores the value (null removes it) and publishes {@link UserPreferencesUpdatedEvent}. */
		public void setString(String key, String value) {
			Map<String, String> values = preferences.computeIfAbsent(user.getKey(), k -> new ConcurrentHashMap<>());
			if (value == null) {
				values.remove(key);
			} else {
				values.put(key, value);
			}
			eventPublisher.publish(new UserPreferencesUpdatedEvent(user.getUsername()));
		}
	}
}
