package com.lantetia.apps.rest.v1.feedback;

import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.rest.v1.settings.Users;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.feedback.FeedbackFixture.*;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.*;

/** FB-1 and the rules on feedback: give, list, edit, share, delete; who sees a private note; no feedback to oneself. */
class FeedbackResourceTest {

	/** FB-1: alice gives bob feedback; bob finds it received, alice given; alice edits, re-shares and deletes it. */
	@Test
	void giveListUpdateShareDelete() {
		user("alice");
		long bob = user("bob");
		long carol = user("carol");
		String text = unique("Great review");
		JsonNode given = give("alice", bob, text, SHARED_WITH_ALL);
		long id = given.path("id").asLong();
		// The reply carries the message as an editor document, so only containment of the text is
		// checked.
		assertTrue(given.path("message").asText().contains(text), given.toString());

		RunningHost.Reply received = call("bob", "GET", "/feedback/list?feedbackType=1&pageSize=100", null);
		assertEquals(200, received.status, received.body);
		assertTrue(listed(received.json(), id), received.body);
		RunningHost.Reply mine = call("alice", "GET", "/feedback/list?feedbackType=2&pageSize=100", null);
		assertTrue(listed(mine.json(), id), mine.body);

		// The update sends the whole body again, receiver and visibility included, not just the
		// new text.
		RunningHost.Reply updated = call("alice", "PUT", "/feedback/" + id, feedbackBody(bob, text + " edited", SHARED_WITH_ALL));
		assertEquals(200, updated.status, updated.body);
		RunningHost.Reply read = call("bob", "GET", "/feedback/get/" + id, null);
		assertEquals(200, read.status, read.body);
		assertTrue(read.json().path("message").asText().contains(text + " edited"), read.body);

		// Visibility 3 is SHARED_WITH_SELECTED. Carol is the selected user, so she can now read
		// it, as the next check shows.
		RunningHost.Reply shared = call("alice", "PUT", "/feedback/" + id + "/sharing",
				"{\"visibility\":3,\"sharedUsers\":[{\"id\":" + carol + "}]}");
		assertEquals(200, shared.status, shared.body);
		assertEquals(3, shared.json().path("visibility").asLong());
		assertEquals(200, call("carol", "GET", "/feedback/get/" + id, null).status);

		RunningHost.Reply deleted = call("alice", "DELETE", "/feedback/" + id, null);
		assertEquals(200, deleted.status, deleted.body);
		// A deleted feedback reads as 400, like one the caller may not see.
		assertEquals(400, call("alice", "GET", "/feedback/get/" + id, null).status);
	}

	/** Rule: a private note is seen by its author only, not by the person it is about nor a third user. */
	@Test
	void privateNoteIsSeenByItsAuthorOnly() {
		user("alice");
		long bob = user("bob");
		user("carol");
		long id = give("alice", bob, unique("Private note"), SHARED_WITH_NONE).path("id").asLong();
		assertEquals(200, call("alice", "GET", "/feedback/get/" + id, null).status);
		// Even the receiver is refused a private note.
		assertEquals(400, call("bob", "GET", "/feedback/get/" + id, null).status);
		assertEquals(400, call("carol", "GET", "/feedback/get/" + id, null).status);
		// The note must not show in bob's list either, not only on direct access.
		assertFalse(listed(call("bob", "GET", "/feedback/list?feedbackType=1&pageSize=100", null).json(), id));
		assertTrue(listed(call("alice", "GET", "/feedback/list?feedbackType=5&pageSize=100", null).json(), id));
	}

	/** Rule: nobody gives feedback to themselves; an empty message is refused. */
	@Test
	void feedbackToOneselfOrEmptyIsRefused() {
		long alice = user("alice");
		long bob = user("bob");
		RunningHost.Reply self = call("alice", "POST", "/feedback", feedbackBody(alice, unique("Me"), SHARED_WITH_ALL));
		assertEquals(400, self.status, self.body);
		// Giving feedback to oneself is reported under the "receiver" field.
		assertTrue(self.json().path("errors").has("receiver"), self.body);
		RunningHost.Reply empty = call("alice", "POST", "/feedback", feedbackBody(bob, "", SHARED_WITH_ALL));
		assertEquals(400, empty.status, empty.body);
		assertTrue(empty.json().path("errors").has("message"), empty.body);
	}

	/** Rule: a user whose role has the feedback menu switched off cannot open a feedback shared with everyone. */
	@Test
	void roleWithoutFeedbackMenuCannotViewFeedback() {
		user("alice");
		long bob = user("bob");
		// Copying the USER role's permissions leaves the feedback menu switch as the only
		// difference from an ordinary user.
		RunningHost.Reply role = call("admin", "POST", "/directory/role",
				"{\"label\":\"" + Users.unique("NoFeedback") + "\",\"copyPermRoleId\":" + Users.roleId("USER") + "}");
		assertEquals(200, role.status, role.body);
		long roleId = role.json().path("id").asLong();
		assertEquals(200, call("admin", "PUT", "/role-permissions/" + roleId + "/prm_feed_show_menu/update?permission=false", null).status);
		String dave = Users.jiraUser("dave", "staff");
		RunningHost.Reply added = call("admin", "POST", "/directory/users", "{\"accountId\":\"" + dave + "\",\"key\":\"" + dave
				+ "\",\"username\":\"" + dave + "\",\"displayName\":\"" + dave + "\",\"role\":{\"id\":" + roleId + "}}");
		assertEquals(200, added.status, added.body);
		long id = give("alice", bob, unique("Public praise"), SHARED_WITH_ALL).path("id").asLong();
		// Sharing with all does not override the role: dave is still refused.
		assertEquals(400, call(dave, "GET", "/feedback/get/" + id, null).status);
	}
}
