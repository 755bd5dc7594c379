package com.lantetia.apps.rest.v1.feedback;

import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.rest.v1.objective.OkrSteps;
import com.lantetia.apps.util.AESEncryption;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.lantetia.apps.rest.v1.feedback.FeedbackFixture.*;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.*;

/** FB-6 … FB-16: labels, statistics and charts, activity, export, attachments, Slack channel, OKR links, default visibility, Confluence, gadget, public API. */
class FeedbackViewsTest {

	/** FB-6: a feedback label is listed; one in use stays, an unused one is deleted. */
	@Test
	void labels() {
		user("alice");
		long bob = user("bob");
		String used = unique("Q3");
		String spare = unique("Spare");
		long usedId = call("admin", "POST", "/label", "{\"name\":\"" + used + "\",\"type\":3}").json().path("id").asLong();
		RunningHost.Reply spareReply = call("admin", "POST", "/label", "{\"name\":\"" + spare + "\",\"type\":3}");
		assertEquals(200, spareReply.status, spareReply.body);
		String body = feedbackBody(bob, unique("Labelled"), SHARED_WITH_ALL).replace("}", "}").replaceFirst("\\{", "{\"labels\":[{\"id\":" + usedId + "}],");
		RunningHost.Reply given = call("alice", "POST", "/feedback", body);
		assertEquals(200, given.status, given.body);

		RunningHost.Reply labels = call("alice", "GET", "/feedback/labels", null);
		assertEquals(200, labels.status, labels.body);
		assertTrue(labels.body.contains(used) && labels.body.contains(spare), labels.body);
		assertEquals(400, call("admin", "DELETE", "/feedback/label/" + usedId, null).status);
		RunningHost.Reply deleted = call("admin", "DELETE", "/feedback/label/" + spareReply.json().path("id").asLong(), null);
		assertEquals(200, deleted.status, deleted.body);
		assertFalse(call("alice", "GET", "/feedback/labels", null).body.contains(spare));
	}

	/** FB-6: feedback listed under a filter on two of its labels still carries its labels. */
	@Test
	void feedbackFilteredOnTwoOfItsLabelsKeepsItsLabels() {
		user("alice");
		long bob = user("bob");
		long first = call("admin", "POST", "/label", "{\"name\":\"" + unique("H1") + "\",\"type\":3}").json().path("id").asLong();
		long second = call("admin", "POST", "/label", "{\"name\":\"" + unique("H2") + "\",\"type\":3}").json().path("id").asLong();
		String body = feedbackBody(bob, unique("Twice labelled"), SHARED_WITH_ALL)
				.replaceFirst("\\{", "{\"labels\":[{\"id\":" + first + "},{\"id\":" + second + "}],");
		RunningHost.Reply given = call("alice", "POST", "/feedback", body);
		assertEquals(200, given.status, given.body);
		long id = given.json().path("id").asLong();

		RunningHost.Reply mine = call("alice", "GET", "/feedback/list?feedbackType=2&pageSize=100&labels=" + first + "," + second, null);
		assertEquals(200, mine.status, mine.body);
		boolean labelled = false;
		for (JsonNode feedback : mine.json().path("content")) {
			labelled |= feedback.path("id").asLong() == id && feedback.path("labels").size() == 2;
		}
		assertTrue(labelled, mine.body);
	}

	/** FB-7: the user's stats count the feedback given; the admin's organisation charts answer; a user gets no org chart. */
	@Test
	void statsAndCharts() {
		user("carol");
		long bob = user("bob");
		give("carol", bob, unique("Helpful"), SHARED_WITH_ALL);
		RunningHost.Reply stats = call("carol", "GET", "/feedback/feedback-stats", null);
		assertEquals(200, stats.status, stats.body);
		assertTrue(stats.json().path("givenCount").asLong() >= 1, stats.body);
		for (String chart : new String[] { "across-org-chart", "per-user-chart", "tag-distribution-chart", "across-teams-chart",
				"top-users", "label-distribution-chart", "per-designation-chart" }) {
			RunningHost.Reply reply = call("admin", "GET", "/feedback/created/" + chart, null);
			assertEquals(200, reply.status, chart + " " + reply.body);
		}
		assertTrue(call("admin", "GET", "/feedback/created/top-users", null).body.contains("carol"));
		assertEquals(400, call("carol", "GET", "/feedback/created/across-org-chart", null).status);
		assertEquals(200, call("carol", "GET", "/feedback/feedback-direct-report-stats", null).status);
		assertEquals(200, call("carol", "GET", "/feedback/feedback-suggetion", null).status);
	}

