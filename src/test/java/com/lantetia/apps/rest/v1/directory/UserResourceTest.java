/*
 * Drives the people-directory REST endpoints under /directory/users against a running host, each
 * test creating its users through People.appUser and sending requests as a named account through
 * RunningHost.call. Replies are checked by status, by JSON paths read with Jackson, or by plain
 * text in the body. Tests share the host's stored users, so some tests put a user's manager, role
 * or subscription back in place, and later assertions rely on that. A few tests go around the REST
 * layer: they create Jira projects, issues and work logs through beans looked up with
 * RunningHost.bean, or download attachment bytes with a bare HttpClient.
 */
package com.lantetia.apps.rest.v1.directory;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.lantetia.apps.rest.v1.directory.People.appUser;
import static com.lantetia.apps.rest.v1.directory.People.roleId;
import static host.RunningHost.bean;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** People directory jobs D-1 … D-11 through /directory/users, and the manager and role rules. */
class UserResourceTest {

	/**
	 * Builds a user update body by string concatenation, with the same name in accountId, key,
	 * username and displayName and no escaping, so names must not hold quotes or backslashes. The
	 * manager object is left out entirely when managerId is null, which clears the manager. For
	 * example, userBody(7, "bob", 2, null) gives
	 * {"id":7,"accountId":"bob","key":"bob","username":"bob","displayName":"bob","role":{"id":2}}.
	 */
	private static String userBody(long id, String name, long roleId, Long managerId) {
		return "{\"id\":" + id + ",\"accountId\":\"" + name + "\",\"key\":\"" + name + "\",\"username\":\"" + name
				+ "\",\"displayName\":\"" + name + "\",\"role\":{\"id\":" + roleId + "}"
				+ (managerId == null ? "" : ",\"manager\":{\"id\":" + managerId + "}") + "}";
	}

	/**
	 * Scans a JSON array for an exact accountId match. A missing "content" node is a Jackson
	 * MissingNode, which iterates as empty, so the result is false rather than an exception.
	 */
	private static boolean hasUser(JsonNode list, String accountId) {
		for (JsonNode user : list) {
			if (accountId.equals(user.path("accountId").asText())) {
				return true;
			}
		}
		return false;
	}

	/** D-1: the paged directory, the saved view, the user-filter data and the columns. */
	@Test
	void browseAndSearchTheDirectory() {
		appUser("alice");
		RunningHost.Reply page = call("admin", "POST", "/directory/users/get-all", "{\"pageNumber\":0,\"pageSize\":20}");
		assertEquals(200, page.status, page.body);
		// The new user must appear on the first page of 20, which holds only while the directory
		// stays small enough for an unsorted page to include it.
		assertTrue(hasUser(page.json().path("content"), "alice"), page.body);
		RunningHost.Reply view = call("admin", "GET", "/directory/users/view", null);
		assertEquals(200, view.status, view.body);
		RunningHost.Reply filter = call("admin", "GET", "/directory/users/get-for-user-filter?pageSize=50", null);
		assertEquals(200, filter.status, filter.body);
		assertTrue(hasUser(filter.json().path("content"), "alice"), filter.body);
		RunningHost.Reply columns = call("admin", "GET", "/directory/users/all-columns", null);
		assertEquals(200, columns.status, columns.body);
	}

	/** D-2: a user's record, profile, edit details, lookups by key and account id, and history. */
	@Test
	void viewAUsersProfileAndHistory() {
		long alice = appUser("alice");
		RunningHost.Reply user = call("admin", "GET", "/directory/users/" + alice, null);
		assertEquals(200, user.status, user.body);
		assertEquals("alice", user.json().path("accountId").asText());
		RunningHost.Reply profile = call("admin", "GET", "/directory/users/" + alice + "/profile", null);
		assertEquals(200, profile.status, profile.body);
		RunningHost.Reply details = call("admin", "GET", "/directory/users/addEditDetails/" + alice, null);
		assertEquals(200, details.status, details.body);
		RunningHost.Reply byKey = call("admin", "GET", "/directory/users/key/alice", null);
		// The key lookup must resolve to the same numeric id that appUser returned.
		assertEquals(alice, byKey.json().path("id").asLong(), byKey.body);
		RunningHost.Reply history = call("admin", "GET", "/directory/users/" + alice + "/history", null);
		assertEquals(200, history.status, history.body);
	}

