package com.lantetia.apps.rest.v1.settings;

import com.atlassian.scheduler.SchedulerService;
import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.server.service.scheduler.job.HrmsSyncOneTimeJob;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static host.RunningHost.bean;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Settings jobs S-1 … S-6 through /settings, and the rules they rest on. */
class SettingResourceTest {

	/**
	 * Fails the calling test on any status but 200, so later path() reads never run on an error
	 * body.
	 */
	private static JsonNode settings() {
		RunningHost.Reply settings = call("admin", "GET", "/settings", null);
		assertEquals(200, settings.status, settings.body);
		return settings.json();
	}

	/** S-1: settings are read from the database the initial setup filled; a stranger to the app is refused. */
	@Test
	void adminReadsSettingsAndStrangerIsRefused() {
		// Every test first starts the host, or reuses the running one; the okr_enabled value read
		// next is the one the host's initial setup stored.
		RunningHost.get();
		assertEquals("true", settings().path("okr_enabled").asText());
		// A Jira account never added as an app user.
		String stranger = Users.jiraUser("stranger", "staff");
		assertEquals(401, call(stranger, "GET", "/settings", null).status);
	}

	/** Sign-in: a call without a signed-in user is refused, also on a server thread that has just served the admin's page. */
	@Test
	void unsignedCallIsNotServedAsTheThreadsLastUser() throws Exception {
		String base = "http://localhost:" + RunningHost.get().getPort() + "/jira";
		HttpClient http = HttpClient.newHttpClient();
		// Twenty rounds, each a signed-in page load followed at once by an anonymous REST call.
		// This makes it likely that an anonymous call lands on a thread that has just served the
		// admin; a user left on that thread would turn the expected 401 into a 200.
		for (int i = 0; i < 20; i++) {
			http.send(HttpRequest.newBuilder(URI.create(base + "/plugins/servlet/lantetia-upraise/page?page=okr")).header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.discarding());
			// This request carries no Authorization header on purpose.
			assertEquals(401, http.send(HttpRequest.newBuilder(URI.create(base + RunningHost.REST + "/settings")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
		}
	}

	/** S-1: save one key, switch modules, set a date format and preview formats. */
	@Test
	void adminSavesSettingsSwitchesModulesAndSetsDateFormats() {
		RunningHost.get();
		String before = settings().path("organisation_name").asText();
		String name = Users.unique("Org");
		// The finally block restores the previous name even when an assertion fails, so other
		// tests see organisation_name as they found it.
		try {
			RunningHost.Reply saved = call("admin", "PUT", "/settings/organisation_name", Map.of("value", name));
			assertEquals(200, saved.status, saved.body);
			assertEquals(name, settings().path("organisation_name").asText());
		} finally {
			call("admin", "PUT", "/settings/organisation_name", Map.of("value", before));
		}
		RunningHost.Reply feature = call("admin", "PUT", "/settings/feature", Map.of("calendar_enabled", "true", "form_enabled", "true"));
		assertEquals(200, feature.status, feature.body);
		assertEquals("true", settings().path("form_enabled").asText());
		RunningHost.Reply date = call("admin", "PUT", "/settings/date-time", Map.of("date_dmy_format", "d/MMM/yy"));
		assertEquals(200, date.status, date.body);
		assertEquals("d/MMM/yy", settings().path("date_dmy_format").asText());
		// The preview formats the pattern given in the query, not the stored one. "yyyy" renders
		// as "e.g. " followed by the current four-digit year from the test's own clock.
		RunningHost.Reply examples = call("admin", "GET", "/settings/date-format-examples?date_dmy_format=yyyy", null);
		assertEquals("e.g. " + Year.now(), examples.json().path("date_dmy_format").asText(), examples.body);
	}

	/** S-1 rules: only the settings permission switches modules, at least one module stays on, internal keys are never saved. */
	@Test
	void moduleSwitchesAreGuarded() {
		RunningHost.get();
		String user = Users.appUser("plain");
		// A plain app user without the settings permission gets 400 here, not 401.
		assertEquals(400, call(user, "PUT", "/settings/feature", Map.of("calendar_enabled", "true")).status);
		// All modules off at once is refused; the next check shows that nothing was half-applied
		// and okr_enabled is still on.
		RunningHost.Reply allOff = call("admin", "PUT", "/settings/feature",
				Map.of("okr_enabled", "false", "form_enabled", "false", "feedback_enabled", "false", "calendar_enabled", "false"));
		assertEquals(400, allOff.status, allOff.body);
		assertEquals("true", settings().path("okr_enabled").asText());
		// limited_rollout is an internal key. The generic key endpoint refuses it with 400,
		// although applying an access model sets it to true.
		assertEquals(400, call("admin", "PUT", "/settings/limited_rollout", Map.of("value", "false")).status);
	}

	/** S-2: the onboarding wizard makes the chosen Jira users HR admins and finishes once; a second run is refused. */
	@Test
	void initialSetupFinishesOnce() {
		RunningHost.get();
		String hrAdmin = Users.jiraUser("hradmin", "staff");
		String body = "{\"users\":[{\"accountId\":\"" + hrAdmin + "\",\"key\":\"" + hrAdmin + "\",\"username\":\"" + hrAdmin
				+ "\",\"displayName\":\"" + hrAdmin + "\"}],\"defaultTimeZone\":\"Etc/UTC\"}";
		RunningHost.Reply first = call("admin", "POST", "/settings/initial-setup", body);
		assertEquals(200, first.status, first.body);
		assertEquals("HR_ADMIN", call("admin", "GET", "/directory/users/account-id/" + hrAdmin, null).json().path("role").path("name").asText());
		// The same body is sent again. The message is checked so the 400 is known to come from the
		// finished-once rule and not from the body.
		RunningHost.Reply again = call("admin", "POST", "/settings/initial-setup", body);
		assertEquals(400, again.status, again.body);
		assertTrue(again.body.contains("initial setup done"), again.body);
	}

	/** S-3: the Jira admin reads and applies the access model; the role recalculation job is scheduled. */
	@Test
	void jiraAdminAppliesTheUserAccessModel() {
		RunningHost.get();
		RunningHost.Reply access = call("admin", "GET", "/settings/user-access", null);
		assertEquals(200, access.status, access.body);
		// The current model is sent back unchanged as a bare JSON value, so the test leaves the
		// access model as it found it.
		String model = access.json().path("UPRAISE_ACCESS").asText();
		RunningHost.Reply update = call("admin", "POST", "/settings/update-user-access",
				"{\"upraise_access\":" + model + ",\"allow_group_access\":false,\"jira_groups\":[]}");
		assertEquals(200, update.status, update.body);
		assertEquals(model, call("admin", "GET", "/settings/user-access", null).json().path("UPRAISE_ACCESS").asText());
		assertEquals("true", settings().path("limited_rollout").asText());
		assertEquals(401, call(Users.appUser("nonadmin"), "GET", "/settings/user-access", null).status);
	}

	/** S-3 rule: a group-based model that would lock the admin out is refused. */
	@Test
	void accessModelThatLocksOutTheAdminIsRefused() {
		RunningHost.get();
		// Model 3 with group access on, and a single group under a fresh unique name, so the group
		// has no members and the admin would be left outside. The stored model must stay 2
		// afterwards.
		RunningHost.Reply update = call("admin", "POST", "/settings/update-user-access",
				"{\"upraise_access\":3,\"allow_group_access\":true,\"jira_groups\":[{\"value\":\"" + Users.unique("nobody") + "\"}]}");
		assertEquals(400, update.status, update.body);
		assertEquals("2", call("admin", "GET", "/settings/user-access", null).json().path("UPRAISE_ACCESS").asText());
	}

	/** S-4: users of a chosen Jira group are imported in the background. */
	@Test
	void usersOfAJiraGroupAreSynced() throws InterruptedException {
		RunningHost.get();
		String group = Users.unique("sync");
		String name = Users.jiraUser("synced", group);
		RunningHost.Reply sync = call("admin", "POST", "/settings/sync-data", new String[] {group});
		assertEquals(200, sync.status, sync.body);
		RunningHost.Reply found = null;
		// Polls up to 100 times, 200 ms apart, about 20 s in all. A 200 alone is not enough: the
		// imported user must also have a positive id. If it never turns up, found holds the last
		// reply, and the assertion reports its body.
		for (int i = 0; i < 100; i++) {
			found = call("admin", "GET", "/directory/users/account-id/" + name, null);
			if (found.status == 200 && found.json().path("id").asLong() > 0) {
				break;
			}
			Thread.sleep(200);
		}
		assertEquals(name, found.json().path("accountId").asText(), found.body);
	}

	/** S-5: SFTP settings are stored and the connection tested; no SFTP server here, so the refused connection is reported. */
	@Test
	void hrmsSftpSettingsAreSavedAndTheRefusedConnectionReported() {
		RunningHost.get();
		// Nothing listens on port 1 of localhost, so the connection test fails and the body is
		// "false" while the save itself still answers 200.
		RunningHost.Reply save = call("admin", "POST", "/settings/sftp-settings", Map.of("enableHrmsSync", true, "hostName", "127.0.0.1",
				"port", "1", "userName", "hr", "password", "secret", "changePassword", true, "directory", "/in"));
		assertEquals(200, save.status, save.body);
		assertEquals("false", save.body);
		JsonNode stored = settings();
		assertEquals("127.0.0.1", stored.path("SFTP_HOST").asText());
		// The stored password must differ from the plain text and be longer than 6 characters, so
		// it is kept in a transformed form.
		assertTrue(stored.path("SFTP_PASSWORD").asText().length() > 6 && !"secret".equals(stored.path("SFTP_PASSWORD").asText()));
		// A direct sync needs the SFTP connection and fails with 400 naming the connect step. The
		// trigger only schedules a job, so it answers 200 even with no server.
		RunningHost.Reply data = call("admin", "POST", "/settings/hrms-sync-data", Map.of("fileName", "users.json"));
		assertEquals(400, data.status, data.body);
		assertTrue(data.body.contains("Hrms sync sftp connect"), data.body);
		RunningHost.Reply trigger = call("admin", "POST", "/settings/hrms-sync-trigger", Map.of("fileName", "users.json"));
		assertEquals(200, trigger.status, trigger.body);
		RunningHost.Reply logs = call("admin", "GET", "/settings/hrms-sync-logs", null);
		assertEquals(200, logs.status, logs.body);
		assertTrue(logs.json().path("content").isArray(), logs.body);
	}

	/** S-5: two HRMS syncs triggered one after the other are both kept; the second does not replace the first. */
	@Test
	void twoHrmsSyncTriggersKeepBothFiles() {
		RunningHost.get();
		// The same SFTP settings as the previous test, saved again so this test does not depend on
		// run order.
		assertEquals(200, call("admin", "POST", "/settings/sftp-settings", Map.of("enableHrmsSync", true, "hostName", "127.0.0.1",
				"port", "1", "userName", "hr", "password", "secret", "changePassword", true, "directory", "/in")).status);
		String first = Users.unique("first") + ".json";
		String second = Users.unique("second") + ".json";
		assertEquals(200, call("admin", "POST", "/settings/hrms-sync-trigger", Map.of("fileName", first)).status);
		assertEquals(200, call("admin", "POST", "/settings/hrms-sync-trigger", Map.of("fileName", second)).status);
		// The jobs are read straight from the scheduler, and each carries its fileName parameter.
		// Unique file names keep a job left by another test from satisfying the check.
		List<String> files = bean(SchedulerService.class).getJobsByJobRunnerKey(HrmsSyncOneTimeJob.getJobRunnerKey()).stream()
				.map(job -> String.valueOf(job.getParameters().get("fileName"))).collect(Collectors.toList());
		assertTrue(files.contains(first) && files.contains(second), files.toString());
	}

	/** S-5 rule: the SFTP host, user and password are shown to who manages the HRMS sync, not to every app user. */
	@Test
	void sftpSettingsAreHiddenFromPlainUsers() {
		RunningHost.get();
		RunningHost.Reply save = call("admin", "POST", "/settings/sftp-settings", Map.of("enableHrmsSync", true, "hostName", "127.0.0.1",
				"port", "1", "userName", "hr", "password", "secret", "changePassword", true, "directory", "/in"));
		assertEquals(200, save.status, save.body);
		assertEquals("hr", settings().path("SFTP_USER").asText());
		// A plain app user may read the settings, but the SFTP keys must be absent; has() is
		// checked, not an empty value.
		RunningHost.Reply plain = call(Users.appUser("plain"), "GET", "/settings", null);
		assertEquals(200, plain.status, plain.body);
		assertTrue(!plain.json().has("SFTP_HOST") && !plain.json().has("SFTP_USER") && !plain.json().has("SFTP_PASSWORD"), plain.body);
	}

	/** S-6: with the leave module on, leave visibility settings are saved and read back. */
	@Test
	void leaveSettingsAreSavedAndReadBack() {
		RunningHost.get();
		assertEquals(200, call("admin", "PUT", "/settings/feature", Map.of("leave_enabled", "true", "calendar_enabled", "true")).status);
		// Leave goes off again in finally, with calendar left on so at least one module stays
		// enabled.
		try {
			// Enforced users are sent by app id and read back by accountId.
			long admin = call("admin", "GET", "/directory/users/account-id/admin", null).json().path("id").asLong();
			RunningHost.Reply update = call("admin", "PUT", "/settings/leave-settings-update",
					"{\"defaultVisibility\":2,\"enforceVisibility\":true,\"enforcedUsers\":[{\"id\":" + admin + "}]}");
			assertEquals(200, update.status, update.body);
			JsonNode leave = call("admin", "GET", "/settings/leave-settings", null).json();
			assertEquals(2, leave.path("defaultVisibility").asInt(), leave.toString());
			assertTrue(leave.path("enforceVisibility").asBoolean(), leave.toString());
			assertEquals("admin", leave.path("enforcedUsers").path(0).path("accountId").asText(), leave.toString());
		} finally {
			call("admin", "PUT", "/settings/feature", Map.of("leave_enabled", "false", "calendar_enabled", "true"));
		}
	}

	/** S-9 rule: an endpoint of a module that is off is blocked by the feature gate. */
	@Test
	void disabledModuleIsBlocked() {
		RunningHost.get();
		// Leave is switched off explicitly first so the test does not depend on run order; the
		// feature gate answers 401.
		assertEquals(200, call("admin", "PUT", "/settings/feature", Map.of("leave_enabled", "false", "calendar_enabled", "true")).status);
		RunningHost.Reply leave = call("admin", "GET", "/settings/leave-settings", null);
		assertEquals(401, leave.status, leave.body);
	}
}