	/** FB-8: the feedback a user gives shows in their activity stream. */
	@Test
	void activityStream() {
		user("alice");
		long bob = user("bob");
		long id = give("alice", bob, unique("Sharp"), SHARED_WITH_ALL).path("id").asLong();
		RunningHost.Reply stream = call("alice", "GET", "/feedback/activity-stream?pageSize=100", null);
		assertEquals(200, stream.status, stream.body);
		boolean found = false;
		for (JsonNode activity : stream.json().path("content")) {
			found |= activity.path("entity").path("feedback").path("id").asLong() == id;
		}
		assertTrue(found, stream.body);
	}

	/** FB-9, FB-10: the admin exports feedback to Excel, gets the link by mail and downloads the file; a user may not export. */
	@Test
	void exportMailAndDownload() throws Exception {
		user("alice");
		long adminId = user("admin");
		long since = System.currentTimeMillis();
		RunningHost.Reply export = call("admin", "POST", "/feedback/export", "{}");
		assertEquals(200, export.status, export.body);
		assertEquals("true", export.body.trim());
		assertEquals(400, call("alice", "POST", "/feedback/export", "{}").status);

		Matcher link = null;
		for (int i = 0; i < 50 && link == null; i++) {
			Thread.sleep(200);
			link = exportMail(since);
		}
		assertNotNull(link, "no export mail");
		String fileName = link.group(1);
		RunningHost.Reply url = call("admin", "GET", "/feedback/attachments/url/feedback_export/" + adminId + "/" + fileName, null);
		assertEquals(200, url.status, url.body);
		assertTrue(url.body.contains(fileName), url.body);
		String auth = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
		HttpResponse<byte[]> file = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:"
				+ RunningHost.get().getPort() + "/jira" + RunningHost.REST + "/feedback/attachments/feedback_export/" + adminId + "/"
				+ fileName)).header("Authorization", "Basic " + auth).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, file.statusCode());
		assertTrue(file.body().length > 0 && file.body()[0] == (byte) 0xD0, "not an Excel file"); // OLE2 (.xls) signature
		String aliceAuth = Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8));
		HttpResponse<byte[]> other = HttpClient.newHttpClient().send(HttpRequest.newBuilder(file.uri())
				.header("Authorization", "Basic " + aliceAuth).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(0, other.body().length, "another user got the admin's export");
	}

	/** The export file named in a mail written since the given time, if any. */
	private static Matcher exportMail(long since) throws Exception {
		Path dir = Paths.get(System.getProperty("mail.dir", "target/mail"));
		if (!Files.isDirectory(dir)) {
			return null;
		}
		try (var files = Files.list(dir)) {
			for (Path mail : (Iterable<Path>) files::iterator) {
				String text = Files.readString(mail);
				Matcher m = Pattern.compile("ac\\.filename&#x3D;(feedback_[^\"&]+\\.xls)").matcher(text);
				if (Files.getLastModifiedTime(mail).toMillis() >= since && text.contains("Feedback excel export") && m.find()) {
					return m;
				}
			}
		}
		return null;
	}

	/** FB-11: only a settings manager reaches the Slack channel choice (the choice itself: SlackTest). */
	@Test
	void slackChannel() {
		user("alice");
		RunningHost.Reply refused = call("alice", "GET", "/feedback/get-slack-channel", null);
		assertEquals(400, refused.status, refused.body);
	}

	/** FB-12: an objective no feedback is about is not associated, and the feedback view does not open it; once the admin
	 * lets feedback link to objectives and gives feedback about one, it is associated and the feedback view opens it. */
	@Test
	void resourceAssociated() {
		RunningHost.Reply associated = call("admin", "GET", "/feedback/resource-associated?resourceId=999999&resourceType=OBJECTIVE", null);
		assertEquals(200, associated.status, associated.body);
		assertEquals("false", associated.body.trim());
		assertEquals(400, call("admin", "GET", "/feedback/resource/999999/OBJECTIVE", null).status);

		long bob = user("bob");
		assertEquals(200, call("admin", "PUT", "/settings/link_objective_to_feedback", "{\"value\":\"true\"}").status);
		String title = unique("Objective with feedback");
		long objective = OkrSteps.objective(title).path("id").asLong();
		String body = feedbackBody(bob, unique("About the objective"), SHARED_WITH_ALL);
		RunningHost.Reply given = call("admin", "POST", "/feedback", body.substring(0, body.length() - 1)
				+ ",\"resourceId\":\"" + objective + "\",\"resourceType\":\"OBJECTIVE\"}");
		assertEquals(200, given.status, given.body);
		assertEquals("true", call("admin", "GET", "/feedback/resource-associated?resourceId=" + objective + "&resourceType=OBJECTIVE", null).body.trim());
		RunningHost.Reply opened = call("admin", "GET", "/feedback/resource/" + objective + "/OBJECTIVE", null);
		assertEquals(200, opened.status, opened.body);
		assertEquals(title, opened.json().path("title").asText(), opened.body);
	}

	/** FB-13: the admin saves the default visibility; a user may not. */
	@Test
	void defaultVisibility() {
		user("alice");
		String body = "{\"all\":{\"default\":true,\"enabled\":true},\"users\":{\"default\":false,\"enabled\":true},"
				+ "\"teams\":{\"default\":false,\"enabled\":true},\"unit\":{\"default\":false,\"enabled\":false}}";
		RunningHost.Reply saved = call("admin", "POST", "/feedback/setting/default-visibility", body);
		assertEquals(200, saved.status, saved.body);
		assertEquals(400, call("alice", "POST", "/feedback/setting/default-visibility", body).status);
	}

	/** FB-14: the Confluence macro reads a user's received feedback with the company key. */
	@Test
	void confluenceData() throws Exception {
		user("alice");
		long bob = user("bob");
		long id = give("alice", bob, unique("Macro"), SHARED_WITH_ALL).path("id").asLong();
		String akk = URLEncoder.encode(AESEncryption.getEncryptedData("1", "55Kn1Z1iWs6wNwQKg0eoWw=="), StandardCharsets.UTF_8);
		RunningHost.Reply data = call("bob", "GET", "/feedback/confluence-data?pageNo=0&pageSize=100&searchBy=1&accountId=bob&akk=" + akk, null);
		assertEquals(200, data.status, data.body);
		assertTrue(listed(data.json(), id), data.body);
		assertEquals(400, call("bob", "GET", "/feedback/confluence-data?pageNo=0&pageSize=10&searchBy=1&accountId=bob&akk=x", null).status);
	}

	/** FB-15: the gadget count grows with shared feedback. */
	@Test
	void gadgetCount() {
		user("alice");
		long bob = user("bob");
		long before = Long.parseLong(call("bob", "GET", "/feedback/gadget/count", null).body.trim());
		give("alice", bob, unique("Gadget"), SHARED_WITH_ALL);
		RunningHost.Reply after = call("bob", "GET", "/feedback/gadget/count", null);
		assertEquals(200, after.status, after.body);
		assertEquals(before + 1, Long.parseLong(after.body.trim()));
	}

	/** FB-16: the public feedback API (/feedback/given, served by the host beside the REST module) stops at the licence check (no licence here). */
	@Test
	void publicApiNeedsLicence() {
		RunningHost.Reply refused = call("admin", "GET", "/feedback/given?startAt=0&maxResults=10", null);
		assertEquals(400, refused.status, refused.body);
		assertEquals("There is no valid licence for this app.", refused.json().path("errorMessages").path(0).asText(), refused.body);
	}
}