	/** D-3: the admin sets a manager (the user is mailed), then deactivates and reactivates the user; the stored user follows. */
	@Test
	void editUserManagerAndStatus() throws Exception {
		long admin = appUser("admin");
		long alice = appUser("alice");
		// Clears any manager left on alice by an earlier test, so the manager set below is the
		// change being checked.
		call("admin", "PUT", "/directory/users/" + alice, userBody(alice, "alice", roleId("USER"), null));
		// Captured one second before the update and handed to People.mailed along with the
		// recipient and a text fragment that the mail must contain.
		long since = System.currentTimeMillis() - 1000;
		RunningHost.Reply updated = call("admin", "PUT", "/directory/users/" + alice, userBody(alice, "alice", roleId("USER"), admin));
		assertEquals(200, updated.status, updated.body);
		// The manager is re-read from a fresh GET rather than taken from the PUT reply, so the
		// stored value is what gets checked.
		assertEquals(admin, call("admin", "GET", "/directory/users/" + alice, null).json().path("manager").path("id").asLong());
		assertNotNull(People.mailed(since, "alice@example.com", "edited the profile of"));
		// The trailing path segment is the new status value. The stored record must then report
		// that same value.
		RunningHost.Reply inactive = call("admin", "PUT", "/directory/users/status-change/" + alice + "/3", null);
		assertEquals(200, inactive.status, inactive.body);
		assertEquals(3, call("admin", "GET", "/directory/users/" + alice, null).json().path("status").asInt());
		assertEquals(200, call("admin", "PUT", "/directory/users/status-change/" + alice + "/1", null).status);
		RunningHost.Reply active = call("admin", "GET", "/directory/users/" + alice, null);
		assertEquals(1, active.json().path("status").asInt());
		// Changing the status must not touch other fields; the manager set before the two status
		// changes is still there.
		assertEquals(admin, active.json().path("manager").path("id").asLong(), "the status change keeps the manager");
	}

	/** Rule: a manager chain may not loop back to the user. */
	@Test
	void managerLoopIsRefused() {
		long bob = appUser("bob");
		long carol = appUser("carol");
		// Makes bob carol's manager first, so that making carol bob's manager below would close a
		// two-user loop.
		assertEquals(200, call("admin", "PUT", "/directory/users/" + carol, userBody(carol, "carol", roleId("USER"), bob)).status);
		RunningHost.Reply loop = call("admin", "PUT", "/directory/users/" + bob, userBody(bob, "bob", roleId("USER"), carol));
		assertEquals(400, loop.status, loop.body);
		// The refused update must leave bob's stored manager unchanged, not half applied.
		assertTrue(call("admin", "GET", "/directory/users/" + bob, null).json().path("manager").path("id").asLong() != carol);
	}

	/** Rule: a user whose role lacks the permission may not change roles. */
	@Test
	void roleChangeWithoutPermissionIsRefused() {
		appUser("bob");
		long carol = appUser("carol");
		// Sent as bob, an ordinary user, and asks for the HR_ADMIN role for carol.
		RunningHost.Reply refused = call("bob", "PUT", "/directory/users/" + carol, userBody(carol, "carol", roleId("HR_ADMIN"), null));
		assertEquals(400, refused.status, refused.body);
		// The role is read by account id as admin, so the check does not depend on what bob is
		// allowed to see.
		assertEquals("USER", call("admin", "GET", "/directory/users/account-id/carol", null).json().path("role").path("name").asText());
	}

