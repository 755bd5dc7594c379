/*
 * Covers cycles through the objective-cycles endpoints and the public okr endpoint, including the
 * refusals for bad dates, users without rights, closed cycles and a missing licence. The static
 * cycle builder and addAppUser are also used by the other OKR tests, which build their cycle
 * bodies the same way. All tests share the running host, so each cycle gets its own title, and the
 * picker checks search by that title.
 */
package com.lantetia.apps.rest.v1.objective;

import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.UserService;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OKR-14 cycles through ObjectiveCycleResource, OKR-23 the public cycle API, and the cycle rules (dates, permissions). */
class OkrMoreCyclesTest {
	/**
	 * A JSON fragment with a grading type and a grading setting that is itself a JSON string, so
	 * its inner quotes are escaped for both Java and the outer JSON.
	 */
	static final String GRADING = "\"gradingType\":1,\"gradingSetting\":\"{\\\"start\\\":\\\"No\\\",\\\"end\\\":\\\"Yes\\\",\\\"size\\\":10}\"";

	static String cycle(String title, String start, String due) {
		// Title and dates go into the JSON unescaped, so they must not contain quotes or
		// backslashes.
		return "{\"title\":\"" + title + "\",\"startDate\":\"" + start + "\",\"dueDate\":\"" + due + "\"," + GRADING + "}";
	}

	/** Adds a user to the app as the admin does (directory user create), with the app's USER role. */
	static void addAppUser(String key) {
		// Posts only when no user with that account id exists, so calling this again in another
		// test does not create a second user.
		if (RunningHost.bean(UserService.class).findByAccountId(null, key) == null) {
			// The key serves as account id, key, username and display name alike.
			RunningHost.Reply added = call("admin", "POST", "/directory/users", "{\"accountId\":\"" + key + "\",\"key\":\"" + key
					+ "\",\"username\":\"" + key + "\",\"displayName\":\"" + key + "\",\"role\":{\"id\":2}}");
			assertEquals(200, added.status, added.body);
		}
	}

	@Test
	void adminCreatesEditsClosesArchivesRestoresAndDeletesACycle() {
		RunningHost.get();
		RunningHost.Reply added = call("admin", "POST", "/objective-cycles", cycle("Cycles job one", "2026-11-01", "2027-01-31"));
		assertEquals(200, added.status, added.body);
		long id = added.json().path("id").asLong();
		assertEquals(1, added.json().path("status").asInt(), "a cycle that has started is active");

		RunningHost.Reply edited = call("admin", "PUT", "/objective-cycles/" + id, cycle("Cycles job one edited", "2026-11-01", "2027-02-28"));
		assertEquals(200, edited.status, edited.body);
		JsonNode found = call("admin", "GET", "/objective-cycles/find-by-id/" + id, null).json();
		assertEquals("Cycles job one edited", found.path("title").asText());
		assertEquals("2027-02-28", found.path("dueDate").asText());
		assertTrue(call("admin", "GET", "/objective-cycles/picker?query=Cycles%20job%20one", null).body.contains("Cycles job one edited"));
		// This endpoint answers with the bare text "true", not with JSON.
		assertEquals("true", call("admin", "GET", "/objective-cycles/" + id + "/checkActionAllowedInCycle?action=1", null).body);

		// Close, archive and restore each return the cycle; its status reads 3 after close, 5
		// after archive and 3 again after restore.
		assertEquals(3, call("admin", "PUT", "/objective-cycles/" + id + "/close", null).json().path("status").asInt());
		assertEquals(5, call("admin", "PUT", "/objective-cycles/" + id + "/archive-restore/true", null).json().path("status").asInt());
		assertEquals(3, call("admin", "PUT", "/objective-cycles/" + id + "/archive-restore/false", null).json().path("status").asInt());

		RunningHost.Reply deleted = call("admin", "DELETE", "/objective-cycles/" + id, null);
		assertEquals(200, deleted.status, deleted.body);
		// After the delete, the lookup by id answers 400.
		assertEquals(400, call("admin", "GET", "/objective-cycles/find-by-id/" + id, null).status);
	}

	@Test
	void aCycleThatEndsBeforeItStartsIsRefused() {
		RunningHost.get();
		RunningHost.Reply refused = call("admin", "POST", "/objective-cycles", cycle("Cycles backwards", "2027-03-01", "2027-02-28"));
		assertEquals(400, refused.status, refused.body);
		// The refusal names startDate under errors, and the picker check shows the cycle was not
		// stored.
		assertTrue(refused.json().path("errors").has("startDate"), refused.body);
		assertFalse(call("admin", "GET", "/objective-cycles/picker?query=Cycles%20backwards", null).body.contains("Cycles backwards"));
	}

	@Test
	void onlyUsersWhoManageOkrSettingsChangeCycles() {
		RunningHost.get();
		// carol is a plain app user, created if missing.
		addAppUser("carol");
		RunningHost.Reply byUser = call("carol", "POST", "/objective-cycles", cycle("Cycles by carol", "2026-11-01", "2027-01-31"));
		assertEquals(400, byUser.status, byUser.body);
		// A refusal for the user's rights comes as errorMessages rather than as field errors.
		assertTrue(byUser.json().path("errorMessages").size() > 0, byUser.body);
		assertFalse(call("admin", "GET", "/objective-cycles/picker?query=Cycles%20by%20carol", null).body.contains("Cycles by carol"));
	}

	@Test
	void aClosedCycleTakesNoNewObjectives() {
		RunningHost.get();
		long id = call("admin", "POST", "/objective-cycles", cycle("Cycles closed", "2026-11-01", "2027-01-31")).json().path("id").asLong();
		assertEquals(200, call("admin", "PUT", "/objective-cycles/" + id + "/close", null).status);
		// The objective names the closed cycle, and the refusal is expected as field errors.
		RunningHost.Reply refused = call("admin", "POST", "/objectives",
				"{\"title\":\"Cycles late objective\",\"type\":2,\"owner\":{\"id\":1},\"objectiveCycle\":{\"id\":" + id + "}}");
		assertEquals(400, refused.status, refused.body);
		assertTrue(refused.json().path("errors").size() > 0, refused.body);
	}

	@Test
	void publicCycleApiIsBehindTheLicence() {
		RunningHost.get();
		long id = call("admin", "POST", "/objective-cycles", cycle("Cycles public", "2026-11-01", "2027-01-31")).json().path("id").asLong();
		RunningHost.Reply reply = call("admin", "GET", "/okr/objective-cycle?id=" + id, null);
		assertEquals(400, reply.status, reply.body);
		// the licence answer comes alone, before the permission and cycle checks
		assertEquals(RunningHost.bean(I18n.class).getText("com.lantetia.apps.core.license.errors.noLicense"),
				reply.json().path("errorMessages").path(0).asText());
		// Exactly one message shows that no later check added one of its own.
		assertEquals(1, reply.json().path("errorMessages").size(), reply.body);
	}
}
