/*
 * Drives one objective at a time through the running host's REST API, signed in as the admin. Each
 * test creates a fresh objective with OkrSteps in the shared test cycle, using a counter-suffixed
 * title, so the tests do not depend on each other's order. Changes go through call, and reads go
 * through OkrSteps.get, which itself asserts a 200 reply. Progress is compared as a double within
 * 0.001, and status as the integer the server returns.
 */
package com.lantetia.apps.rest.v1.objective;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.objective.OkrSteps.get;
import static com.lantetia.apps.rest.v1.objective.OkrSteps.objective;
import static com.lantetia.apps.rest.v1.objective.OkrSteps.unique;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OKR-1, 3, 4, 5, 8: an objective's own page: create/edit/delete, lifecycle, alignment, check-ins, comments. */
class OkrObjectiveTest {

	/** OKR-1: create, open (by id and by serial number), edit, see sharing and actions, delete. */
	@Test
	void createViewEditDelete() {
		// objective returns the objective node nested inside the create reply, so id, status and
		// srNo are read from that node and not from the reply's top level.
		JsonNode created = objective(unique("Grow revenue"));
		long id = created.path("id").asLong();
		assertEquals(30, created.path("status").asInt(), "a new objective in a running cycle is READY");

		String title = unique("Grow revenue fast");
		RunningHost.Reply edited = call("admin", "PUT", "/objectives/" + id, "{\"title\":\"" + title + "\"}");
		assertEquals(200, edited.status, edited.body);
		assertEquals(title, get("/objectives/" + id).path("title").asText());
		// The details path is keyed by the serial number, not the id, so this checks that both
		// lookups reach the same edited record.
		assertEquals(title, get("/objectives/" + created.path("srNo").asLong() + "/details").path("title").asText());
		assertEquals(0, get("/objectives/shared-users/" + id).size());
		assertTrue(get("/objectives/" + id + "/ui-action").path("canDelete").asBoolean());

		assertEquals(200, call("admin", "DELETE", "/objectives/" + id, null).status);
		// The deleted objective is read with call rather than get, because get would itself fail
		// on the 400 the server now sends for that id.
		assertEquals(400, call("admin", "GET", "/objectives/" + id, null).status);
	}

	/** OKR-3: abandon, reopen, close; clone copies the objective and its key results, without their progress. */
	@Test
	void lifecycle() {
		long id = objective(unique("Ship v2")).path("id").asLong();
		// Adds a metric key result from 0 to 10 with weight 1; the check-in further down sets it
		// to 4, so the original has progress before it is cloned.
		long krId = OkrSteps.metricKr(id, unique("Modules done"), 10, 1).path("id").asLong();

		RunningHost.Reply abandoned = call("admin", "POST", "/objectives/" + id + "/abandon/true", "{\"objective\":{\"id\":" + id + "},\"comment\":\"dropped\"}");
		assertEquals(200, abandoned.status, abandoned.body);
		// 70 is the status the server reports after the abandon call; reopening must bring it back
		// to 30, the READY value seen at creation.
		assertEquals(70, get("/objectives/" + id).path("status").asInt());
		assertEquals(200, call("admin", "PUT", "/objectives/" + id + "/reopen", null).status);
		assertEquals(30, get("/objectives/" + id).path("status").asInt());
		// The key result is checked in before closing so that the clone has progress to leave
		// behind: 4 of 10 here, yet the copied key result and the copy itself must both read 0.
		assertEquals(200, call("admin", "POST", "/key-results/punch-in?id=" + krId + "&objectiveId=" + id + "&krType=0&currentMetricValue=4", "{}").status);
		RunningHost.Reply closed = call("admin", "PUT", "/objectives/" + id + "/close", "{\"objective\":{\"id\":" + id + "},\"comment\":\"done\"}");
		assertEquals(200, closed.status, closed.body);
		assertEquals(50, get("/objectives/" + id).path("status").asInt());

		String copyTitle = unique("Ship v2 again");
		RunningHost.Reply clone = call("admin", "POST", "/objectives/" + id + "/clone?cloneKeyResults=true", "{\"id\":" + id + ",\"title\":\"" + copyTitle + "\"}");
		assertEquals(200, clone.status, clone.body);
		// Unlike objective creation, which nests the new object, the clone reply carries the
		// copy's id at its top level.
		long copy = clone.json().path("id").asLong();
		assertEquals(copyTitle, get("/objectives/" + copy).path("title").asText());
		JsonNode copiedKrs = get("/key-results/objectives/" + copy + "/obj-kr-list").path("content");
		assertEquals(1, copiedKrs.size());
		assertEquals(0.0, copiedKrs.get(0).path("progress").asDouble(), 0.001);
		assertEquals(0.0, get("/objectives/" + copy).path("progress").asDouble(), 0.001);
	}

