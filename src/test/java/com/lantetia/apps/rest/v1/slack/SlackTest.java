/*
 * Stands up a fake Slack Web API on localhost:8089 for the whole class, records each call the app
 * makes to it, and drives the app's Slack features through its REST and Slack-callback endpoints.
 * The record is static and shared by all tests, so assertions search it for a matching entry
 * rather than relying on order or emptiness. adminMapped connects the workspace and links the
 * admin only when needed, letting tests run in any order. Interaction tests post Slack-shaped
 * payloads to message-action, and asynchronous effects are polled for up to about 10 seconds.
 */
package com.lantetia.apps.rest.v1.slack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lantetia.apps.rest.v1.objective.OkrSteps;
import com.lantetia.apps.rest.v1.settings.Users;
import com.sun.net.httpserver.HttpServer;
import host.RunningHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SL-1 … SL-5, SL-7 and FB-11. The Slack URLs of application.json (app.slack.*) point at port 8089, where this test records
 * what the code sends and answers each Slack method the way Slack's Web API does (only the fields the code reads).
 */
class SlackTest {
	/**
	 * Each entry is method, URI and body of one call, in arrival order; copy-on-write lets the
	 * server thread append while a test thread streams over it.
	 */
	private static final List<String> sent = new CopyOnWriteArrayList<>();
	private static final Map<String, String> ANSWERS = Map.of(
			"oauth.access", "{\"ok\":true,\"access_token\":\"xoxp-1\",\"team_name\":\"Team one\",\"team_id\":\"T1\",\"bot\":{\"bot_user_id\":\"B1\",\"bot_access_token\":\"xoxb-1\"}}",
			"users.lookupByEmail", "{\"ok\":true,\"user\":{\"id\":\"U1\",\"profile\":{\"email\":\"admin@example.com\"}}}",
			"conversations.list", "{\"ok\":true,\"channels\":[{\"id\":\"C1\",\"name\":\"general\"}],\"response_metadata\":{\"next_cursor\":\"\"}}");
	/**
	 * Set in startSlack and stopped in stopSlack.
	 */
	private static HttpServer slack;
	/** The app's request filter lets no unsigned call through, @IgnoreAuth or not; the calls are made as the admin. */
	private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