	/** D-4: user pickers and @mention search find a user by part of the name. */
	@Test
	void pickersAndMentions() {
		appUser("alice");
		RunningHost.Reply picker = call("admin", "GET", "/directory/users/picker?query=ali", null);
		assertEquals(200, picker.status, picker.body);
		// Pickers are checked by a plain substring of the body rather than by JSON paths, because
		// only the presence of the matched name matters.
		assertTrue(picker.body.contains("alice"), picker.body);
		RunningHost.Reply search = call("admin", "GET", "/directory/users/searchPicker?query=ali", null);
		assertTrue(search.body.contains("alice"), search.body);
		RunningHost.Reply mentions = call("admin", "GET", "/directory/users/mentions/search?query=ali", null);
		assertEquals(200, mentions.status, mentions.body);
		assertTrue(mentions.body.contains("alice"), mentions.body);
		assertEquals(200, call("alice", "GET", "/directory/users/teammates/picker", null).status);
	}

	/** D-5: the Jira admin lists the super admins and promotes a user to HR admin; a non-Jira admin is refused. */
	@Test
	void manageAppAdministrators() {
		long carol = appUser("carol");
		// The promotion is undone in the finally block, whether or not the assertions pass,
		// because other tests (the role-change refusal among them) expect carol to have the USER
		// role.
		try {
			RunningHost.Reply promoted = call("admin", "POST", "/directory/users/false/addAdmin", "{\"accountId\":\"carol\",\"key\":\"carol\",\"username\":\"carol\",\"displayName\":\"carol\"}");
			assertEquals(200, promoted.status, promoted.body);
			assertEquals("HR_ADMIN", call("admin", "GET", "/directory/users/account-id/carol", null).json().path("role").path("name").asText());
			// With isAdmin=true the admin listing must now include the promoted user.
			assertTrue(hasUser(call("admin", "POST", "/directory/users/get-all/admins?isAdmin=true", null).json().path("content"), "carol"));
		} finally {
			call("admin", "PUT", "/directory/users/" + carol, userBody(carol, "carol", roleId("USER"), null));
		}
		RunningHost.Reply admins = call("admin", "POST", "/directory/users/get-all/admins", null);
		assertEquals(200, admins.status, admins.body);
		assertTrue(hasUser(admins.json().path("content"), "admin"), admins.body);
		// A call from alice to the admin listing is refused with 401, not the 400 that other
		// refusals in this class return.
		assertEquals(401, call("alice", "POST", "/directory/users/get-all/admins", null).status);
		RunningHost.Reply picker = call("admin", "GET", "/directory/users/picker/admin?query=", null);
		assertEquals(200, picker.status, picker.body);
	}

	/** D-6: application access, group-sync membership and the gadget count. */
	@Test
	void applicationAccessChecks() {
		long alice = appUser("alice");
		assertEquals("true", call("admin", "GET", "/directory/users/has-application-access/alice", null).body);
		// No user named nobody is created, so the plain-text answer must be false.
		assertEquals("false", call("admin", "GET", "/directory/users/has-application-access/nobody", null).body);
		assertEquals(200, call("admin", "GET", "/directory/users/" + alice + "/group-sync-team-member", null).status);
		RunningHost.Reply count = call("admin", "GET", "/directory/users/gadget/count", null);
		assertEquals(200, count.status, count.body);
		// The regex needs at least one non-zero digit somewhere in the body, so "0" fails while
		// "3" or "10" pass, which shows the count is above zero.
		assertTrue(count.body.matches(".*[1-9].*"), count.body);
	}

	/** D-7: a user saves a UI setting and reads it back. */
	@Test
	void perUserSettings() {
		appUser("bob");
		// The same setting id is used for the save and the read, and the read only needs to
		// contain the saved key.
		RunningHost.Reply saved = call("bob", "POST", "/directory/users/saveUserSettings/5", "[{\"column\":\"name\"}]");
		assertEquals(200, saved.status, saved.body);
		RunningHost.Reply read = call("bob", "GET", "/directory/users/get-user-setting/5", null);
		assertEquals(200, read.status, read.body);
		assertTrue(read.body.contains("column"), read.body);
	}

