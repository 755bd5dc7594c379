package com.lantetia.apps.rest.v1.directory;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import static host.RunningHost.call;

/** Directory data for the tests: Jira users made app users the way the admin adds them, and unique names. */
final class People {
	/**
	 * Makes names unique within a run even when the nanoTime remainder repeats.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();
	private static final Map<String, Long> USERS = new HashMap<>();

	private People() {
	}

	static String unique(String prefix) {
		// For example, "Cal" with nanoTime ending in 48213 on the third call gives "Cal-48213-3".
		// The middle part has at most 5 digits.
		return prefix + "-" + System.nanoTime() % 100000 + "-" + SEQ.incrementAndGet();
	}

	/** The app user of this Jira user, added by the admin (POST /directory/users) with the given role the first time. */
	static synchronized long appUser(String name) {
		// HashMap.computeIfAbsent needs this lock. Each name is added at most once per run. If
		// addUser throws, nothing is stored and the next call tries again.
		return USERS.computeIfAbsent(name, People::addUser);
	}

	private static long addUser(String name) {
		RunningHost.get();
		RunningHost.Reply found = call("admin", "GET", "/directory/users/account-id/" + name, null);
		// An existing app user is reused. A 200 without a positive id counts as not found.
		if (found.status == 200 && found.json().path("id").asLong() > 0) {
			return found.json().path("id").asLong();
		}
		RunningHost.Reply created = call("admin", "POST", "/directory/users",
				"{\"accountId\":\"" + name + "\",\"key\":\"" + name + "\",\"username\":\"" + name + "\",\"displayName\":\"" + name
						+ "\",\"role\":{\"id\":" + roleId("USER") + "}}");
		if (created.status != 200) {
			throw new IllegalStateException("adding " + name + ": " + created);
		}
		return created.json().path("id").asLong();
	}

	/** Waits up to 10 s for a mail written by the stand-in mail server since the given time, to the address, holding the text. */
	static String mailed(long since, String to, String text) throws IOException, InterruptedException {
		// Mails come from the directory in the mail.dir property, or target/mail by default.
		Path dir = Paths.get(System.getProperty("mail.dir", "target/mail"));
		// 100 tries at 100 ms each gives the 10 s limit. It returns null when time runs out.
		for (int i = 0; i < 100; i++) {
			if (Files.isDirectory(dir)) {
				try (Stream<Path> files = Files.list(dir)) {
					for (Path file : (Iterable<Path>) files::iterator) {
						// Files written before the given time are skipped, so older mails to the
						// same address do not match.
						if (Files.getLastModifiedTime(file).toMillis() >= since) {
							String mail = Files.readString(file);
							if (mail.contains("To: " + to) && mail.contains(text)) {
								return mail;
							}
						}
					}
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	static long roleId(String name) {
		// Matches on the role's name, not its label.
		for (JsonNode role : call("admin", "GET", "/directory/role/picker", null).json()) {
			if (name.equals(role.path("name").asText())) {
				return role.path("id").asLong();
			}
		}
		throw new IllegalStateException("no role " + name);
	}

	static long team(String name) {
		RunningHost.Reply team = call("admin", "POST", "/directory/teams", "{\"name\":\"" + name + "\"}");
		if (team.status != 200) {
			throw new IllegalStateException("team " + name + ": " + team);
		}
		return team.json().path("id").asLong();
	}
}
