/*
 * Integration tests of the app's Jira modules on the running host. They cover web conditions,
 * teams synced from Jira groups, the licence error pages, the OKR attribute custom field with its
 * configuration screen and searcher, worklog mirroring, key results following issue resolution and
 * deletion, issue properties, and the hasAccess user preference. Shared helpers build the data:
 * newIssue makes a fresh project and issue, objectiveWithIssueKr creates a cycle and objective
 * over REST and links the issue as a key result, and valueOf reads one value straight from the app
 * tables. Asynchronous effects are checked by loops that sleep 200 ms up to a bound and then
 * assert the last value read. Tests that read the custom field log admin in and clear the user
 * again in a finally block.
 */
package com.lantetia.apps.jira;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.searchers.SimpleCustomFieldValueGeneratingClauseHandler;
import com.atlassian.jira.issue.customfields.searchers.information.CustomFieldSearcherInformation;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.index.indexers.impl.AbstractCustomFieldIndexer;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.jql.values.ClauseValuesGenerator;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.bc.issue.properties.IssuePropertyService;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.worklog.Worklog;
import com.atlassian.jira.issue.worklog.WorklogManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.lantetia.apps.rest.v1.settings.Users;
import com.lantetia.apps.scheduler.ScheduledJobsTest;
import com.lantetia.apps.server.jira.customfields.OkrAttributeCFType;
import com.lantetia.apps.server.jira.customfields.OkrTransport;
import com.lantetia.apps.server.jira.customfields.actions.UREditObjAttrConfig;
import com.lantetia.apps.server.jira.customfields.searchers.OkrAttributeSearcher;
import com.lantetia.apps.server.jira.conditions.HasAdminRole;
import com.lantetia.apps.server.jira.controllers.IssueDetailsContextProvider;
import com.lantetia.apps.server.jira.conditions.HasApplicationAccess;
import com.lantetia.apps.server.jira.conditions.InitialSetupPending;
import com.lantetia.apps.server.jira.conditions.IsFeatureEnabled;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;
import host.RunningHost;
import org.apache.lucene.document.Document;
import org.junit.jupiter.api.Test;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.Base64;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.UUID;

import static host.RunningHost.bean;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** JI-1 OKR attribute field; JI-2 its searcher; JI-3 web conditions; JI-6 issue deleted; J-7 with JI-9: a team synced to a Jira group takes the group's members and follows its changes and deletion. */
class JiraModulesTest {

	@Test
	void webConditionsShowTheAppToItsUsersOnly() {
		RunningHost.get();
		UserManager users = bean(UserManager.class);
		ApplicationUser admin = users.getUserByName("admin");
		ApplicationUser alice = users.getUserByName("alice");
		assertTrue(bean(HasAdminRole.class).shouldDisplay(admin, null));
		assertFalse(bean(HasAdminRole.class).shouldDisplay(alice, null));
		assertTrue(bean(HasApplicationAccess.class).shouldDisplay(admin, null));
		String setupDone = bean(SettingService.class).findByKey(null, SettingsEnum.INITIAL_SETUP.getSetting()).orElseThrow().getValue();
		// InitialSetupPending must display exactly when the INITIAL_SETUP setting is not "true"
		// (case ignored), so the check holds whether or not setup has run on this host.
		assertEquals(!"true".equalsIgnoreCase(setupDone), bean(InitialSetupPending.class).shouldDisplay(admin, null));
		// The condition is built through the Spring bean factory so its dependencies are wired,
		// and init then gives it the okr_enabled feature key.
		IsFeatureEnabled okr = RunningHost.get().getContext().getAutowireCapableBeanFactory().createBean(IsFeatureEnabled.class);
		okr.init(Map.of("feature", "okr_enabled"));
		assertTrue(okr.shouldDisplay(admin, null));
		// A fresh random key saved as "false" must read as off through the one-argument check,
		// while the okr_enabled check for admin stays true; the answer depends on the key asked
		// for.
		String off = "jobs_off_" + UUID.randomUUID();
		bean(SettingService.class).save(null, new SettingVo(null, off, "false"));
		assertFalse(okr.shouldDisplay(off));
		assertTrue(okr.shouldDisplay(admin, null));
	}

