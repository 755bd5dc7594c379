package com.lantetia.apps.rest.v1.settings;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;

import java.util.concurrent.atomic.AtomicInteger;

import static host.RunningHost.call;

/** People for the settings and calendar tests: fresh Jira users of the host, made app users the way the admin adds them. */
public final class Users {
	/**
	 * The counter keeps names unique within the JVM even when two calls get the same nanoTime
	 * remainder.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();

	private Users() {
	}

	public static String unique(String prefix) {
		// For example, unique("Org") gives "Org-48213-7": the nanoTime remainder mod 100000, then
		// the sequence number. A negative nanoTime gives a minus sign after the hyphen.
		return prefix + "-" + System.nanoTime() % 100000 + "-" + SEQ.incrementAndGet();
	}

	/** A new Jira user (password = name) in the given group; not yet an app user. */
	public static String jiraUser(String prefix, String group) {
		String name = unique(prefix);
		// The name doubles as password, display name and mail local part.
		ApplicationUser user = RunningHost.bean(UserManager.class).createUser(name, name, name, name + "@example.com");
		RunningHost.bean(GroupManager.class).addUserToGroup(user, group);
		return name;
	}

	/** A new Jira user added by the admin as an app user with the USER role (POST /directory/users); returns its name. */
	public static String appUser(String prefix) {
		String name = jiraUser(prefix, "staff");
		// The role id is looked up by name, not hard-coded. Any status but 200 throws here, so the
		// test fails at setup rather than later.
		RunningHost.Reply created = call("admin", "POST", "/directory/users", "{\"accountId\":\"" + name + "\",\"key\":\"" + name
				+ "\",\"username\":\"" + name + "\",\"displayName\":\"" + name + "\",\"role\":{\"id\":" + roleId("USER") + "}}");
		if (created.status != 200) {
			throw new IllegalStateException("adding " + name + ": " + created);
		}
		return name;
	}

	public static long roleId(String name) {
		// A linear scan of the role picker; an unknown role name throws.
		for (JsonNode role : call("admin", "GET", "/directory/role/picker", null).json()) {
			if (name.equals(role.path("name").asText())) {
				return role.path("id").asLong();
			}
		}
		throw new IllegalStateException("no role " + name);
	}
}
