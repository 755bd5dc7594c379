/*
 * Checks that actions sent through REST produce mails for the right people, by reading the mail
 * folder through Mailbox. Each test marks the mailbox just before the action, so only mails
 * written after that point count. It then waits for mails to one address with one subject, and
 * asserts how many arrived. Several tests also assert that someone got no mail, such as the
 * requester, the writer or the admin. The user helper adds app users with an example.com address
 * that these checks rely on, and the activity test polls the database instead of the mailbox.
 */
package com.lantetia.apps.rest.v1.notification;

import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.event.ActivityEvent;
import com.lantetia.apps.rest.v1.form.Forms;
import com.lantetia.apps.rest.v1.objective.OkrSteps;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.vo.activity.ActivityVo;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** N-1 … N-5: mails built from the stored templates reach the right user; N-6 activity entries; unsubscribing. */
class NotificationTest {
	/**
	 * The address that export mails and the admin's non-receipt checks are matched against.
	 */
	private static final String ADMIN_MAIL = "admin@example.com";

	@Test
	void usageReportExportIsMailedToTheAdminWithItsLink() {
		RunningHost.get();
		// Marking after startup and before the export keeps older mails in the folder from
		// counting.
		Mailbox box = Mailbox.mark();
		RunningHost.Reply export = call("admin", "POST", "/reports/exportUsageReport", "{}");
		assertEquals(200, export.status, export.body);
		// await returns whatever has arrived when it gives up, so a missing mail fails on the size
		// check below.
		List<String> mails = box.await(ADMIN_MAIL, "UpRaise usage report excel export", 1);
		assertEquals(1, mails.size());
		assertTrue(mails.get(0).contains("Hi Administrator") && mails.get(0).contains("Usage_report"), mails.get(0));
	}

	@Test
	void okrExportIsMailed() {
		RunningHost.get();
		Mailbox box = Mailbox.mark();
		RunningHost.Reply export = call("admin", "POST", "/objectives/export-okr-to-excel", "{\"viewId\":1,\"sortDirection\":\"asc\"}");
		assertEquals(200, export.status, export.body);
		assertEquals(1, box.await(ADMIN_MAIL, "Event OKR export", 1).size());
	}

	@Test
	void feedbackExportIsMailed() {
		RunningHost.get();
		Mailbox box = Mailbox.mark();
		RunningHost.Reply export = call("admin", "POST", "/feedback/export", "{}");
		assertEquals(200, export.status, export.body);
		assertEquals(1, box.await(ADMIN_MAIL, "UpRaise Feedback excel export", 1).size());
	}

	@Test
	void anUnsubscribedUserGetsNoMailUntilSubscribedAgain() throws Exception {
		RunningHost.get();
		// The same subscription entry id is switched off here and switched back on in the finally
		// block.
		long userExport = 33;
		Mailbox box = Mailbox.mark();
		RunningHost.Reply off = call("admin", "POST", "/directory/users/updateEventSubscription/1", "[{\"id\":" + userExport + ",\"isEnabled\":false}]");
		assertEquals(200, off.status, off.body);
		try {
			assertEquals(200, call("admin", "POST", "/directory/users/exportUsersToExcel", "{}").status);
			// A mail that must not come cannot be awaited, so the test waits a fixed 5 s and then
			// counts once with to().
			Thread.sleep(5000);
			assertEquals(0, box.to(ADMIN_MAIL, "Event user export").size(), "no mail while unsubscribed");
		} finally {
			assertEquals(200, call("admin", "POST", "/directory/users/updateEventSubscription/1", "[{\"id\":" + userExport + ",\"isEnabled\":true}]").status);
		}
		// The second export, after subscribing again, must give exactly one mail since the mark,
		// which shows the first export sent none.
		assertEquals(200, call("admin", "POST", "/directory/users/exportUsersToExcel", "{}").status);
		assertEquals(1, box.await(ADMIN_MAIL, "Event user export", 1).size());
	}