	/** The first column of the first row of a query on one id. */
	static Object valueOf(String sql, long id) throws Exception {
		try (Connection connection = bean(DataSource.class).getConnection(); PreparedStatement query = connection.prepareStatement(sql)) {
			query.setLong(1, id);
			try (ResultSet rs = query.executeQuery()) {
				// The result of rs.next() is ignored, so a query with no row makes getObject
				// throw.
				rs.next();
				return rs.getObject(1);
			}
		}
	}

	static int members(long teamId) throws Exception {
		// The driver decides the numeric type of COUNT(*), so the value goes through Number.
		return ((Number) valueOf("SELECT COUNT(*) FROM \"AO_1A2B3C_UP_USER_TEAMS\" WHERE \"TEAM_ID\" = ?", teamId)).intValue();
	}

	@Test
	void teamSyncedToAJiraGroupFollowsItsMembers() throws Exception {
		RunningHost.get();
		String group = "jobs-" + UUID.randomUUID();
		GroupManager groups = bean(GroupManager.class);
		ApplicationUser admin = bean(UserManager.class).getUserByName("admin");
		groups.createGroup(group);
		groups.addUserToGroup(admin, group);
		// the page sends each synced group's name Base64-encoded
		String encoded = Base64.getEncoder().encodeToString(group.getBytes(StandardCharsets.UTF_8));
		// jiraGroups carries the Base64 name; creating the team schedules a one-time sync job
		// named after the team id.
		RunningHost.Reply team = call("admin", "POST", "/directory/teams", Map.of("name", group, "jiraGroups", encoded));
		assertEquals(200, team.status, team.body);
		long teamId = team.json().path("id").asLong();
		// The member count is read only after that sync job has run; admin, the group's only
		// member, gives a count of 1.
		ScheduledJobsTest.awaitRun("team-group-sync-one-time-job-" + teamId);
		assertEquals(1, members(teamId));
		// a group whose encoded name is a part of this one's is not synced
		assertTrue(bean(TeamService.class).isGroupSynced(null, group));
		// The group name is "jobs-" plus a 36-character UUID, 41 characters in all, so
		// substring(0, 39) names another group, two characters shorter, that must not count as
		// synced.
		assertFalse(bean(TeamService.class).isGroupSynced(null, group.substring(0, 39)));
		groups.removeUserFromGroup(admin, group);
		// Removing admin from the group empties the team asynchronously; up to 100 polls of 200 ms
		// wait about 20 seconds.
		for (int i = 0; i < 100 && members(teamId) > 0; i++) {
			Thread.sleep(200);
		}
		assertEquals(0, members(teamId));
		groups.deleteGroup(group);
		// Deleting the group must clear the team's JIRA_GROUPS column to null, polled with the
		// same bound, while the team stays empty.
		for (int i = 0; i < 100 && jiraGroups(teamId) != null; i++) {
			Thread.sleep(200);
		}
		assertNull(jiraGroups(teamId));
		assertEquals(0, members(teamId));
	}

	static Object jiraGroups(long teamId) throws Exception {
		return valueOf("SELECT \"JIRA_GROUPS\" FROM \"AO_1A2B3C_UP_TEAMS\" WHERE \"ID\" = ?", teamId);
	}

	/** J-7: a member of two Jira groups synced to one team is stored in the team once. */
	@Test
	void memberOfTwoSyncedGroupsJoinsTheTeamOnce() throws Exception {
		RunningHost.get();
		GroupManager groups = bean(GroupManager.class);
		String[] names = {"jobs-" + UUID.randomUUID(), "jobs-" + UUID.randomUUID()};
		for (String group : names) {
			groups.createGroup(group);
			groups.addUserToGroup(bean(UserManager.class).getUserByName("admin"), group);
		}
		Base64.Encoder base64 = Base64.getEncoder();
		// Several synced groups are sent as their Base64 names joined by a comma.
		String encoded = base64.encodeToString(names[0].getBytes(StandardCharsets.UTF_8)) + "," + base64.encodeToString(names[1].getBytes(StandardCharsets.UTF_8));
		RunningHost.Reply team = call("admin", "POST", "/directory/teams", Map.of("name", names[0], "jiraGroups", encoded));
		assertEquals(200, team.status, team.body);
		long teamId = team.json().path("id").asLong();
		ScheduledJobsTest.awaitRun("team-group-sync-one-time-job-" + teamId);
		// Admin belongs to both groups yet counts once, so the sync must not store a user twice
		// for one team.
		assertEquals(1, members(teamId));
	}

