/*
 * Checks the server's refusals and derived values around objectives: blank titles, dates against
 * the cycle, what an ordinary user may do, and how a parent's progress is weighted from its key
 * results and aligned children. Refused requests go through call and expect a 400 with a field key
 * under errors in the JSON body. Accepted state is read back as the admin through OkrSteps.get.
 * The ordinary user is carol, created once by OkrSteps.carol and reused after that.
 */
package com.lantetia.apps.rest.v1.objective;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.objective.OkrSteps.get;
import static com.lantetia.apps.rest.v1.objective.OkrSteps.objective;
import static com.lantetia.apps.rest.v1.objective.OkrSteps.unique;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the OKR jobs rest on: titles, cycle dates, permissions, weighted roll-up through alignments. */
class OkrRulesTest {

	@Test
	void emptyTitleIsRefused() {
		// The title is a single space, so whitespace-only text must count as empty; owner and
		// cycle are valid, so only the title can cause the 400.
		RunningHost.Reply added = call("admin", "POST", "/objectives", "{\"title\":\" \",\"owner\":{\"id\":" + OkrSteps.adminId()
				+ "},\"type\":0,\"objectiveCycle\":{\"id\":" + OkrSteps.cycle() + "}}");
		assertEquals(400, added.status, added.body);
		assertTrue(added.json().path("errors").has("title"), added.body);
		long id = objective(unique("Keep my title")).path("id").asLong();
		// A key result with an empty title on an existing objective is refused the same way, with
		// its error also keyed title.
		RunningHost.Reply kr = call("admin", "POST", "/key-results", "{\"title\":\"\",\"type\":0,\"originalValue\":0,\"targetValue\":5,\"objective\":{\"id\":" + id + "}}");
		assertEquals(400, kr.status, kr.body);
		assertTrue(kr.json().path("errors").has("title"), kr.body);
	}

	/** Dates default to the cycle's; a start after the due date, or a cycle that does not exist, is refused. */
	@Test
	void cycleDates() {
		long cycle = OkrSteps.cycle();
		String owner = "\"owner\":{\"id\":" + OkrSteps.adminId() + "},\"type\":0,";
		long id = objective(unique("Dated")).path("id").asLong();
		// The objective was created without dates, so its due date, compared as text, must equal
		// the cycle's due date.
		assertEquals(get("/objective-cycles/" + cycle).path("dueDate").asText(), get("/objectives/" + id).path("dueDate").asText());

		// Here the start is a month after the due date, and the error must be keyed startDate.
		RunningHost.Reply backwards = call("admin", "POST", "/objectives", "{\"title\":\"" + unique("Backwards") + "\"," + owner
				+ "\"objectiveCycle\":{\"id\":" + cycle + "},\"startDate\":\"2026-03-01\",\"dueDate\":\"2026-02-01\"}");
		assertEquals(400, backwards.status, backwards.body);
		assertTrue(backwards.json().path("errors").has("startDate"), backwards.body);
		// The cycle id 987654 is expected to match no cycle, and the refusal must be keyed cycle.
		RunningHost.Reply noCycle = call("admin", "POST", "/objectives", "{\"title\":\"" + unique("Nowhere") + "\"," + owner
				+ "\"objectiveCycle\":{\"id\":987654}}");
		assertEquals(400, noCycle.status, noCycle.body);
		assertTrue(noCycle.json().path("errors").has("cycle"), noCycle.body);
	}

	/** An ordinary user keeps to their own individual objectives: no company objective, no edits to the admin's. */
	@Test
	void permissions() {
		long carol = OkrSteps.carol();
		long adminObjective = objective(unique("Admin only")).path("id").asLong();
		// carol's edit and delete of the admin's objective both get 400, and the title read back
		// afterwards must not have changed.
		assertEquals(400, call("carol", "PUT", "/objectives/" + adminObjective, "{\"title\":\"taken over\"}").status);
		assertEquals(400, call("carol", "DELETE", "/objectives/" + adminObjective, null).status);
		assertFalse(get("/objectives/" + adminObjective).path("title").asText().equals("taken over"));
		assertFalse(call("carol", "GET", "/objectives/" + adminObjective + "/ui-action", null).json().path("canEdit").asBoolean());

		// carol can still create an individual objective she owns; objective asserts the 200 for
		// it.
		objective("carol", carol, unique("Carol's own"));
		// The same body with type 2 in place of 0 is refused for carol.
		RunningHost.Reply company = call("carol", "POST", "/objectives", "{\"title\":\"" + unique("Carol's company") + "\",\"owner\":{\"id\":"
				+ carol + "},\"type\":2,\"objectiveCycle\":{\"id\":" + OkrSteps.cycle() + "}}");
		assertEquals(400, company.status, company.body);
	}

	/** A parent's progress is the weighted mean of its key results and aligned children; an abandoned child drops out. */
	@Test
	void weightedRollUpThroughAlignments() {
		long parent = objective(unique("Parent")).path("id").asLong();
		// The key result runs from 0 to 100 with weight 1, so a check-in value of 20 is 20
		// percent.
		long kr = OkrSteps.metricKr(parent, unique("Parent KR"), 100, 1).path("id").asLong();
		long child = objective(unique("Child")).path("id").asLong();
		assertEquals(200, call("admin", "POST", "/objectives/" + child + "/alignment", "{\"sourceObjective\":{\"id\":" + parent + "},\"weightage\":3}").status);

		assertEquals(200, call("admin", "POST", "/key-results/punch-in?id=" + kr + "&objectiveId=" + parent + "&krType=0&currentMetricValue=20", "{}").status);
		assertEquals(200, call("admin", "POST", "/objectives/punch-in?id=" + child + "&progress=60", "{}").status);
		// Worked case: the key result at 20 with weight 1 and the child at 60 with weight 3 give
		// (20 + 180) / 4 = 50.
		assertEquals((20 * 1 + 60 * 3) / 4.0, get("/objectives/" + parent).path("progress").asDouble(), 0.001);

		assertEquals(200, call("admin", "POST", "/objectives/" + child + "/abandon/true", "{\"objective\":{\"id\":" + child + "}}").status);
		// Once the child is abandoned only the key result counts, so the parent falls back to 20.
		assertEquals(20.0, get("/objectives/" + parent).path("progress").asDouble(), 0.001);
	}
}