	/** The app user of a stand-in Jira user; the admin adds it when it is not there yet. */
	private static synchronized long user(String name) {
		// Unlike Forms.appUser, any 200 reply counts as found here. It is synchronized on the
		// class, so two tests here cannot both add the same name.
		RunningHost.Reply found = call("admin", "GET", "/directory/users/account-id/" + name, null);
		if (found.status == 200) {
			return found.json().path("id").asLong();
		}
		RunningHost.Reply created = call("admin", "POST", "/directory/users", "{\"accountId\":\"" + name + "\",\"key\":\"" + name
				+ "\",\"username\":\"" + name + "\",\"displayName\":\"" + name + "\",\"firstName\":\"" + name + "\",\"lastName\":\"Test\",\"email\":\"" + name + "@example.com\",\"role\":{\"id\":2}}");
		assertEquals(200, created.status, created.body);
		return created.json().path("id").asLong();
	}

	/** N-3 rule: a feedback request mails the one asked to give it, not the one who asked. */
	@Test
	void feedbackRequestIsMailedToTheReviewerOnly() {
		RunningHost.get();
		long alice = user("alice");
		long bob = user("bob");
		String text = "Notify me " + UUID.randomUUID();
		// The message is a rich-text document; its quotes are escaped below, because the feedback
		// request carries it as a JSON string.
		String doc = "{\"type\":\"doc\",\"version\":1,\"content\":[{\"type\":\"paragraph\",\"content\":[{\"type\":\"text\",\"text\":\"" + text + "\"}]}]}";
		Mailbox box = Mailbox.mark();
		RunningHost.Reply asked = call("alice", "POST", "/feedback-request", "{\"message\":\"" + doc.replace("\"", "\\\"") + "\",\"reviewer\":{\"id\":" + bob
				+ "},\"feedbackFor\":{\"id\":" + alice + "},\"resourceType\":\"INDEPENDENT\",\"triggerSourceType\":1}");
		assertEquals(200, asked.status, asked.body);
		List<String> toBob = box.await("bob@example.com", "Event feedback request added", 1);
		assertEquals(1, toBob.size());
		assertTrue(toBob.get(0).contains(text), toBob.get(0));
		// The one who asked the user for feedback must get no copy of that mail.
		assertTrue(box.to("alice@example.com", "Event feedback request added").isEmpty());
	}

	/** N-1 rule: an objective made for another owner mails the owner; the one who made it gets nothing. */
	@Test
	void objectiveMadeForAliceIsMailedToHer() {
		RunningHost.get();
		long alice = user("alice");
		LocalDate today = LocalDate.now();
		// The cycle runs from 30 days before today to 60 days after, so the new objective falls
		// inside it.
		RunningHost.Reply cycle = call("admin", "POST", "/objective-cycles", "{\"title\":\"Notified cycle " + UUID.randomUUID()
				+ "\",\"startDate\":\"" + today.minusDays(30) + "\",\"dueDate\":\"" + today.plusDays(60)
				+ "\",\"gradingType\":1,\"gradingSetting\":\"{\\\"start\\\":\\\"No\\\",\\\"end\\\":\\\"Yes\\\",\\\"size\\\":10}\"}");
		assertEquals(200, cycle.status, cycle.body);
		String title = "Grow signups " + UUID.randomUUID();
		// The mark comes after the cycle is made, so any mail about the cycle cannot be counted.
		Mailbox box = Mailbox.mark();
		RunningHost.Reply objective = call("admin", "POST", "/objectives", "{\"title\":\"" + title + "\",\"owner\":{\"id\":" + alice
				+ "},\"type\":0,\"objectiveCycle\":{\"id\":" + cycle.json().path("id").asLong() + "}}");
		assertEquals(200, objective.status, objective.body);
		List<String> toAlice = box.await("alice@example.com", "Event OKR objective updated", 1);
		assertEquals(1, toAlice.size());
		assertTrue(toAlice.get(0).contains(title), toAlice.get(0));
		// The admin created the objective for alice and so must not get that mail.
		assertTrue(box.to(ADMIN_MAIL, "Event OKR objective updated").isEmpty());
	}