	/** OKR-4: a child aligned to a parent shows in the parent's tree and carries its progress up; the link can go. */
	@Test
	void alignAndUnalign() {
		long parent = objective(unique("Company growth")).path("id").asLong();
		long child = objective(unique("Team growth")).path("id").asLong();
		// The server is first asked whether this pair may be linked; the same pair is then linked
		// with weight 2.
		assertTrue(get("/objectives/can-contribute-to?childObjectiveId=" + child + "&parentObjectiveId=" + parent).asBoolean());

		RunningHost.Reply link = call("admin", "POST", "/objectives/" + child + "/alignment", "{\"sourceObjective\":{\"id\":" + parent + "},\"weightage\":2}");
		assertEquals(200, link.status, link.body);
		JsonNode children = get("/objectives/" + parent + "/alignment-tree").path("children");
		assertEquals(1, children.size());
		assertEquals(child, children.get(0).path("linkObjective").path("id").asLong());

		assertEquals(200, call("admin", "POST", "/objectives/punch-in?id=" + child + "&progress=40", "{\"comment\":\"\"}").status);
		// The parent has no key results, so the child is its only input: 40 times weight 2,
		// divided by total weight 2, gives 40.
		assertEquals(40.0, get("/objectives/" + parent).path("progress").asDouble(), 0.001);

		// The link id from the alignment reply is deleted through the parent's path, after which
		// the parent's tree must have no children.
		long linkId = link.json().path("id").asLong();
		assertEquals(200, call("admin", "DELETE", "/objectives/" + parent + "/alignment/" + linkId, null).status);
		assertEquals(0, get("/objectives/" + parent + "/alignment-tree").path("children").size());
	}

	/** OKR-5: a check-in sets progress and status and keeps its comment; a grade is recorded. */
	@Test
	void punchIn() {
		long id = objective(unique("Hire team")).path("id").asLong();
		// A single check-in sets progress 35 and score 60 and carries a comment, which must then
		// appear as the first entry of the comments page.
		RunningHost.Reply punch = call("admin", "POST", "/objectives/punch-in?id=" + id + "&progress=35&score=60", "{\"comment\":\"hired three\"}");
		assertEquals(200, punch.status, punch.body);
		JsonNode obj = get("/objectives/" + id);
		assertEquals(35.0, obj.path("progress").asDouble(), 0.001);
		assertEquals(20, obj.path("status").asInt(), "IN PROGRESS after the first check-in");
		assertEquals("hired three", get("/objectives/" + id + "/comments").path("content").get(0).path("comment").asText());
		assertEquals(200, call("admin", "GET", "/objectives/" + id + "/progress-track-data", null).status);

		// The grade body is a JSON array of grade entries; the first entry of the grades list must
		// come back as 7.
		RunningHost.Reply graded = call("admin", "POST", "/objectives/" + id + "/grade", "[{\"grade\":7,\"okrType\":0}]");
		assertEquals(200, graded.status, graded.body);
		assertEquals(7.0, get("/objectives/" + id + "/grades").get(0).path("grade").asDouble(), 0.001);
	}

	/** OKR-8: add, edit, list and delete a comment. */
	@Test
	void comments() {
		long id = objective(unique("Cut costs")).path("id").asLong();
		RunningHost.Reply added = call("admin", "POST", "/objectives/" + id + "/comments", "{\"comment\":\"first thought\"}");
		assertEquals(200, added.status, added.body);
		// The comment id from the add reply is needed for both the edit path and the delete path.
		long commentId = added.json().path("id").asLong();

		RunningHost.Reply edited = call("admin", "PUT", "/objectives/" + id + "/comments/" + commentId, "{\"id\":" + commentId + ",\"comment\":\"second thought\"}");
		assertEquals(200, edited.status, edited.body);
		// Only one comment exists, so the first entry of the page content is the edited one.
		assertEquals("second thought", get("/objectives/" + id + "/comments").path("content").get(0).path("comment").asText());

		RunningHost.Reply deleted = call("admin", "DELETE", "/objectives/" + id + "/comments/" + commentId, null);
		assertEquals(200, deleted.status, deleted.body);
		assertEquals(0, get("/objectives/" + id + "/comments").path("content").size());
	}
}
