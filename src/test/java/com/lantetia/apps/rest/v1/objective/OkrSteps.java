package com.lantetia.apps.rest.v1.objective;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;

import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicLong;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Steps the OKR tests share: an open cycle of their own, an ordinary app user, objectives and key results. */
public final class OkrSteps {
	/**
	 * Starting from the clock means titles differ between runs against the same host, and the
	 * atomic counter keeps them apart within a run.
	 */
	private static final AtomicLong SEQ = new AtomicLong(System.nanoTime() % 100000);
	private static Long cycleId;
	private static Long carolId;

	private OkrSteps() {
	}

	public static String unique(String prefix) {
		// For example "Dated 4213".
		return prefix + " " + SEQ.incrementAndGet();
	}

	/** An active cycle from a month ago to two months ahead, made by the admin. */
	static synchronized long cycle() {
		// The cycle is created once and then shared by every OKR test in the JVM; the method is
		// synchronized so that parallel tests cannot create two.
		if (cycleId == null) {
			// The running host is fetched before the first call is made.
			RunningHost.get();
			LocalDate today = LocalDate.now();
			// The window runs from 30 days back to 60 days ahead, so today always falls inside it.
			// gradingSetting is a JSON string nested in JSON, hence the double escaping.
			RunningHost.Reply cycle = call("admin", "POST", "/objective-cycles", "{\"title\":\"" + unique("Okr cycle")
					+ "\",\"startDate\":\"" + today.minusDays(30) + "\",\"dueDate\":\"" + today.plusDays(60) + "\",\"gradingType\":1,\"gradingSetting\":\"{\\\"start\\\":\\\"No\\\",\\\"end\\\":\\\"Yes\\\",\\\"size\\\":10}\"}");
			assertEquals(200, cycle.status, cycle.body);
			cycleId = cycle.json().path("id").asLong();
		}
		return cycleId;
	}

	/** carol as an ordinary app user (role USER), added by the admin the way the directory page does. */
	static synchronized long carol() {
		// The result of the add is not asserted: if carol already exists, the lookup by key still
		// finds her, and only that lookup has to succeed.
		if (carolId == null) {
			RunningHost.get();
			RunningHost.Reply added = call("admin", "POST", "/directory/users", "{\"key\":\"carol\",\"accountId\":\"carol\","
					+ "\"username\":\"carol\",\"displayName\":\"Carol\",\"firstName\":\"Carol\",\"lastName\":\"C\","
					+ "\"email\":\"carol@example.com\",\"status\":1,\"role\":{\"id\":2}}");
			RunningHost.Reply found = call("admin", "GET", "/directory/users/key/carol", null);
			// Both replies go into the message, so a failed add can be seen when the lookup fails.
			assertEquals(200, found.status, added + " / " + found);
			carolId = found.json().path("id").asLong();
		}
		return carolId;
	}

	static long adminId() {
		RunningHost.get();
		return call("admin", "GET", "/directory/users/key/admin", null).json().path("id").asLong();
	}

	/** An individual objective of the user, in the test cycle; returns the created objective. */
	static JsonNode objective(String user, long ownerId, String title) {
		RunningHost.Reply added = call(user, "POST", "/objectives", "{\"title\":\"" + title + "\",\"owner\":{\"id\":" + ownerId
				+ "},\"type\":0,\"objectiveCycle\":{\"id\":" + cycle() + "}}");
		assertEquals(200, added.status, added.body);
		// The create reply wraps the objective under "objective", unlike the key-result reply,
		// which is returned whole.
		return added.json().path("objective");
	}

	public static JsonNode objective(String title) {
		return objective("admin", adminId(), title);
	}

	/** A metric key result from 0 to target with the given weight. */
	public static JsonNode metricKr(long objectiveId, String title, double target, double weight) {
		RunningHost.Reply added = call("admin", "POST", "/key-results", "{\"title\":\"" + title + "\",\"type\":0,"
				+ "\"originalValue\":0,\"targetValue\":" + target + ",\"weightage\":" + weight + ",\"objective\":{\"id\":" + objectiveId + "}}");
		assertEquals(200, added.status, added.body);
		return added.json();
	}

	public static JsonNode get(String path) {
		RunningHost.Reply reply = call("admin", "GET", path, null);
		assertEquals(200, reply.status, reply.body);
		return reply.json();
	}
}
