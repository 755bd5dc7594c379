package com.lantetia.apps.rest.v1.feedback;

import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.slack.FeedbackSlackService;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.lantetia.apps.rest.v1.feedback.FeedbackFixture.*;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.*;

/** FB-2: ask for feedback, answer it, withdraw it, top requesters; a request to oneself or without text is refused. */
class FeedbackRequestResourceTest {

	/**
	 * The reviewer is the one asked; feedbackFor is the user the feedback will be about.
	 */
	static String requestBody(long reviewer, long about, String message) {
		return "{\"message\":" + msg(message) + ",\"reviewer\":{\"id\":" + reviewer + "},\"feedbackFor\":{\"id\":" + about
				+ "},\"resourceType\":\"INDEPENDENT\",\"triggerSourceType\":1}";
	}

	static long ask(String asker, long reviewer, long about) {
		RunningHost.Reply created = call(asker, "POST", "/feedback-request", requestBody(reviewer, about, unique("How did I do")));
		assertEquals(200, created.status, created.body);
		return created.json().path("id").asLong();
	}

	/** FB-2: alice asks bob; bob sees the request and answers it on the page; the request then holds his feedback. */
	@Test
	void askAndAnswer() {
		long alice = user("alice");
		long bob = user("bob");
		long id = ask("alice", bob, alice);
		RunningHost.Reply seen = call("bob", "GET", "/feedback-request/get/" + id, null);
		assertEquals(200, seen.status, seen.body);

		// No receiver is sent; the server takes it from the request, which the receiver check
		// below proves.
		String answer = "{\"message\":" + msg(unique("Well done")) + ",\"feedbackRequest\":{\"id\":" + id + "},\"feedbackTag\":{\"id\":"
				+ tag() + "},\"visibility\":1,\"triggerSourceType\":8}";
		RunningHost.Reply given = call("bob", "POST", "/feedback", answer);
		assertEquals(200, given.status, given.body);
		assertEquals(alice, given.json().path("receiver").path("id").asLong(), given.body);
		assertTrue(responded(id), call("alice", "GET", "/feedback-request/get/" + id, null).body);
		assertTrue(listed(call("alice", "GET", "/feedback/list?feedbackType=1&pageSize=100", null).json(),
				given.json().path("id").asLong()));
	}

	/** FB-2: a request not answered yet is withdrawn by the one who asked. */
	@Test
	void withdraw() {
		long alice = user("alice");
		long carol = user("carol");
		long id = ask("alice", carol, alice);
		RunningHost.Reply deleted = call("alice", "DELETE", "/feedback-request/" + id, null);
		assertEquals(200, deleted.status, deleted.body);
		// A withdrawn request reads as 400, the same answer the app gives for any feedback the
		// caller may not read.
		assertEquals(400, call("alice", "GET", "/feedback-request/get/" + id, null).status);
	}

	/** FB-2: the admin sees the top requesters. */
	@Test
	void topRequesters() {
		long alice = user("alice");
		ask("alice", user("bob"), alice);
		RunningHost.Reply top = call("admin", "GET", "/feedback-request/created/top-users", null);
		assertEquals(200, top.status, top.body);
		assertTrue(top.body.contains("alice"), top.body);
	}

	/** Rule: nobody asks themselves for feedback; a request without text is refused. */
	@Test
	void requestToOneselfOrEmptyIsRefused() {
		long alice = user("alice");
		long bob = user("bob");
		RunningHost.Reply self = call("alice", "POST", "/feedback-request", requestBody(alice, alice, unique("Me")));
		assertEquals(400, self.status, self.body);
		// Asking oneself is reported under "feedbackBy", not under the "reviewer" field the body
		// sets.
		assertTrue(self.json().path("errors").has("feedbackBy"), self.body);
		// msg("") still sends a document, with an empty paragraph; the refusal must come from its
		// having no text.
		RunningHost.Reply empty = call("alice", "POST", "/feedback-request", requestBody(bob, alice, ""));
		assertEquals(400, empty.status, empty.body);
		assertTrue(empty.json().path("errors").has("message"), empty.body);
	}

	/** An answer given from Slack is linked to the request it answers (FeedbackSlackServiceImpl.createFeedback). */
	@Test
	void slackAnswerIsLinkedToTheRequest() {
		long alice = user("alice");
		long carol = user("carol");
		long id = ask("alice", carol, alice);
		// Carol was created just above, so the user is there.
		User reviewer = RunningHost.bean(UserService.class).findById(null, carol).get();
		try {
			// Called on the bean directly, as a Slack answer would be. The check below shows the
			// link is saved even when the call throws.
			RunningHost.bean(FeedbackSlackService.class).createFeedback(id, unique("From Slack"), 1L, tag(), List.of(), reviewer,
					"1.0", "C1");
		} catch (RuntimeException e) {
			// the confirmation back to Slack needs a Slack workspace; the feedback is saved before it
		}
		assertTrue(responded(id), call("alice", "GET", "/feedback-request/get/" + id, null).body);
	}

	private static boolean responded(long id) {
		JsonNode request = call("alice", "GET", "/feedback-request/get/" + id, null).json();
		// Accepts either field name: asBoolean(default) falls back to "responded" when
		// "isResponded" is missing.
		return request.path("isResponded").asBoolean(request.path("responded").asBoolean());
	}
}
