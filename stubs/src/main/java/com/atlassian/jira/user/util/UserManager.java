// Stand-in for the host's user store: the users of jira-users.properties held in memory, with their passwords.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.event.user.UserDeletedEvent;
import com.atlassian.crowd.event.user.UserUpdatedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.user.ApplicationUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class UserManager {
	public static final String USERS_FILE = "/jira-users.properties";

	private final EventPublisher eventPublisher;
	private final Map<String, ApplicationUser> usersByKey = new ConcurrentHashMap<>();
	private final Map<String, String> passwords = new ConcurrentHashMap<>();

	public UserManager(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
		usersFile().forEach((name, fields) -> {
			if (name.isEmpty()) {
				return;
			}
			usersByKey.put(name, new ApplicationUser(name, name, field(fields, 1, name), field(fields, 2, null), true));
			passwords.put(name, field(fields, 0, ""));
		});
	}

	/** The users file: user name -> its fields (password, display name, e-mail, groups, time zone); key "" holds the extra groups. */
	public static Map<String, String[]> usersFile() {
		Properties properties = new Properties();
		try (InputStream in = UserManager.class.getResourceAsStream(USERS_FILE)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Map<String, String[]> users = new LinkedHashMap<>();
		new TreeMap<>(properties).forEach((k, v) -> {
			String key = k.toString().trim();
			if (key.startsWith("user.")) {
				users.put(key.substring(5).toLowerCase(), v.toString().split("\\|", -1));
			} else if (key.equals("groups")) {
				users.put("", new String[] {"", "", "", v.toString()});
			}
		});
		return users;
	}

	/** The trimmed field at index i, or the fallback when it is missing or blank. */
	public static String field(String[] fields, int i, String fallback) {
		return fields.length > i && !fields[i].isBlank() ? fields[i].trim() : fallback;
	}

	public ApplicationUser getUserByKey(String key) {
		return key == null ? null : usersByKey.get(key);
	}

	public ApplicationUser getUserByName(String name) {
		if (name == null) {
			return null;
		}
		return usersByKey.values().stream().filter(u -> u.getUsername().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	/** The host's sign-in check: true when the user exists, is active and the password matches. */
	public boolean checkPassword(String username, String password) {
		ApplicationUser user = getUserByName(username);
		return user != null && user.isActive() && password != null && password.equals(passwords.get(user.getKey()));
	}

	/** Adds a user (its key is the lower-case user name). */
	public ApplicationUser createUser(String username, String password, String displayName, String email) {
		// Publishes no event, unlike Jira, where adding a user raises Crowd's UserCreatedEvent.
		String key = username.toLowerCase();
		ApplicationUser user = new ApplicationUser(key, username, displayName, email, true);
		usersByKey.put(key, user);
		passwords.put(key, password);
		return user;
	}

	/** Replaces the stored user of the same key and publishes {@link UserUpdatedEvent}. */
	public void updateUser(ApplicationUser user) {
		usersByKey.put(user.getKey(), user);
		eventPublisher.publish(new UserUpdatedEvent(user));
	}

	/** Removes the user and publishes {@link UserDeletedEvent}. */
	public void removeUser(ApplicationUser user) {
		// Group memberships stay in GroupManager; in Jira, removing a user also ends its
		// memberships.
		if (usersByKey.remove(user.getKey()) != null) {
			passwords.remove(user.getKey());
			eventPublisher.publish(new UserDeletedEvent(user.getUsername()));
		}
	}
}