	@BeforeAll
	static void startSlack() throws Exception {
		// A fixed port, so the bind fails if 8089 is taken; backlog 0 means the system default.
		slack = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
		slack.createContext("/slack/api/", exchange -> {
			// The body is read fully and recorded as UTF-8 text before any reply is written.
			sent.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// getPath excludes the query string, so chat.postMessage?x=1 still keys as
			// chat.postMessage; unknown methods get {"ok":true}.
			byte[] ok = ANSWERS.getOrDefault(exchange.getRequestURI().getPath().substring("/slack/api/".length()), "{\"ok\":true}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			// The length is the exact byte count of the UTF-8 reply, not its character count.
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		slack.start();
	}

	@AfterAll
	static void stopSlack() {
		// Delay 0 stops the server at once without waiting for open exchanges.
		slack.stop(0);
	}

	/** Slack posts interactions as a form with one field, payload. */
	private static HttpResponse<String> action(String payload) throws Exception {
		// The payload is URL-encoded in UTF-8 so quotes and braces survive form encoding; the
		// response is returned whole for status and body checks.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + RunningHost.get().getPort()
						+ "/jira" + RunningHost.REST + "/labs/slack-service/message-action"))
				.header("Content-Type", "application/x-www-form-urlencoded").header("Authorization", ADMIN)
				.POST(HttpRequest.BodyPublishers.ofString("payload=" + URLEncoder.encode(payload, StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** Slack's OAuth redirect back to the app, with the state of /labs/slack/config and Slack's code. */
	private static HttpResponse<String> authorize(String state) throws Exception {
		// newHttpClient follows no redirects, so the 303 itself is seen; code1 is what the
		// oauth.access record is later searched for.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + RunningHost.get().getPort() + "/jira" + RunningHost.REST
				+ "/labs/slack-service/authorize?code=code1&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8))).header("Authorization", ADMIN).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/** The workspace connected (SL-1) and the admin linked to Slack member U1 (SL-2). */
	private static void adminMapped() throws Exception {
		// The status endpoint answers a bare true or false body.
		if ("false".equals(call("admin", "GET", "/labs/slack/get-slack-status", null).body)) {
			// Connects with a freshly issued state; a successful callback answers 303.
			assertEquals(303, authorize(call("admin", "GET", "/labs/slack/config", null).json().path("state").asText()).statusCode());
		}
		if (!call("admin", "GET", "/labs/slack/slack-mapping/admin", null).json().path("isMapped").asBoolean()) {
			// Run only when unlinked, since a second post would unlink again, as
			// jiraUserIsMappedByTheJiraMail shows.
			assertEquals("true", call("admin", "POST", "/labs/slack/update-slack-mapping", "{\"accountId\":\"admin\"}").body);
		}
	}

	/** SL-1: disconnect, then Slack's callback with the issued state stores the workspace; a state never issued is refused. */
	@Test
	void workspaceIsConnectedAndRemovedByTheAdmin() throws Exception {
		RunningHost.get();
		// Starts disconnected whatever earlier tests left behind.
		assertEquals(200, call("admin", "POST", "/labs/slack/delete-slack-integration", null).status);
		assertEquals("false", call("admin", "GET", "/labs/slack/get-slack-status", null).body);
		// A state never issued gets 204 and leaves the workspace disconnected, as the next check
		// shows.
		assertEquals(204, authorize("NOTISSUED").statusCode());
		assertEquals("false", call("admin", "GET", "/labs/slack/get-slack-status", null).body);
		HttpResponse<String> back = authorize(call("admin", "GET", "/labs/slack/config", null).json().path("state").asText());
		assertEquals(303, back.statusCode(), back.body());
		// Slack's code from the callback must reach oauth.access as the form field code=code1.
		assertTrue(sent.stream().anyMatch(s -> s.contains("oauth.access") && s.contains("code=code1")), sent.toString());
		assertEquals("true", call("admin", "GET", "/labs/slack/get-slack-status", null).body);
	}

	/** SL-2: the admin's Jira mail is looked up in the workspace and the link is read back. */
	@Test
	void jiraUserIsMappedByTheJiraMail() throws Exception {
		adminMapped();
		// The admin is linked after adminMapped, so this post unlinks; asBoolean(true) makes a
		// missing isMapped fail the false check below.
		assertEquals("true", call("admin", "POST", "/labs/slack/update-slack-mapping", "{\"accountId\":\"admin\"}").body);
		assertEquals(false, call("admin", "GET", "/labs/slack/slack-mapping/admin", null).json().path("isMapped").asBoolean(true));
		// The second post links again, looking the admin's mail up in the workspace.
		assertEquals("true", call("admin", "POST", "/labs/slack/update-slack-mapping", "{\"accountId\":\"admin\"}").body);
		RunningHost.Reply mapping = call("admin", "GET", "/labs/slack/slack-mapping/admin", null);
		assertEquals(true, mapping.json().path("isMapped").asBoolean(), mapping.body);
		assertEquals("admin@example.com", mapping.json().path("userEmail").asText());
		// The mail travels form-encoded, with @ as %40.
		assertTrue(sent.stream().anyMatch(s -> s.contains("users.lookupByEmail") && s.contains("email=admin%40example.com")), sent.toString());
	}

	/** FB-11: the workspace's public channels are offered, and the chosen one is stored and read back. */
	@Test
	void feedbackChannelIsChosenFromTheWorkspace() throws Exception {
		adminMapped();
		RunningHost.Reply channels = call("admin", "GET", "/feedback/slack-channels/list", null);
		// A None entry comes first, then the channels from the fake conversations.list.
		assertEquals("[{\"id\":\"None\",\"name\":\"None\"},{\"id\":\"C1\",\"name\":\"general\"}]", channels.body);
		assertEquals("true", call("admin", "POST", "/feedback/update-slack-channel", "{\"label\":\"general\",\"value\":\"C1\"}").body);
		// The stored channel is read back in the same label and value shape it was saved in.
		assertEquals("{\"label\":\"general\",\"value\":\"C1\"}", call("admin", "GET", "/feedback/get-slack-channel", null).body);
	}

	/** SL-3: Slack asks whether its member is a user here, and a linked member gets the leave menu as a direct message. */
	@Test
	void linkedSlackMemberGetsTheLeaveMenu() throws Exception {
		adminMapped();
		HttpClient http = HttpClient.newHttpClient();
		String base = "http://localhost:" + RunningHost.get().getPort() + "/jira" + RunningHost.REST + "/labs/slack-service/";
		// A GET with the member and team as query parameters; U1 of T1 is the admin linked by
		// adminMapped.
		HttpResponse<String> event = http.send(HttpRequest.newBuilder(URI.create(base + "slack-event?slackUserId=U1&slackTeamId=T1")).header("Authorization", ADMIN).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, event.statusCode());
		assertEquals("{\"isSlackUser\":true}", event.body());
		// Both endpoints take the same member and team body and must each answer 200.
		for (String path : new String[] {"notify-multi-integrations", "welcome-leave-menu"}) {
			HttpResponse<String> reply = http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", ADMIN).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("{\"slackUserId\":\"U1\",\"slackTeamId\":\"T1\"}")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, reply.statusCode(), path + " " + reply.body());
		}
		// A direct message: its channel is the member id U1 and it carries the request_leave
		// action.
		assertTrue(sent.stream().anyMatch(s -> s.contains("chat.postMessage") && s.contains("\"channel\":\"U1\"") && s.contains("request_leave")), sent.toString());
	}

	/**
	 * A dialog with non-numeric progress and a blank comment gets 200 with errors naming both
	 * fields; an unknown payload type also gets 200.
	 */
	@Test
	void keyResultDialogIsValidatedByItsCommand() throws Exception {
		RunningHost.get();
		HttpResponse<String> invalid = action("{\"type\":\"dialog_submission\",\"submission\":{\"progress\":\"lots\",\"comment\":\" \"}}");
		assertEquals(200, invalid.statusCode(), invalid.body());
		assertTrue(invalid.body().contains("\"progress\"") && invalid.body().contains("\"comment\""), invalid.body());
		HttpResponse<String> unknown = action("{\"type\":\"no_such_action\"}");
		assertEquals(200, unknown.statusCode(), unknown.body());
	}

	/** SL-5: a valid key result dialog (callback okr~company~type~user~key result) checks the key result in. */
	@Test
	void keyResultDialogUpdatesTheKeyResult() throws Exception {
		long objectiveId = OkrSteps.objective(OkrSteps.unique("Slack objective")).path("id").asLong();
		long krId = OkrSteps.metricKr(objectiveId, "Slack KR", 10, 1).path("id").asLong();
		long adminId = OkrSteps.get("/directory/users/key/admin").path("id").asLong();
		// The callback ends with an extra URL field after the key result id; progress 5 with a
		// comment is the check-in.
		HttpResponse<String> done = action("{\"type\":\"dialog_submission\",\"callback_id\":\"okr~1~0~" + adminId + "~" + krId
				+ "~http://localhost\",\"submission\":{\"progress\":\"5\",\"comment\":\"half way\"}}");
		assertEquals(200, done.statusCode(), done.body());
		// 0 means not updated yet; polls up to 50 times, 200 ms apart, then expects the value 5 to
		// read back as progress 50.0.
		double progress = 0;
		for (int i = 0; i < 50 && progress == 0; i++) {
			Thread.sleep(200);
			progress = OkrSteps.get("/key-results/" + krId).path("progress").asDouble();
		}
		assertEquals(50.0, progress, 0.001);
	}

	/** SL-4: Punch In on the message of a key result deleted since is answered, and no dialog opens. */
	@Test
	void punchInOnADeletedKeyResultOpensNoDialog() throws Exception {
		long objectiveId = OkrSteps.objective(OkrSteps.unique("Slack punch-in objective")).path("id").asLong();
		long krId = OkrSteps.metricKr(objectiveId, "Slack punch-in KR", 10, 1).path("id").asLong();
		long adminId = OkrSteps.get("/directory/users/key/admin").path("id").asLong();
		// The key result is deleted before the button press, so the app must find it gone.
		assertEquals(200, call("admin", "DELETE", "/key-results/" + krId, null).status);
		// A trigger id unique to this key result lets the check below tell whether any Slack call
		// carried it.
		String trigger = "punch-in-" + krId;
		HttpResponse<String> reply = action("{\"type\":\"interactive_message\",\"actions\":[{\"value\":\"punch_in\"}],\"trigger_id\":\""
				+ trigger + "\",\"callback_id\":\"okr~1~0~" + adminId + "~" + krId + "\"}");
		assertEquals(200, reply.statusCode(), reply.body());
		// No call to the fake Slack carried the trigger, so no dialog was opened with it.
		assertTrue(sent.stream().noneMatch(s -> s.contains(trigger)), sent.toString());
	}

	/** SL-7: bob presses Respond on the Slack message of alice's request; the dialog opened, sent back filled in, answers it. */
	@Test
	void feedbackRequestIsAnsweredFromTheRespondDialog() throws Exception {
		adminMapped();
		String alice = Users.appUser("alice");
		String bob = Users.appUser("bob");
		// The new reviewer is unlinked, so this post links them and the request reaches them in
		// Slack.
		assertEquals("true", call("admin", "POST", "/labs/slack/update-slack-mapping", "{\"accountId\":\"" + bob + "\"}").body);
		long aliceId = SlackFeedbackLeaveTest.id(alice);
		long bobId = SlackFeedbackLeaveTest.id(bob);
		RunningHost.Reply request = call(alice, "POST", "/feedback-request", "{\"message\":\"{\\\"type\\\":\\\"doc\\\",\\\"version\\\":1,\\\"content\\\":"
				+ "[{\\\"type\\\":\\\"paragraph\\\",\\\"content\\\":[{\\\"type\\\":\\\"text\\\",\\\"text\\\":\\\"How did I do\\\"}]}]}\",\"reviewer\":{\"id\":"
				+ bobId + "},\"feedbackFor\":{\"id\":" + aliceId + "},\"resourceType\":\"INDEPENDENT\",\"triggerSourceType\":1}");
		assertEquals(200, request.status, request.body);
		long requestId = request.json().path("id").asLong();
		// Matches the Respond button's block_id: feedbackReq, one field without ~ or quote, an
		// empty field, reviewer id, request id, then any tail; group 1 keeps the whole id.
		Pattern respond = Pattern.compile("\"block_id\":\"(feedbackReq~[^~\"]*~~" + bobId + "~" + requestId + "~[^\"]*)\"");
		assertTrue(SlackFeedbackLeaveTest.within10s(() -> sent.stream().anyMatch(s -> respond.matcher(s).find())), sent.toString());
		Matcher found = respond.matcher(String.join("\n", sent));
		// Takes the first match across all records; the wait above ensures one exists.
		String blockId = found.find() ? found.group(1) : null;

		String trigger = "trigger-" + requestId;
		// Sends ts 7.0 and channel D7, which must come back in the opened dialog's metadata.
		assertEquals(200, action("{\"type\":\"block_actions\",\"actions\":[{\"block_id\":\"" + blockId + "\",\"value\":\"feedback_request_action\"}],\"trigger_id\":\""
				+ trigger + "\",\"message\":{\"ts\":\"7.0\"},\"container\":{\"channel_id\":\"D7\"}}").statusCode());
		// Exactly one views.open may carry this trigger id.
		List<String> opened = sent.stream().filter(s -> s.contains("views.open") && s.contains(trigger)).collect(Collectors.toList());
		assertEquals(1, opened.size(), sent.toString());
		ObjectMapper json = new ObjectMapper();
		// The JSON body starts at the record's first '{', after method and URI.
		ObjectNode view = (ObjectNode) json.readTree(opened.get(0).substring(opened.get(0).indexOf('{'))).path("view");
		String[] metadata = view.path("private_metadata").asText().split("~");
		// Fields 0, 2, 3, 6 and 7 are type, request id, reviewer id, ts and channel, the layout
		// SlackFeedbackLeaveTest submits.
		assertEquals(List.of("feedbackReq", String.valueOf(requestId), String.valueOf(bobId), "7.0", "D7"),
				List.of(metadata[0], metadata[2], metadata[3], metadata[6], metadata[7]), view.toString());

		String answer = Users.unique("Answer from Slack");
		// Builds Slack's submitted state inside the opened view itself, as
		// state.values.block_id.action_id.
		ObjectNode values = view.putObject("state").putObject("values");
		for (JsonNode block : view.path("blocks")) {
			JsonNode element = block.path("element");
			ObjectNode chosen = values.putObject(block.path("block_id").asText()).putObject(element.path("action_id").asText());
			// A multiline input gets the unique answer; a static select gets its first option,
			// e.g. the first tag_type_ option.
			if (element.path("multiline").asBoolean()) {
				chosen.put("value", answer);
			} else if ("static_select".equals(element.path("type").asText())) {
				chosen.set("selected_option", element.path("options").path(0));
			} else {
				// Any other element, a multi-select, gets its first option as a one-item
				// selected_options array.
				chosen.putArray("selected_options").add(element.path("options").path(0));
			}
		}
		// The whole filled-in view goes back, metadata included, as Slack would send it.
		assertEquals(200, action("{\"type\":\"view_submission\",\"view\":" + view + "}").statusCode());
		// The tag value chosen above, of the form tag_type_ followed by the tag id.
		String tag = values.path("tag_type_select").path("tag_type_action").path("selected_option").path("value").asText();
		JsonNode[] given = {null};
		assertTrue(SlackFeedbackLeaveTest.within10s(() -> {
			for (JsonNode item : call(alice, "GET", "/feedback/list?feedbackType=1&pageSize=100", null).json().path("content")) {
				// Keeps the last item containing the answer; null means not received yet.
				given[0] = item.path("message").asText().contains(answer) ? item : given[0];
			}
			return given[0] != null;
		}), "alice did not receive bob's answer; " + values);
		// The stored feedback's tag id must be the chosen option value without its tag_type_
		// prefix.
		assertEquals(tag, "tag_type_" + given[0].path("tag").path("id").asText(), given[0].toString());
	}
}
