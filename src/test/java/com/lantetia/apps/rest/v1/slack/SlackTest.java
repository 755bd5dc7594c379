package com.lantetia.apps.rest.v1.slack;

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
import java.util.concurrent.CopyOnWriteArrayList;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SL-1 … SL-4 through LabsResource. The Slack URLs of application.json (app.slack.*) point at port 8089, where this
 * test records what the code sends. This code's Slack service and Slack DAO keep nothing and call no Slack API.
 */
class SlackTest {
	private static final List<String> sent = new CopyOnWriteArrayList<>();
	private static HttpServer slack;
	/** The app's request filter lets no unsigned call through, @IgnoreAuth or not; the calls are made as the admin. */
	private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));

	@BeforeAll
	static void startSlack() throws Exception {
		slack = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
		slack.createContext("/slack/api/", exchange -> {
			sent.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] ok = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, ok.length);
			exchange.getResponseBody().write(ok);
			exchange.close();
		});
		slack.start();
	}

	@AfterAll
	static void stopSlack() {
		slack.stop(0);
	}

	/** Slack posts interactions as a form with one field, payload. */
	private static HttpResponse<String> action(String payload) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + RunningHost.get().getPort()
						+ "/jira" + RunningHost.REST + "/labs/slack-service/message-action"))
				.header("Content-Type", "application/x-www-form-urlencoded").header("Authorization", ADMIN)
				.POST(HttpRequest.BodyPublishers.ofString("payload=" + URLEncoder.encode(payload, StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void workspaceConnectionIsReadAndRemovedByTheAdmin() {
		RunningHost.get();
		assertEquals("false", call("admin", "GET", "/labs/slack/get-slack-status", null).body);
		RunningHost.Reply integration = call("admin", "GET", "/labs/slack/get-slack-integration", null);
		assertEquals(200, integration.status, integration.body);
		assertEquals(200, call("admin", "GET", "/labs/slack/config", null).status);
		RunningHost.Reply deleted = call("admin", "POST", "/labs/slack/delete-slack-integration", null);
		assertEquals(200, deleted.status, deleted.body);
		assertEquals("false", deleted.body);
	}

	@Test
	void jiraUserMappingShowsTheJiraMail() {
		RunningHost.get();
		RunningHost.Reply mapping = call("admin", "GET", "/labs/slack/slack-mapping/admin", null);
		assertEquals(200, mapping.status, mapping.body);
		assertEquals(false, mapping.json().path("isMapped").asBoolean(true));
		assertEquals("admin@example.com", mapping.json().path("userEmail").asText());
		RunningHost.Reply link = call("admin", "POST", "/labs/slack/update-slack-mapping", "{\"accountId\":\"admin\"}");
		assertEquals(200, link.status, link.body);
	}

	@Test
	void housekeepingCallsAnswer() throws Exception {
		RunningHost.get();
		HttpClient http = HttpClient.newHttpClient();
		String base = "http://localhost:" + RunningHost.get().getPort() + "/jira" + RunningHost.REST + "/labs/slack-service/";
		HttpResponse<String> event = http.send(HttpRequest.newBuilder(URI.create(base + "slack-event?slackUserId=U1&slackTeamId=T1")).header("Authorization", ADMIN).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, event.statusCode());
		assertEquals("{\"isSlackUser\":false}", event.body());
		for (String path : new String[] {"notify-multi-integrations", "welcome-leave-menu"}) {
			HttpResponse<String> reply = http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", ADMIN).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString("{\"slackUserId\":\"U1\",\"slackTeamId\":\"T1\"}")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, reply.statusCode(), path + " " + reply.body());
		}
		assertTrue(sent.isEmpty(), sent.toString());
	}

	@Test
	void keyResultDialogIsValidatedByItsCommand() throws Exception {
		RunningHost.get();
		HttpResponse<String> invalid = action("{\"type\":\"dialog_submission\",\"submission\":{\"progress\":\"lots\",\"comment\":\" \"}}");
		assertEquals(200, invalid.statusCode(), invalid.body());
		assertTrue(invalid.body().contains("\"progress\"") && invalid.body().contains("\"comment\""), invalid.body());
		HttpResponse<String> unknown = action("{\"type\":\"no_such_action\"}");
		assertEquals(200, unknown.statusCode(), unknown.body());
	}
}
