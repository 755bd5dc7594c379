/*
 * Checks the change history of objectives and key results and the OKR activity stream, through
 * REST calls on the running host. Its static helpers for a cycle, an objective and a key result
 * each assert a 200 reply and return the new id, and the clone and admin tests use them too.
 */
package com.lantetia.apps.rest.v1.objective;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OKR-13: the change history of an objective and the OKR activity stream. */
class OkrMoreHistoryTest {
	/** A company objective owned by admin in a new active cycle; returns its id. */
	static long objective(String title, long cycleId) {
		// The objective id is read from objective.id in the reply, unlike the cycle and key result
		// replies, which carry id at the top level.
		RunningHost.Reply added = call("admin", "POST", "/objectives",
				"{\"title\":\"" + title + "\",\"type\":2,\"owner\":{\"id\":1},\"objectiveCycle\":{\"id\":" + cycleId + "}}");
		assertEquals(200, added.status, added.body);
		return added.json().path("objective").path("id").asLong();
	}

	static long cycle(String title, String start, String due) {
		// The body comes from OkrMoreCyclesTest.cycle, so the cycle gets the same grading setting
		// as the cycles made there.
		RunningHost.Reply added = call("admin", "POST", "/objective-cycles", OkrMoreCyclesTest.cycle(title, start, due));
		assertEquals(200, added.status, added.body);
		return added.json().path("id").asLong();
	}

	/** A to-do key result owned by admin on the objective; returns its id. */
	static long keyResult(String title, long objectiveId) {
		RunningHost.Reply added = call("admin", "POST", "/key-results",
				"{\"title\":\"" + title + "\",\"type\":1,\"owner\":{\"id\":1},\"objective\":{\"id\":" + objectiveId + "}}");
		assertEquals(200, added.status, added.body);
		return added.json().path("id").asLong();
	}

	@Test
	void historyShowsTheCreationAndTheStreamShowsTheActivity() {
		RunningHost.get();
		long cycleId = cycle("History cycle", "2026-11-01", "2027-01-31");
		long id = objective("History objective", cycleId);

		RunningHost.Reply history = call("admin", "GET", "/objectives/" + id + "/history", null);
		assertEquals(200, history.status, history.body);
		String body = history.body;
		assertTrue(body.contains("History objective"), body);
		// the owner and the cycle read as names
		assertTrue(body.contains("Administrator"), body);
		assertTrue(body.contains("History cycle"), body);

		long krId = keyResult("History key result", id);
		RunningHost.Reply krHistory = call("admin", "GET", "/key-results/" + krId + "/history", null);
		assertEquals(200, krHistory.status, krHistory.body);
		assertTrue(krHistory.body.contains("History key result"), krHistory.body);

		// Reads the first page of at most 50 activities.
		JsonNode stream = call("admin", "GET", "/objectives/activity-stream?pageNumber=0&pageSize=50", null).json();
		boolean seen = false;
		for (JsonNode activity : stream.path("content")) {
			// |= keeps seen true once any entry has the objective's id and its title in the
			// entity.
			seen |= activity.path("entityId").asLong() == id && activity.path("entity").toString().contains("History objective");
		}
		assertTrue(seen, stream.toString());
	}
}