	static MutableIssue newIssue(ApplicationUser admin) {
		// The project key is "J" plus System.nanoTime() in upper-case base 36, cut to at most
		// eight characters, and the issue is a Task in that new project.
		String key = "J" + Long.toString(System.nanoTime(), 36).toUpperCase();
		Project project = bean(ProjectManager.class).createProject(key.substring(0, Math.min(8, key.length())), "Jobs", admin);
		return bean(IssueManager.class).createIssue(admin, project, IssueType.TASK, "jobs", null);
	}

	@Test
	void issuePanelShowsTheLicenceErrorWithoutALicence() {
		RunningHost.get();
		ApplicationUser admin = bean(UserManager.class).getUserByName("admin");
		Map<String, Object> context = new HashMap<>();
		context.put("issue", newIssue(admin));
		// With no licence the context provider sets the page entry to "licenseerror" instead of
		// rendering the issue details.
		Map<String, Object> map = bean(IssueDetailsContextProvider.class).getContextMap(context);
		assertEquals("licenseerror", map.get("page"));
	}

	@Test
	void appPageShowsTheLicenceErrorWithoutALicence() throws Exception {
		RunningHost.get();
		HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:"
				+ RunningHost.get().getPort() + "/jira/plugins/servlet/lantetia-upraise/page?page=okr"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
				.build(), HttpResponse.BodyHandlers.ofString());
		// The app page servlet answers 400 with a "no valid licence" message when there is no
		// licence.
		assertEquals(400, page.statusCode());
		assertTrue(page.body().contains("no valid licence"), page.body());
	}

	/** JI-2: the searcher suggests the levels in JQL and hands Jira the indexer that puts the linked objective's level in the issue's document. */
	@Test
	void okrLevelFieldSuggestsTheLevelsInJql() {
		RunningHost.get();
		ApplicationUser admin = bean(UserManager.class).getUserByName("admin");
		MutableIssue issue = newIssue(admin);
		// The issue is linked to an objective first so the indexer has a level to write.
		objectiveWithIssueKr(issue);
		CustomField field = bean(CustomFieldManager.class).createCustomField("OKR level " + UUID.randomUUID(), bean(OkrAttributeCFType.class));
		// The OBJ_ATTR_CONFIG_ setting plus the field id selects which objective attribute the
		// field shows, here "level".
		bean(SettingService.class).save(null, new SettingVo(null, "OBJ_ATTR_CONFIG_" + field.getId(), "level"));
		OkrAttributeSearcher searcher = RunningHost.get().getContext().getAutowireCapableBeanFactory().createBean(OkrAttributeSearcher.class);
		searcher.init(field);
		// The clause handler is cast to reach the values generator that JQL autocompletion uses.
		ClauseValuesGenerator values = ((SimpleCustomFieldValueGeneratingClauseHandler) searcher.getCustomFieldSearcherClauseHandler())
				.getClauseValuesGenerator();
		// An empty prefix with a limit of 10 asks for all suggestions, and three levels are
		// expected.
		List<String> levels = values.getPossibleValues(bean(UserManager.class).getUserByName("admin"), field.getName(), "", 10)
				.getResults().stream().map(ClauseValuesGenerator.Result::getValue).collect(Collectors.toList());
		assertEquals(3, levels.size(), levels.toString());
		Document document = new Document();
		// The indexer reads the linked objective as the logged-in user, so admin is set and always
		// cleared afterwards.
		bean(JiraAuthenticationContext.class).setLoggedInUser(admin);
		try {
			for (Object indexer : ((CustomFieldSearcherInformation) searcher.getSearchInformation()).getRelatedIndexers()) {
				((AbstractCustomFieldIndexer) indexer).addDocumentFieldsSearchable(document, issue);
			}
		} finally {
			bean(JiraAuthenticationContext.class).setLoggedInUser(null);
		}
		// The document field named after the custom field id must hold the linked objective's
		// level, "Level 0".
		assertEquals("Level 0", document.get(field.getId()), document.toString());
	}

	/** Jira runs the field's configuration screen: the field configuration and the request are handed to the action before execute(). */
	static String configure(CustomField field, String attribute) throws Exception {
		UREditObjAttrConfig screen = RunningHost.get().getContext().getAutowireCapableBeanFactory().createBean(UREditObjAttrConfig.class);
		screen.setFieldConfig(new FieldConfig(field));
		// The proxy request answers getParameter from a map with attributeName and Save, and
		// returns null for any other method or parameter name.
		screen.setHttpRequest((HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getParameter".equals(method.getName())
						? Map.of("attributeName", attribute, "Save", "Save").get(args[0]) : null));
		// The attribute is also set on the action from that request, as the form binding would set
		// it.
		screen.setAttributeName(screen.getHttpRequest().getParameter("attributeName"));
		String result = screen.execute();
		// Error messages, if any, are returned joined by ", "; otherwise execute's result (a
		// redirect on success) is returned.
		return screen.getErrorMessages().isEmpty() ? result : String.join(", ", screen.getErrorMessages());
	}

	/** JI-1: the OKR attribute field of an issue linked to an objective shows the configured attribute of that objective. */
	@Test
	void okrAttributeFieldShowsTheLinkedObjectivesTitle() throws Exception {
		RunningHost.get();
		ApplicationUser admin = bean(UserManager.class).getUserByName("admin");
		MutableIssue issue = newIssue(admin);
		long objectiveId = objectiveWithIssueKr(issue);
		CustomField field = bean(CustomFieldManager.class).createCustomField("OKR title " + UUID.randomUUID(), bean(OkrAttributeCFType.class));
		String key = "OBJ_ATTR_CONFIG_" + field.getId();
		// An unknown attribute yields the error and must store no setting.
		assertEquals("Custom field configuration invalid option", configure(field, "no such attribute"));
		assertTrue(bean(SettingService.class).findByKey(null, key).isEmpty());
		// A valid attribute redirects to the field's configure page and saves "name" under the
		// field's key.
		assertEquals("redirect:/secure/admin/ConfigureCustomField!default.jspa?customFieldId=" + field.getIdAsLong(), configure(field, "name"));
		assertEquals("name", bean(SettingService.class).findByKey(null, key).orElseThrow().getValue());
		bean(JiraAuthenticationContext.class).setLoggedInUser(admin);
		try {
			// The field's value is copied into a list and must hold one transport with the
			// objective's id, whose text is the objective title.
			List<OkrTransport> values = List.copyOf(bean(OkrAttributeCFType.class).getValueFromIssue(field, issue));
			assertEquals(1, values.size());
			assertEquals(objectiveId, values.get(0).getId().longValue());
			assertEquals("Jobs issue objective", values.get(0).toString());
		} finally {
			bean(JiraAuthenticationContext.class).setLoggedInUser(null);
		}
	}

	/** The issue's OKR field follows its key results at once: linking the issue shows the objective, deleting the key result takes it off. */
	@Test
	void okrFieldFollowsTheKeyResultsOfItsIssue() {
		RunningHost.get();
		ApplicationUser admin = bean(UserManager.class).getUserByName("admin");
		CustomField field = bean(CustomFieldManager.class).createCustomField("OKR title " + UUID.randomUUID(), bean(OkrAttributeCFType.class));
		bean(SettingService.class).save(null, new SettingVo(null, "OBJ_ATTR_CONFIG_" + field.getId(), "name"));
		MutableIssue issue = newIssue(admin);
		bean(JiraAuthenticationContext.class).setLoggedInUser(admin);
		try {
			// Before any key result links the issue, the field has no value at all, not an empty
			// collection.
			assertNull(bean(OkrAttributeCFType.class).getValueFromIssue(field, issue));
			long objectiveId = objectiveWithIssueKr(issue);
			// String.valueOf renders the returned collection, so the one objective title appears
			// in brackets.
			assertEquals("[Jobs issue objective]", String.valueOf(bean(OkrAttributeCFType.class).getValueFromIssue(field, issue)));
			// The first key result listed for the objective is the one linking this issue;
			// deleting it must null the field again at once.
			long krId = call("admin", "GET", "/key-results/" + objectiveId + "/jira-issues", null).json().path(0).path("id").asLong();
			assertEquals(200, call("admin", "DELETE", "/key-results/" + krId, null).status);
			assertNull(bean(OkrAttributeCFType.class).getValueFromIssue(field, issue));
		} finally {
			bean(JiraAuthenticationContext.class).setLoggedInUser(null);
		}
	}

	static int appWorklogs(long worklogId) throws Exception {
		return ((Number) valueOf("SELECT COUNT(*) FROM \"AO_1A2B3C_UP_JIRA_WORKLOG\" WHERE \"WORKLOG_ID\" = ?", worklogId)).intValue();
	}

	@Test
	void jiraWorklogsAreMirroredIntoTheApp() throws Exception {
		RunningHost.get();
		ApplicationUser admin = bean(UserManager.class).getUserByName("admin");
		WorklogManager worklogs = bean(WorklogManager.class);
		Worklog worklog = worklogs.create(admin, newIssue(admin), "jobs worklog", new Date(), 3600);
		// The count is checked without polling, so the mirror row must exist as soon as create
		// returns, and be gone right after delete.
		assertEquals(1, appWorklogs(worklog.getId()));
		worklogs.delete(admin, worklog);
		assertEquals(0, appWorklogs(worklog.getId()));
	}

	/** An objective of the admin in a new cycle with the issue added as a key result (OKR page: add Jira issues); returns its id. */
	static long objectiveWithIssueKr(MutableIssue issue) {
		LocalDate today = LocalDate.now();
		// The cycle runs from ten days ago to sixty days ahead, so today falls inside it.
		// gradingSetting is a JSON string nested inside JSON, hence the escaped quotes.
		RunningHost.Reply cycle = call("admin", "POST", "/objective-cycles", "{\"title\":\"Jobs issue cycle " + UUID.randomUUID()
				+ "\",\"startDate\":\"" + today.minusDays(10) + "\",\"dueDate\":\"" + today.plusDays(60) + "\",\"gradingType\":1,"
				+ "\"gradingSetting\":\"{\\\"start\\\":\\\"No\\\",\\\"end\\\":\\\"Yes\\\",\\\"size\\\":10}\"}");
		assertEquals(200, cycle.status, cycle.body);
		// The objective's owner is given by admin's app user id, not the Jira user.
		long adminId = call("admin", "GET", "/directory/users/key/admin", null).json().path("id").asLong();
		RunningHost.Reply objective = call("admin", "POST", "/objectives", "{\"title\":\"Jobs issue objective\",\"owner\":{\"id\":"
				+ adminId + "},\"type\":0,\"objectiveCycle\":{\"id\":" + cycle.json().path("id").asLong() + "}}");
		assertEquals(200, objective.status, objective.body);
		// The objective's id sits under "objective" in the reply.
		long objectiveId = objective.json().path("objective").path("id").asLong();
		// issueDetails is itself a JSON string holding the Jira issue id that the key result
		// links.
		RunningHost.Reply linked = call("admin", "POST", "/key-results/" + objectiveId + "/jira-issues", "[{\"title\":\"Jobs issue KR\","
				+ "\"issueDetails\":\"{\\\"id\\\":" + issue.getId() + "}\",\"objective\":{\"id\":" + objectiveId + "}}]");
		assertEquals(200, linked.status, linked.body);
		return objectiveId;
	}

	@Test
	void resolvingALinkedIssueCompletesItsKeyResult() throws Exception {
		RunningHost.get();
		ApplicationUser admin = bean(UserManager.class).getUserByName("admin");
		MutableIssue issue = newIssue(admin);
		long objectiveId = objectiveWithIssueKr(issue);
		issue.setStatus(Status.DONE);
		issue.setResolution(Resolution.DONE);
		// Resolving goes through updateIssue with the resolved event; the key result's progress is
		// then polled up to 50 times, about 10 seconds, until it starts with "100".
		bean(IssueManager.class).updateIssue(admin, issue, EventType.ISSUE_RESOLVED_ID);
		String progress = "";
		for (int i = 0; i < 50 && !progress.startsWith("100"); i++) {
			Thread.sleep(200);
			progress = call("admin", "GET", "/key-results/" + objectiveId + "/jira-issues", null).json().path(0).path("progress").asText();
		}
		// The failure message fetches the key results again so the last state is shown.
		assertTrue(progress.startsWith("100"), call("admin", "GET", "/key-results/" + objectiveId + "/jira-issues", null).body);
	}

	/** JI-6: an issue deleted in Jira takes its key result off the objective. */
	@Test
	void deletingALinkedIssueDeletesItsKeyResult() throws Exception {
		RunningHost.get();
		ApplicationUser admin = bean(UserManager.class).getUserByName("admin");
		MutableIssue issue = newIssue(admin);
		long objectiveId = objectiveWithIssueKr(issue);
		// Exactly one key result links the issue before it is deleted.
		assertEquals(1, call("admin", "GET", "/key-results/" + objectiveId + "/jira-issues", null).json().size());
		bean(IssueManager.class).deleteIssue(admin, issue);
		// left starts at 1 so the loop polls at least once after the delete.
		int left = 1;
		for (int i = 0; i < 50 && left > 0; i++) {
			Thread.sleep(200);
			left = call("admin", "GET", "/key-results/" + objectiveId + "/jira-issues", null).json().size();
		}
		assertEquals(0, left, call("admin", "GET", "/key-results/" + objectiveId + "/jira-issues", null).body);
	}

	static boolean hasOkrProperty(ApplicationUser user, MutableIssue issue) throws InterruptedException {
		IssuePropertyService properties = bean(IssuePropertyService.class);
		// Polls the "upraiseokr" issue property up to 50 times, about 10 seconds, and returns
		// whether it exists at the end.
		for (int i = 0; i < 50 && !properties.getProperty(user, issue.getId(), "upraiseokr").isValid(); i++) {
			Thread.sleep(200);
		}
		return properties.getProperty(user, issue.getId(), "upraiseokr").isValid();
	}

	/** J-17 with JI-7: switching the issue properties on fills them for the linked issues; a new link then gets its own. */
	@Test
	void issuePropertiesFollowTheKeyResultLinks() throws Exception {
		RunningHost.get();
		ApplicationUser admin = bean(UserManager.class).getUserByName("admin");
		MutableIssue first = newIssue(admin);
		objectiveWithIssueKr(first);
		String path = "/objectives/setting/issue/properties/" + SettingsEnum.OKR_ISSUE_PROPERTIES_ENABLED.getSetting();
		try {
			RunningHost.Reply on = call("admin", "PUT", path, Map.of("value", "true"));
			assertEquals(200, on.status, on.body);
			// Switching the setting on must make a one-time job write the property for issues that
			// were already linked.
			assertTrue(hasOkrProperty(admin, first), "the one-time job wrote no property on " + first.getKey());
			MutableIssue second = newIssue(admin);
			objectiveWithIssueKr(second);
			// A link made after the switch must get its property without another switch.
			assertTrue(hasOkrProperty(admin, second), "no property on the newly linked " + second.getKey());
		} finally {
			// The setting is switched off again even on failure, so later tests start with issue
			// properties off.
			call("admin", "PUT", path, Map.of("value", "false"));
		}
	}

	static String hasAccessProperty(String name, String expected) throws InterruptedException {
		UserPreferencesManager.Preferences preferences = bean(UserPreferencesManager.class)
				.getExtendedPreferences(bean(UserManager.class).getUserByName(name));
		// Polls up to 50 times for the expected value and returns the last value read, so a failed
		// assertion shows what was found.
		for (int i = 0; i < 50 && !expected.equals(preferences.getString("hasAccess")); i++) {
			Thread.sleep(200);
		}
		return preferences.getString("hasAccess");
	}

	/** JI-12: the app role and access of a user, changed on the directory page, is mirrored into the Jira user property "hasAccess". */
	@Test
	void roleChangeIsMirroredIntoTheJiraUserProperty() throws Exception {
		RunningHost.get();
		String name = Users.appUser("ji12");
		// A new app user starts with hasAccess "true".
		assertEquals("true", hasAccessProperty(name, "true"));
		long id = call("admin", "GET", "/directory/users/account-id/" + name, null).json().path("id").asLong();
		// The update sends the whole user with the NO_ACCESS role id, which must turn hasAccess to
		// "false".
		RunningHost.Reply changed = call("admin", "PUT", "/directory/users/" + id, "{\"id\":" + id + ",\"accountId\":\"" + name + "\",\"key\":\""
				+ name + "\",\"username\":\"" + name + "\",\"displayName\":\"" + name + "\",\"role\":{\"id\":" + Users.roleId("NO_ACCESS") + "}}");
		assertEquals(200, changed.status, changed.body);
		assertEquals("false", hasAccessProperty(name, "false"));
	}
}
