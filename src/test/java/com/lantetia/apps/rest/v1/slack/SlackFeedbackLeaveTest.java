/*
 * Drives the app's Slack interaction endpoint end to end: each test builds a Slack-shaped JSON
 * payload, posts it as a form as the admin, then polls the REST API or the leave service until the
 * command's effect appears. The feedback test creates a request over REST, answers it with a
 * view_submission whose private_metadata carries the request and reviewer ids, and finds the new
 * feedback by its unique text. It then comments on that feedback with a second submission. The
 * leave test checks that a backwards date range is refused, submits a valid one, and approves the
 * pending leave with a block_actions button.
 */
package com.lantetia.apps.rest.v1.slack;

import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.rest.v1.settings.Users;
import com.lantetia.apps.service.slack.LeaveCoreService;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SL-6 and SL-7: what Slack posts back when a user submits a dialog or presses a button, as LabsResource receives it.
 * The ids travel in the dialog's private_metadata and the button's block_id; a server user has no company id, so any
 * number stands for it. The commands finish on a worker thread, hence the waits.
 */
class SlackFeedbackLeaveTest {
	/**
	 * The endpoint is called with plain HTTP rather than through call, so the admin's Basic
	 * credentials are encoded once here and sent with each post.
	 */
	private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

	/**
	 * Wraps the JSON in one form field named payload, URL-encoded in UTF-8, and returns the raw
	 * response so callers can check status and body.
	 */
	private static HttpResponse<String> action(String payload) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + RunningHost.get().getPort()
						+ "/jira" + RunningHost.REST + "/labs/slack-service/message-action"))
				.header("Content-Type", "application/x-www-form-urlencoded").header("Authorization", ADMIN)
				.POST(HttpRequest.BodyPublishers.ofString("payload=" + URLEncoder.encode(payload, StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Returns the user's numeric directory id, which payloads and REST bodies use; SlackTest
	 * reuses it. A reply without an id gives 0.
	 */
	static long id(String user) {
		return call("admin", "GET", "/directory/users/account-id/" + user, null).json().path("id").asLong();
	}

	/**
	 * Polls at most 50 times with 200 ms sleeps, about 10 seconds, stopping early once true; the
	 * final check means a condition that turns true during the last sleep still counts.
	 */
	static boolean within10s(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(200);
		}
		return done.getAsBoolean();
	}

	/** SL-7: the reviewer answers a feedback request in Slack's dialog, then the asker comments on it in Slack. */
	@Test
	void feedbackAnsweredAndCommentedFromSlack() throws Exception {
		RunningHost.get();
		String asker = Users.appUser("asker");
		long askerId = id(asker);
		// message is itself a JSON document held as a string, hence the double escaping; the admin
		// is the reviewer and the asker the subject.
		RunningHost.Reply request = call(asker, "POST", "/feedback-request", "{\"message\":\"{\\\"type\\\":\\\"doc\\\",\\\"version\\\":1,"
				+ "\\\"content\\\":[{\\\"type\\\":\\\"paragraph\\\",\\\"content\\\":[{\\\"type\\\":\\\"text\\\",\\\"text\\\":\\\"How did I do\\\"}]}]}\","
				+ "\"reviewer\":{\"id\":" + id("admin") + "},\"feedbackFor\":{\"id\":" + askerId + "},\"resourceType\":\"INDEPENDENT\",\"triggerSourceType\":1}");
		assertEquals(200, request.status, request.body);
		// Takes the first active feedback tag, so at least one tag must be active or get(0) yields
		// null and the next path call throws.
		long tag = call("admin", "GET", "/feedback-tag/picker?isActive=true", null).json().path("content").get(0).path("id").asLong();
		String answer = Users.unique("Answer from Slack");
		// private_metadata splits on ~ as feedbackReq, company 1, request id, reviewer id, two
		// empty fields, message ts 1.0, channel C1; the state picks visibility option 1, the tag
		// above and no label.
		assertEquals(200, action("{\"type\":\"view_submission\",\"view\":{\"private_metadata\":\"feedbackReq~1~" + request.json().path("id").asLong()
				+ "~" + id("admin") + "~~~1.0~C1\",\"state\":{\"values\":{\"slack_block_action\":{\"slack_respond_action\":{\"value\":\"" + answer
				+ "\"}},\"visibility_type_select\":{\"visibility_type_action\":{\"selected_option\":{\"value\":\"visibility_type_1\"}}},"
				+ "\"tag_type_select\":{\"tag_type_action\":{\"selected_option\":{\"value\":\"tag_type_" + tag + "\"}}},"
				+ "\"label_type_select\":{\"label_type_action\":{}}}}}}").statusCode());
		// A one-element array, because the lambda can only capture effectively final locals; 0
		// means not found yet.
		long[] feedback = {0};
		assertTrue(within10s(() -> {
			// Received feedback (feedbackType=1) as the asker sees it; if several items contain
			// the answer, the last one wins.
			for (JsonNode item : call(asker, "GET", "/feedback/list?feedbackType=1&pageSize=100", null).json().path("content")) {
				if (item.path("message").asText().contains(answer)) {
					feedback[0] = item.path("id").asLong();
				}
			}
			return feedback[0] != 0;
		}), "the answer is not among the asker's received feedback");

		String comment = Users.unique("Comment from Slack");
		// This private_metadata is feedback~1~feedback id~asker id, and the comment text sits
		// under slack_comment_action.
		assertEquals(200, action("{\"type\":\"view_submission\",\"view\":{\"private_metadata\":\"feedback~1~" + feedback[0] + "~" + askerId
				+ "\",\"state\":{\"values\":{\"slack_block_action\":{\"slack_comment_action\":{\"value\":\"" + comment + "\"}}}}}}").statusCode());
		assertTrue(within10s(() -> call("admin", "GET", "/feedback-comment/" + feedback[0], null).body.contains(comment)));
	}

	/** SL-6: a leave asked for in Slack's dialog reaches the leave module, and the approver's button approves it. */
	@Test
	void leaveRequestedAndApprovedFromSlack() throws Exception {
		RunningHost.get();
		long user = id(Users.appUser("leaver"));
		LeaveCoreService leaves = RunningHost.bean(LeaveCoreService.class);
		// The two %s take start and end date; private_metadata names company 1, the user as owner
		// and a placeholder approver.
		String dialog = "{\"type\":\"view_submission\",\"view\":{\"private_metadata\":\"leave~1~1~" + user + "~approver~x\",\"state\":{\"values\":{"
				+ "\"leave_start_date\":{\"start_date_action\":{\"selected_date\":\"%s\"}},\"leave_end_date\":{\"end_date_action\":{\"selected_date\":\"%s\"}},"
				+ "\"leave_type_select\":{\"leave_type_action\":{\"selected_option\":{\"value\":\"leave_type_1\"}}},"
				+ "\"leave_reason\":{\"leave_reason_action\":{\"value\":\"Trip\"}}}}}}";
		// End before start is answered at once with a body naming leave_start_date, the field
		// Slack marks in the dialog.
		HttpResponse<String> backwards = action(String.format(dialog, "2027-03-02", "2027-03-01"));
		assertTrue(backwards.body().contains("\"leave_start_date\""), backwards.body());

		assertEquals(200, action(String.format(dialog, "2027-03-01", "2027-03-02")).statusCode());
		// Company 1 matches the metadata; the wait ends once exactly one leave exists for the
		// user.
		assertTrue(within10s(() -> leaves.getLeavesForUser(1L, user, null).size() == 1));
		JsonNode leave = leaves.getLeavesForUser(1L, user, null).values().iterator().next();
		assertEquals("PENDING", leave.path("status").asText(), leave.toString());

		// block_id is leave~1~leave id~owner id~approver id; the admin's id makes the admin the
		// one who presses approve.
		assertEquals(200, action("{\"type\":\"block_actions\",\"actions\":[{\"block_id\":\"leave~1~" + leave.path("id").asLong() + "~" + user
				+ "~" + id("admin") + "\",\"value\":\"approve\"}],\"message\":{\"ts\":\"1.0\"},\"container\":{\"channel_id\":\"C1\"}}").statusCode());
		assertTrue(within10s(() -> "APPROVED".equals(leaves.getLeavesForUser(1L, user, null).values().iterator().next().path("status").asText())));
	}
}