	/** N-2: an objective comment that mentions alice mails her. */
	@Test
	void okrCommentMentionIsMailedToTheOneMentioned() {
		RunningHost.get();
		long alice = user("alice");
		String title = OkrSteps.unique("Mentioned objective");
		long id = OkrSteps.objective(title).path("id").asLong();
		Mailbox box = Mailbox.mark();
		// The comment is a document whose mention node holds alice's app id as text.
		RunningHost.Reply comment = call("admin", "POST", "/objectives/" + id + "/comments", Map.of("comment", "{\"type\":\"doc\",\"content\":"
				+ "[{\"type\":\"paragraph\",\"content\":[{\"type\":\"mention\",\"attrs\":{\"id\":\"" + alice + "\",\"text\":\"@alice\"}}]}]}"));
		assertEquals(200, comment.status, comment.body);
		List<String> toAlice = box.await("alice@example.com", "Event OKR objective tag user", 1);
		assertEquals(1, toAlice.size());
		assertTrue(toAlice.get(0).contains(title), toAlice.get(0));
	}

	/** N-4: a distributed review mails the one who fills it in; a comment on it mails the participants, not its writer. */
	@Test
	void formAssignmentAndCommentAreMailedToTheParticipants() {
		String title = Forms.unique("Mailed");
		Mailbox box = Mailbox.mark();
		// A form of template 1 with workflow 3 and section 1 is sent to alice, reviewed by bob.
		// participant then waits until its workflow has started, and the id of that participant is
		// kept.
		long distUser = Forms.participant(Forms.distributed(title, Forms.form(title, 1, 3, 1), 3)).path("id").asLong();
		assertTrue(box.await("alice@example.com", "Event form notification", 1).stream().anyMatch(m -> m.contains(title)));
		// The second user may have other form mails, so only one that names this title would fail.
		assertTrue(box.to("bob@example.com", "Event form notification").stream().noneMatch(m -> m.contains(title)));
		assertEquals(200, call("admin", "POST", "/response/distUser/" + distUser + "/comments", "{\"comment\":\"Nice work\"}").status);
		// The form and the distribution both carry the title, so it appears twice in the subject.
		String subject = "Comment added on " + title + " / " + title;
		assertEquals(1, box.await("bob@example.com", subject, 1).size());
		assertEquals(1, box.await("alice@example.com", subject, 1).size());
		// The admin wrote the comment and so must get no mail about it.
		assertTrue(box.to(ADMIN_MAIL, subject).isEmpty());
	}

	@Test
	void activityEventIsRecorded() throws Exception {
		RunningHost.get();
		// An entity id taken from the clock, kept below a billion, lets the query match only this
		// test's event.
		long cycle = System.nanoTime() % 1_000_000_000L;
		// The event goes straight to the publisher bean, and no REST call is made; its row appears
		// later, hence the polling.
		RunningHost.bean(EventPublisherService.class).publishEvent(new ActivityEvent(
				new ActivityVo(null, 1L, cycle, EntityTypeEnum.OKR.getType(), null, ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType())));
		DataSource db = RunningHost.bean(DataSource.class);
		int rows = 0;
		// Up to 50 rounds of 200 ms, about 10 s in all, stopping at the first non-zero count.
		for (int i = 0; i < 50 && rows == 0; i++) {
			Thread.sleep(200);
			try (Connection c = db.getConnection(); PreparedStatement q = c.prepareStatement(
					"SELECT COUNT(*) FROM \"AO_1A2B3C_UP_ACTIVITY\" WHERE \"ENTITY_ID\" = ? AND \"ACTOR_ID\" = 1 AND \"ACTIVITY_TYPE\" = ?")) {
				q.setLong(1, cycle);
				q.setLong(2, ActivityTypeEnum.OKR_CYCLE_ARCHIVED.getType());
				try (ResultSet r = q.executeQuery()) {
					// COUNT(*) always returns one row, so next() is called without checking its
					// result.
					r.next();
					rows = r.getInt(1);
				}
			}
		}
		// Exactly one row, so an event recorded twice fails as well.
		assertEquals(1, rows);
	}
}