	/** D-8: exporting the directory to Excel mails the admin the link; an ordinary user is refused. */
	@Test
	void exportUsersToExcel() throws Exception {
		appUser("bob");
		// A lower time bound for the export mail search, set one second before the export starts.
		long since = System.currentTimeMillis() - 1000;
		RunningHost.Reply export = call("admin", "POST", "/directory/users/exportUsersToExcel", "{\"pageNumber\":0,\"pageSize\":20}");
		assertEquals(200, export.status, export.body);
		assertNotNull(People.mailed(since, "admin@example.com", "exported_data_"));
		// An ordinary user's export is refused with 400 even with an empty body.
		assertEquals(400, call("bob", "POST", "/directory/users/exportUsersToExcel", "{}").status);
	}

	/** D-9: the exported file is served as a user attachment, and its URL is given. */
	@Test
	void userAttachments() throws Exception {
		long admin = appUser("admin");
		long since = System.currentTimeMillis() - 1000;
		assertEquals(200, call("admin", "POST", "/directory/users/exportUsersToExcel", "{\"pageNumber\":0,\"pageSize\":20}").status);
		String mail = People.mailed(since, "admin@example.com", "exported_data_");
		assertNotNull(mail);
		// Takes the generated workbook name out of the mail text: exported_data_ followed by
		// digits, underscores or hyphens and ending in .xls.
		Matcher file = Pattern.compile("exported_data_[0-9_-]+\\.xls").matcher(mail);
		assertTrue(file.find(), mail);
		// the file is served as application/octet-stream, so it is fetched without the JSON Accept header
		HttpResponse<byte[]> download = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:"
				+ RunningHost.get().getPort() + "/jira" + RunningHost.REST + "/directory/users/attachments/export_directory/" + admin + "/" + file.group()))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		// A successful download must answer 200 and carry more than 100 bytes, enough to rule out
		// an empty or error body.
		assertEquals(200, download.statusCode());
		assertTrue(download.body().length > 100, "an Excel file");
		appUser("alice");
		// Reuses the exact download URI with alice's credentials. Only the body length is checked,
		// so the request counts as refused whenever no bytes come back, whatever the status.
		HttpResponse<byte[]> other = HttpClient.newHttpClient().send(HttpRequest.newBuilder(download.uri())
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:alice".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(0, other.body().length, "another user got the admin's export");
		// The URL endpoint takes the same type, owner id and file name as the download path, with
		// url/ in front.
		RunningHost.Reply url = call("admin", "GET", "/directory/users/attachments/url/export_directory/" + admin + "/" + file.group(), null);
		assertTrue(url.body.contains(file.group()), url.body);
	}

	/** D-10: a user's event subscriptions are listed and one is switched off. */
	@Test
	void eventSubscriptions() {
		long alice = appUser("alice");
		RunningHost.Reply events = call("alice", "GET", "/directory/users/getEventSubscriptions/" + alice, null);
		assertEquals(200, events.status, events.body);
		// path(0) on an empty or missing list reads as 0, so the next assertion fails when alice
		// has no subscriptions.
		long event = events.json().path("feedbackEvents").path(0).path("id").asLong();
		assertTrue(event > 0, events.body);
		RunningHost.Reply off = call("alice", "POST", "/directory/users/updateEventSubscription/" + alice, "[{\"id\":" + event + ",\"isEnabled\":false}]");
		assertEquals(200, off.status, off.body);
		// Re-reads the list to show the switch-off was stored, assuming the changed event stays at
		// index 0.
		assertFalse(call("alice", "GET", "/directory/users/getEventSubscriptions/" + alice, null).json().path("feedbackEvents").path(0).path("isEnabled").asBoolean());
		// Switches the event back on so that later runs and tests again start from an enabled
		// subscription.
		call("alice", "POST", "/directory/users/updateEventSubscription/" + alice, "[{\"id\":" + event + ",\"isEnabled\":true}]");
		assertTrue(call("alice", "GET", "/directory/users/getEventSubscriptions/" + alice, null).json().path("feedbackEvents").path(0).path("isEnabled").asBoolean());
	}

	/** D-11: a user's work log details and work log summary (a Jira work log of hers counted) with the work-week scheme; another ordinary user is refused. */
	@Test
	void workLogs() {
		long alice = appUser("alice");
		appUser("bob");
		RunningHost.Reply details = call("alice", "GET", "/directory/users/getWorkLogDetails/" + alice, null);
		assertEquals(200, details.status, details.body);
		assertTrue(details.json().has("issuesWorkLog"), details.body);
		ApplicationUser jiraAlice = bean(UserManager.class).getUserByName("alice");
		// Makes the project key unique per run from the base-36 nanosecond clock: W plus seven
		// upper-case characters.
		Project project = bean(ProjectManager.class).createProject("W" + Long.toString(System.nanoTime(), 36).toUpperCase().substring(0, 7), "Work", jiraAlice);
		// Logs 3600 seconds of alice's work on a new task dated now, through the Jira beans rather
		// than REST.
		bean(WorklogManager.class).create(jiraAlice, bean(IssueManager.class).createIssue(jiraAlice, project, IssueType.TASK, "work", null), "work", new Date(), 3600);
		long now = System.currentTimeMillis();
		// Asks for a window of one day (86400000 ms) on each side of now, so the log just created
		// falls inside it.
		RunningHost.Reply log = call("alice", "POST", "/directory/users/getUserWorkLog/" + alice, "{\"startDate\":" + (now - 86400000) + ",\"endDate\":" + (now + 86400000) + "}");
		assertEquals(200, log.status, log.body);
		assertTrue(log.json().path("scheme").has("workingDays"), log.body);
		// At least 1 because one hour was logged today. Other logs on the same day can only raise
		// the value.
		assertTrue(log.json().path("data").path(0).path("v").asDouble() >= 1, log.body);
		// The first data point must be today's date in the test JVM's default zone.
		assertEquals(LocalDate.now().toString(), log.json().path("data").path(0).path("date").asText(), log.body);
		assertEquals(200, call("alice", "POST", "/directory/users/syncWorkLog/" + alice, null).status);
		// Bob reading alice's work log details is refused with 400.
		assertEquals(400, call("bob", "GET", "/directory/users/getWorkLogDetails/" + alice, null).status);
	}

	/** D-11: half an hour logged on a day shows as 0.5 hours in the work log summary, not 0. */
	@Test
	void workLogSummaryKeepsPartHours() {
		long carol = appUser("carol");
		ApplicationUser jiraCarol = bean(UserManager.class).getUserByName("carol");
		Project project = bean(ProjectManager.class).createProject("H" + Long.toString(System.nanoTime(), 36).toUpperCase().substring(0, 7), "Half", jiraCarol);
		// Adding 12 hours (43200000 ms) to the UTC start of the day puts the log at midday, so
		// zone offsets of less than twelve hours still leave it on that calendar date.
		long day = LocalDate.of(2003, 2, 11).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli() + 43200000;
		// Logs 1800 seconds, that is 1800 / 3600 = 0.5 hours, which an integer division of seconds
		// by 3600 would turn into 0.
		bean(WorklogManager.class).create(jiraCarol, bean(IssueManager.class).createIssue(jiraCarol, project, IssueType.TASK, "half", null), "half", new Date(day), 1800);
		RunningHost.Reply log = call("carol", "POST", "/directory/users/getUserWorkLog/" + carol, "{\"startDate\":" + (day - 86400000) + ",\"endDate\":" + (day + 86400000) + "}");
		assertEquals(200, log.status, log.body);
		// Exactly 0.5 is expected, so both rounding and truncation of part hours fail this check.
		assertEquals(0.5, log.json().path("data").path(0).path("v").asDouble(), log.body);
	}
}
