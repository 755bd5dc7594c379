/*
 * Tests the /distributions REST endpoints end to end: saving, editing, adding a user, deleting,
 * distributing now or on a schedule, closing, reopening, extending the due date, reports, exports,
 * and the licence and gadget checks. Forms helpers build forms, users, distribution bodies and
 * already-distributed records, and RunningHost.call sends each request as a named account. The
 * distribution helper re-reads a record with its users after each change, so assertions check
 * stored state and not reply bodies. Results that appear later are polled: the closed flag seen by
 * the reviewer, and export mails written under the mail directory.
 */
package com.lantetia.apps.rest.v1.distribution;

import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.rest.v1.form.Forms;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** F-3 manage, F-4 distribute or schedule, F-5 open/close/extend, F-9 reports, F-10 export, F-12 evaluation check, F-13 gadget count; the date rules. */
class DistributionResourceTest {

	/**
	 * Re-reads a distribution with getDistUsers=true so participant lists are included. It asserts
	 * a 200 before returning the JSON, so a failed read stops the test at once.
	 */
	private static JsonNode distribution(long id) {
		RunningHost.Reply dist = call("admin", "GET", "/distributions/" + id + "?getDistUsers=true", null);
		assertEquals(200, dist.status, dist.body);
		return dist.json();
	}

	@Test
	void adminSavesEditsAddsAUserAndDeletesADraft() {
		String title = Forms.unique("Draft");
		long formId = Forms.form(title);
		long alice = Forms.appUser("alice");
		long bob = Forms.appUser("bob");
		long carol = Forms.appUser("carol");
		RunningHost.Reply saved = call("admin", "POST", "/distributions/save", Forms.distribution(null, title, formId, alice, bob, 10));
		assertEquals(200, saved.status, saved.body);
		long id = saved.json().path("distributionId").asLong();
		// A saved but not yet distributed record reports status 0, and check-distributed answers
		// false as plain text.
		assertEquals(0, distribution(id).path("status").asInt());
		assertEquals("false", call("admin", "GET", "/distributions/" + id + "/check-distributed", null).body);

		RunningHost.Reply edited = call("admin", "PUT", "/distributions/" + id, Forms.distribution(id, title + "-2", formId, alice, bob, 12));
		assertEquals(200, edited.status, edited.body);
		assertEquals(title + "-2", distribution(id).path("title").asText());

		RunningHost.Reply added = call("admin", "PUT", "/distributions/" + id + "/addUser",
				"{\"user\":{\"id\":" + carol + "},\"reviewer\":{\"id\":" + bob + "}}");
		assertEquals(200, added.status, added.body);
		// Carol, added with bob as her reviewer, makes the participant list two entries long.
		assertEquals(2, distribution(id).path("distributionUsers").size());

		assertEquals(200, call("admin", "DELETE", "/distributions/" + id, null).status);
		// After the delete the record can no longer be read, and the server answers 400 rather
		// than 404.
		assertEquals(400, call("admin", "GET", "/distributions/" + id, null).status);
	}

	@Test
	void a360DistributionListsItsParticipantsPerUser() {
		String title = Forms.unique("360");
		long id = Forms.distributed(title, Forms.form(title, 2, 4, 3), 4);
		// The first per-user wrapper belongs to alice.
		assertEquals(Forms.appUser("alice"), distribution(id).path("distUserWrapper").get(0).path("userId").asLong());
	}

	@Test
	void distributingStartsEachParticipantsWorkflow() {
		long id = Forms.distributed(Forms.unique("Now"));
		assertEquals(1, distribution(id).path("status").asInt());
		JsonNode participant = Forms.participant(id);
		assertEquals("bob", participant.path("assignedToUser").path("accountId").asText());
		// After distributing, check-distributed flips to true, in contrast to the saved-only draft
		// above.
		assertEquals("true", call("admin", "GET", "/distributions/" + id + "/check-distributed", null).body);
	}

	@Test
	void aScheduledDistributionWaitsForItsDate() {
		String title = Forms.unique("Later");
		String body = Forms.distribution(null, title, Forms.form(title), Forms.appUser("alice"), Forms.appUser("bob"), 10);
		// Inserts a scheduleDate two days ahead just before the endDate key by plain string
		// replacement, so the body from Forms.distribution must contain an "endDate" key.
		body = body.replace("\"endDate\"", "\"scheduleDate\":" + (System.currentTimeMillis() + 2 * Forms.DAY) + ",\"endDate\"");
		RunningHost.Reply scheduled = call("admin", "POST", "/distributions/schedule", body);
		assertEquals(200, scheduled.status, scheduled.body);
		JsonNode dist = distribution(scheduled.json().path("distributionId").asLong());
		assertEquals(4, dist.path("status").asInt());
		// A workflow entry id of 0 is expected for the scheduled participant. A missing field also
		// reads as 0 here.
		assertEquals(0, dist.path("distributionUsers").get(0).path("workflowEntryId").asLong());
	}

