package com.lantetia.apps.rest.v1.feedback;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.feedback.FeedbackFixture.*;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.*;

/** FB-5: feedback tags and tag counts; tag names are unique whatever their case. */
class FeedbackTagResourceTest {

	/** FB-5: the admin adds, edits, disables, moves and deletes a tag. */
	@Test
	void manageTags() {
		String name = unique("Teamwork");
		RunningHost.Reply created = call("admin", "POST", "/feedback-tag", "{\"name\":\"" + name + "\",\"description\":\"d\",\"colorCode\":\"#00ff00\"}");
		assertEquals(200, created.status, created.body);
		long id = created.json().path("id").asLong();
		RunningHost.Reply updated = call("admin", "PUT", "/feedback-tag/" + id, "{\"name\":\"" + name + " 2\",\"description\":\"d\",\"colorCode\":\"#0000ff\"}");
		assertEquals(200, updated.status, updated.body);
		assertTrue(call("admin", "GET", "/feedback-tag?pageSize=100", null).body.contains(name + " 2"));
		// A disabled tag drops out of the active picker, as checked next.
		assertEquals(200, call("admin", "PUT", "/feedback-tag/" + id + "/enabledDisable/false", null).status);
		assertFalse(call("admin", "GET", "/feedback-tag/picker?isActive=true", null).body.contains(name + " 2"));
		assertEquals(200, call("admin", "PUT", "/feedback-tag/" + id + "/tagSequence/true", null).status);
		RunningHost.Reply deleted = call("admin", "DELETE", "/feedback-tag/" + id, null);
		assertEquals(200, deleted.status, deleted.body);
		assertFalse(call("admin", "GET", "/feedback-tag?pageSize=100", null).body.contains(name + " 2"));
	}

	/** Rule: a second tag of the same name, in another case, is refused. */
	@Test
	void duplicateTagNameIsRefused() {
		String name = unique("Ownership");
		assertEquals(200, call("admin", "POST", "/feedback-tag", "{\"name\":\"" + name + "\",\"colorCode\":\"#ff0000\"}").status);
		// Upper-casing changes only the case, unique suffix included, so the two names match when
		// case is ignored.
		RunningHost.Reply again = call("admin", "POST", "/feedback-tag", "{\"name\":\"" + name.toUpperCase() + "\",\"colorCode\":\"#ff0000\"}");
		assertEquals(400, again.status, again.body);
	}

	/** FB-5: the tag counts of the given tab count the user's feedback under its tag. */
	@Test
	void tagCounts() {
		user("alice");
		long bob = user("bob");
		give("alice", bob, unique("Clear notes"), SHARED_WITH_ALL);
		RunningHost.Reply counts = call("alice", "GET", "/feedback/2/tag-counts", null);
		assertEquals(200, counts.status, counts.body);
		// The first enabled tag is the one tag() attached to the feedback, so its count must
		// include it.
		String tagName = call("admin", "GET", "/feedback-tag/picker?isActive=true", null).json().path("content").get(0).path("name").asText();
		long count = 0;
		for (JsonNode c : counts.json()) {
			if (tagName.equals(c.path("name").asText())) {
				count = c.path("givenCount").asLong();
			}
		}
		// At least one rather than exactly one, since other tests add feedback under the same tag.
		assertTrue(count >= 1, counts.body);
	}
}
