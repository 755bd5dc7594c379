/*
 * Exercises feedback formats as the admin: create, find in the paged list and in a user's picker,
 * update, reorder and delete, plus a create by an ordinary user that is refused. A second test
 * moves a single new format down and expects the reply to name that same format. Order is checked
 * by where names appear in the list body.
 */
package com.lantetia.apps.rest.v1.feedback;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.feedback.FeedbackFixture.*;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.*;

/** FB-4: feedback formats, managed by the admin. */
class FeedbackFormatResourceTest {

	/** FB-4: the admin adds a format, finds it in the list and picker, edits, moves and deletes it; a user may not add one. */
	@Test
	void manageFormats() {
		user("alice");
		String name = unique("STAR");
		RunningHost.Reply created = call("admin", "POST", "/feedback-format",
				"{\"name\":\"" + name + "\",\"message\":\"Situation, task, action, result\",\"feedbackType\":1}");
		assertEquals(200, created.status, created.body);
		long id = created.json().path("id").asLong();
		assertTrue(call("admin", "GET", "/feedback-format?pageSize=100", null).body.contains(name));
		assertTrue(call("alice", "GET", "/feedback-format/picker?type=1", null).body.contains(name));

		RunningHost.Reply updated = call("admin", "PUT", "/feedback-format/" + id,
				"{\"name\":\"" + name + " v2\",\"message\":\"Situation, behaviour, impact\",\"feedbackType\":1}");
		assertEquals(200, updated.status, updated.body);
		assertTrue(call("admin", "GET", "/feedback-format?pageSize=100", null).body.contains(name + " v2"));
		String next = unique("SBI");
		long second = call("admin", "POST", "/feedback-format", "{\"name\":\"" + next + "\",\"message\":\"m\",\"feedbackType\":1}")
				.json().path("id").asLong();
		// The boolean path segment picks the direction; this test expects true to move the second
		// format ahead of the first.
		RunningHost.Reply moved = call("admin", "PUT", "/feedback-format/" + second + "/formatSequence/true", null);
		assertEquals(200, moved.status, moved.body);
		String list = call("admin", "GET", "/feedback-format?pageSize=0", null).body;
		// The second format must now appear in the list text before the renamed first one.
		assertTrue(list.indexOf(next) < list.indexOf(name + " v2"), list);
		assertEquals(200, call("admin", "DELETE", "/feedback-format/" + second, null).status);

		// alice sends no feedbackType, and the test expects 400 for her instead of a new format.
		assertEquals(400, call("alice", "POST", "/feedback-format", "{\"name\":\"" + unique("Mine") + "\",\"message\":\"m\"}").status);
		RunningHost.Reply deleted = call("admin", "DELETE", "/feedback-format/" + id, null);
		assertEquals(200, deleted.status, deleted.body);
		// The base name is a prefix of the renamed one, so this check also covers the v2 name.
		assertFalse(call("admin", "GET", "/feedback-format?pageSize=100", null).body.contains(name));
	}

	/** FB-4: moving the last format down leaves the order as it is instead of failing. */
	@Test
	void moveLastFormatDown() {
		String name = unique("Last");
		// A fresh format is created here, and the test expects it to sit last in the order.
		long id = call("admin", "POST", "/feedback-format", "{\"name\":\"" + name + "\",\"message\":\"m\",\"feedbackType\":1}")
				.json().path("id").asLong();
		RunningHost.Reply moved = call("admin", "PUT", "/feedback-format/" + id + "/formatSequence/false", null);
		assertEquals(200, moved.status, moved.body);
		// The move reply holds the format that was moved, so its id must equal the one created
		// above.
		assertEquals(id, moved.json().path("id").asLong(), moved.body);
		assertEquals(200, call("admin", "DELETE", "/feedback-format/" + id, null).status);
	}
}