	/** The participant's form as its reviewer sees it closed (or open), once the one-time job has run. */
	private static boolean closedInTime(long distUser, boolean closed) throws InterruptedException {
		// Polls for up to 60 × 500 ms, about 30 seconds, and returns false instead of failing so
		// the caller's assertion reports it.
		for (int i = 0; i < 60; i++) {
			// Reads isClosed as the reviewer bob. A missing field reads as false, the same as
			// open.
			if (closed == call("bob", "GET", "/response/distUser/" + distUser + "/sections", null).json().path("isClosed").asBoolean()) {
				return true;
			}
			Thread.sleep(500);
		}
		return false;
	}

	@Test
	void aDistributionIsClosedReopenedAndItsDueDateExtended() throws Exception {
		long id = Forms.distributed(Forms.unique("Close"));
		long distUser = Forms.participant(id).path("id").asLong();
		assertEquals(200, call("admin", "PUT", "/distributions/close/" + id, null).status);
		assertEquals(5, distribution(id).path("status").asInt());
		assertTrue(closedInTime(distUser, true));

		RunningHost.Reply opened = call("admin", "PUT", "/distributions/open/" + id, "{\"openType\":2}");
		assertEquals(200, opened.status, opened.body);
		JsonNode dist = distribution(id);
		assertEquals(1, dist.path("status").asInt());
		// Openness must last more than six days from now for openType 2. The exact date is not
		// checked.
		assertTrue(dist.path("openTill").asLong() > System.currentTimeMillis() + 6 * Forms.DAY);
		assertTrue(closedInTime(distUser, false));

		// Formats the new due date 30 days ahead as yyyy-MM-dd in the JVM's zone, the same form
		// that displayDueDate is compared against.
		String due = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 30 * Forms.DAY));
		RunningHost.Reply extended = call("admin", "PUT", "/distributions/extendDueDate?distId=" + id + "&dueDate=" + due, null);
		assertEquals(200, extended.status, extended.body);
		assertEquals(due, distribution(id).path("displayDueDate").asText());
	}

	@Test
	void aDueDateInThePastIsRefused() {
		String title = Forms.unique("Past");
		RunningHost.Reply dist = call("admin", "POST", "/distributions/distribute",
				Forms.distribution(null, title, Forms.form(title), Forms.appUser("alice"), Forms.appUser("bob"), -2));
		assertEquals(400, dist.status, dist.body);
		assertTrue(dist.json().path("errors").has("endDate"), dist.body);
	}

	@Test
	void aPastOpenTillDateIsRefused() {
		String title = Forms.unique("Reopen");
		long id = call("admin", "POST", "/distributions/save",
				Forms.distribution(null, title, Forms.form(title), Forms.appUser("alice"), Forms.appUser("bob"), 10)).json().path("distributionId").asLong();
		RunningHost.Reply opened = call("admin", "PUT", "/distributions/open/" + id,
				"{\"openType\":3,\"openTill\":" + (System.currentTimeMillis() - 3 * Forms.DAY) + "}");
		assertEquals(400, opened.status, opened.body);
		assertTrue(opened.json().path("errors").has("openTillDate"), opened.body);
	}

	@Test
	void theExportIsMailedAndItsWorkbookDownloaded() throws Exception {
		String title = Forms.unique("Export");
		long id = Forms.distributed(title);
		Forms.participant(id);
		exported(id, title);
	}

	@Test
	void anAppraisalWhoseParticipantHasNoHrUserIsExported() throws Exception {
		String title = Forms.unique("ExportAppraisal");
		long id = Forms.distributed(title, Forms.form(title, 1, 3, 1), 3);
		// Alice acts on her own participant record before the export, so the export covers a
		// response in progress.
		assertEquals(200, Forms.act("alice", Forms.participant(id).path("id").asLong(), 2, "Done").status);
		exported(id, title);
	}

	private static void exported(long id, String title) throws Exception {
		RunningHost.Reply export = call("admin", "GET", "/distributions/exportDistribution?id=" + id, null);
		assertEquals(200, export.status, export.body);

		String file = null;
		// Mails are read as files from the directory named by the mail.dir property, target/mail
		// by default.
		Path mails = Paths.get(System.getProperty("mail.dir", "target/mail"));
		// Tries up to 40 times, 250 ms apart, which is about ten seconds, and stops as soon as a
		// file name has been found.
		for (int i = 0; i < 40 && file == null; i++) {
			// A missing directory gives an empty stream. try-with-resources closes the directory
			// listing on every pass.
			try (Stream<Path> all = Files.isDirectory(mails) ? Files.list(mails) : Stream.empty()) {
				for (Path mail : (Iterable<Path>) all::iterator) {
					String text = new String(Files.readAllBytes(mail), StandardCharsets.UTF_8);
					// The link in the HTML mail has its equals sign escaped as &#x3D;. The group
					// captures the file name up to the closing quote.
					Matcher link = Pattern.compile("ac\\.filename&#x3D;([^\"]+)\"").matcher(text);
					// Only mails that mention this test's unique title count, so exports from
					// other tests are ignored.
					if (text.contains(title) && link.find()) {
						file = link.group(1);
					}
				}
			}
			Thread.sleep(250);
		}
		assertTrue(file != null && file.endsWith(".xls"), "no export mail for " + title);

		// The workbook is fetched with a bare HttpClient and basic auth from the form attachment
		// path, keyed by distribution id and file name.
		HttpResponse<byte[]> workbook = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:"
				+ RunningHost.get().getPort() + "/jira" + RunningHost.REST + "/form/attachments/form_export_data/" + id + "/" + file))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
				.build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, workbook.statusCode());
		assertTrue(workbook.body().length > 0);
	}

	@Test
	void theReportOfACompletedReviewShowsItsAnswers() {
		long id = Forms.distributed(Forms.unique("Report"));
		long distUser = Forms.participant(id).path("id").asLong();
		assertEquals(200, Forms.act("bob", distUser, 2, "Clear goals").status);
		// The admin's step after bob's answer completes the review, so the report has a finished
		// response to show.
		assertEquals(200, Forms.act("admin", distUser, 3, null).status);
		long alice = Forms.appUser("alice");

		RunningHost.Reply report = call("admin", "GET", "/distributions/get-report?distIds=" + id + "&userIds=" + alice + "&filterBy=1", null);
		assertEquals(200, report.status, report.body);
		// Walks to the first field of the first reviewer section. get(0) returns null on an empty
		// array, so a missing answer fails with an exception rather than an assertion.
		JsonNode answers = report.json().path("reviewerFormResponseVo").path("sections").get(0).path("fields").get(0)
				.path("fieldStats").path("userAnswers");
		assertEquals("Clear goals", answers.get(0).path("value").asText(), report.body);
		RunningHost.Reply stats = call("admin", "GET", "/distributions/get-report-stats?distIds=" + id + "&userIds=" + alice + "&filterBy=1", null);
		// The stats body is compared as an exact JSON string, so field order and spacing matter.
		assertEquals("[{\"status\":3,\"value\":1}]", stats.body);
		// without a filter the users are taken as team members
		RunningHost.Reply unfiltered = call("admin", "GET", "/distributions/get-report?distIds=" + id + "&userIds=" + alice, null);
		// Omitting filterBy must give a body identical to filterBy=1, for both the report and the
		// stats.
		assertEquals(report.body, unfiltered.body);
		assertEquals(stats.body, call("admin", "GET", "/distributions/get-report-stats?distIds=" + id + "&userIds=" + alice, null).body);
	}

	@Test
	void withoutALicenceNoEvaluationLimitApplies() {
		RunningHost.get();
		RunningHost.Reply check = call("admin", "POST", "/distributions/check-license-eval", null);
		assertEquals(200, check.status, check.body);
	}

	@Test
	void theGadgetCountsTheDistributions() {
		String title = Forms.unique("Count");
		// The count is parsed from the plain-text body, so a non-numeric reply fails here.
		long before = Long.parseLong(call("admin", "GET", "/distributions/gadget/count", null).body);
		call("admin", "POST", "/distributions/save", Forms.distribution(null, title, Forms.form(title), Forms.appUser("alice"), Forms.appUser("bob"), 10));
		// Exactly one more after a single save, which holds only if no other test saves a
		// distribution at the same time.
		assertEquals(before + 1, Long.parseLong(call("admin", "GET", "/distributions/gadget/count", null).body));
	}
}
