/*
 * Follows one comment through its life: alice gives bob feedback shared with all, bob comments,
 * edits and deletes the comment, and alice reads the list after each step. Edit and delete address
 * the comment by the feedback id and the comment id together.
 */
package com.lantetia.apps.rest.v1.feedback;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.feedback.FeedbackFixture.*;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.*;

/** FB-3: comments on a feedback. */
class FeedbackCommentResourceTest {

	/** FB-3: bob comments on feedback he received, edits and deletes the comment; alice lists it. */
	@Test
	void commentListEditDelete() {
		user("alice");
		long bob = user("bob");
		long feedback = give("alice", bob, unique("Nice demo"), SHARED_WITH_ALL).path("id").asLong();
		String text = unique("Thanks");
		// The text goes through msg, so it is sent as an ADF document inside a JSON string, the
		// same form the feedback message takes.
		RunningHost.Reply created = call("bob", "POST", "/feedback-comment/" + feedback, "{\"comment\":" + msg(text) + "}");
		assertEquals(200, created.status, created.body);
		long id = created.json().path("id").asLong();

		RunningHost.Reply list = call("alice", "GET", "/feedback-comment/" + feedback, null);
		assertEquals(200, list.status, list.body);
		assertTrue(list.body.contains(text), list.body);

		RunningHost.Reply edited = call("bob", "PUT", "/feedback-comment/" + feedback + "/" + id, "{\"comment\":" + msg(text + " more") + "}");
		assertEquals(200, edited.status, edited.body);
		assertTrue(call("alice", "GET", "/feedback-comment/" + feedback, null).body.contains(text + " more"));

		RunningHost.Reply deleted = call("bob", "DELETE", "/feedback-comment/" + feedback + "/" + id, null);
		assertEquals(200, deleted.status, deleted.body);
		// The edited text starts with the original text, so this one check shows that the edited
		// comment is gone as well.
		assertFalse(call("alice", "GET", "/feedback-comment/" + feedback, null).body.contains(text));
	}
}
