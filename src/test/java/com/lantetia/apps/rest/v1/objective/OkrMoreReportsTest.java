/*
 * Drives the objective reporting endpoints of the shared running host through RunningHost.call,
 * mostly as the admin. The report and gadget tests create their own cycle, objective or key result
 * with helpers before querying, so each result must include what was just made. The macro test
 * fetches the company key once and appends it to every macro request, then shows that a wrong
 * account or a missing key yields 401. The export test polls a mail directory for the link, pulls
 * the .xls name from it and downloads the file over raw HTTP as its owner and as another user.
 */
package com.lantetia.apps.rest.v1.objective;

import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.rest.v1.settings.Users;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OKR-18 reports, OKR-19 gadget data, OKR-20 export, OKR-21 Confluence macro data. */
class OkrMoreReportsTest {
	@Test
	void progressReportListsTheCycleObjectives() {
		// The returned host is discarded; only the call itself is used here.
		RunningHost.get();
		long cycleId = OkrMoreHistoryTest.cycle("Reports cycle", "2026-11-01", "2027-01-31");
		OkrMoreHistoryTest.objective("Reports objective", cycleId);
		// For a cycle id of 42 the body is {"filters":{"cycles":[42]}}, so the report covers just
		// the cycle made above.
		RunningHost.Reply report = call("admin", "POST", "/objectives/okr-progress-report-data",
				"{\"filters\":{\"cycles\":[" + cycleId + "]}}");
		assertEquals(200, report.status, report.body);
		assertTrue(report.body.contains("Reports objective"), report.body);
	}

	@Test
	void gadgetsCountObjectivesAndKeyResults() {
		RunningHost.get();
		long cycleId = OkrMoreHistoryTest.cycle("Gadget cycle", "2026-11-01", "2027-01-31");
		OkrMoreHistoryTest.keyResult("Gadget key result", OkrMoreHistoryTest.objective("Gadget objective", cycleId));
		RunningHost.Reply count = call("admin", "GET", "/objectives/gadget/count", null);
		assertEquals(200, count.status, count.body);
		// Counts are checked as at least one rather than exact, since the host's data is shared
		// with other tests.
		assertTrue(count.json().asLong() >= 1, count.body);
		JsonNode top = call("admin", "GET", "/objectives/gadget/top-company-okr", null).json();
		assertTrue(top.path("objectiveCount").asLong() >= 1, top.toString());
		RunningHost.Reply krCount = call("admin", "GET", "/key-results/gadget/count", null);
		assertEquals(200, krCount.status, krCount.body);
		assertTrue(krCount.json().asLong() >= 1, krCount.body);
	}

	@Test
	void confluenceMacroGetsViewsAndColumnsForAnAppUser() {
		RunningHost.get();
		// The key is URL-encoded because it travels as a query value; akk holds the ready
		// "&akk=..." suffix added to each macro request below.
		String akk = "&akk=" + URLEncoder.encode(call("admin", "GET", "/labs/confluence-key", null).json().path("confluenceKey").asText(), StandardCharsets.UTF_8);
		RunningHost.Reply views = call("admin", "GET", "/objectives/confluence-views?accountId=admin" + akk, null);
		assertEquals(200, views.status, views.body);
		assertTrue(views.json().size() > 0, views.body);
		// The first view's id is reused for the columns, data and stats requests.
		long viewId = views.json().get(0).path("id").asLong();
		RunningHost.Reply columns = call("admin", "GET", "/objectives/confluence-filter-columns?accountId=admin&viewId=" + viewId + akk, null);
		assertEquals(200, columns.status, columns.body);
		assertTrue(columns.json().path("instance").toString().contains("title"), columns.body);
		String title = OkrSteps.unique("Confluence objective");
		// The objective is made after the views are read; pageSize=100 keeps it on the first page
		// of the data checked next.
		OkrSteps.objective(title);
		RunningHost.Reply data = call("admin", "GET", "/objectives/confluence-obj-data?accountId=admin&pageSize=100&viewId=" + viewId + akk, null);
		assertTrue(data.json().path("instance").path("content").toString().contains(title), data.body);
		RunningHost.Reply stats = call("admin", "GET", "/objectives/confluence-stats?accountId=admin&groupBy=status&viewId=" + viewId + akk, null);
		assertTrue(stats.json().path("instance").size() > 0, stats.body);
		// Even with a valid key, an accountId that is no app user is refused.
		assertEquals(401, call("admin", "GET", "/objectives/confluence-views?accountId=not-an-app-user" + akk, null).status);
		// without the company key no one may read another account's data
		String plain = Users.appUser("confluence-plain");
		// A plain app user without the key is refused both the admin's views and the admin's
		// objective data.
		assertEquals(401, call(plain, "GET", "/objectives/confluence-views?accountId=admin", null).status);
		assertEquals(401, call(plain, "GET", "/objectives/confluence-obj-data?accountId=admin&viewId=" + viewId, null).status);
	}

	@Test
	void exportMailsTheUserTheWorkbookLink() throws Exception {
		RunningHost.get();
		// Starting a second early lets a mail whose modified time lands just before this reading
		// still pass the lastModified filter.
		long start = System.currentTimeMillis() - 1000;
		RunningHost.Reply export = call("admin", "POST", "/objectives/export-okr-to-excel", "{\"viewId\":1,\"sortDirection\":\"ASC\"}");
		assertEquals(200, export.status, export.body);
		Path mails = Paths.get(System.getProperty("mail.dir", "target/mail"));
		String found = null;
		// Polls at most 100 times, 200 ms apart, so about 20 seconds.
		for (int i = 0; i < 100 && found == null; i++) {
			Thread.sleep(200);
			if (Files.isDirectory(mails)) {
				try (Stream<Path> files = Files.list(mails)) {
					// A mail counts when written since start and its text names the admin's
					// address, the okr page link (with "=" HTML-escaped as &#x3D;) and an
					// exported_data_ file.
					found = files.filter(f -> f.toFile().lastModified() >= start).map(OkrMoreReportsTest::read)
							.filter(m -> m.contains("admin@example.com") && m.contains("page&#x3D;okr") && m.contains("exported_data_")).findFirst().orElse(null);
				}
			}
		}
		assertTrue(found != null, "a mail with the export link went to the user");
		Matcher file = Pattern.compile("exported_data_[0-9_-]+\\.xls").matcher(found);
		assertTrue(file.find(), found);
		OkrSteps.carol();
		// The download bypasses call to get raw bytes; the path is built from the host port, the
		// /jira context, the REST base, the owner's id and the file name.
		URI uri = URI.create("http://localhost:" + RunningHost.get().getPort() + "/jira" + RunningHost.REST
				+ "/objectives/attachments/export_data/" + OkrSteps.adminId() + "/" + file.group());
		byte[] own = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).header("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		assertTrue(own.length > 0 && own[0] == (byte) 0xD0, "not an Excel file"); // OLE2 (.xls) signature
		byte[] other = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).header("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString("carol:carol".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
		// The same URL with carol's credentials returns an empty body.
		assertEquals(0, other.length, "another user got the admin's export");
	}

	/**
	 * Any read failure yields "", which fails every contains check, so a mail still being written
	 * is skipped and picked up on a later poll.
	 */
	static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (Exception e) {
			return "";
		}
	}
}
