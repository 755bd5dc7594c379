/*
 * Exercises key results through the REST API of the running host: creating them under objectives,
 * editing, moving, deleting, checking in values and linking Jira issues. Objectives and metric key
 * results come from the OkrSteps helpers, and each test then reads the key result or its objective
 * back to see the effect of the change. The Jira test also uses host beans (UserManager,
 * ProjectManager, IssueManager) to make a real project and issue before linking them. Progress
 * values come back as doubles and are compared with a tolerance of 0.001.
 */
package com.lantetia.apps.rest.v1.objective;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.objective.OkrSteps.get;
import static com.lantetia.apps.rest.v1.objective.OkrSteps.metricKr;
import static com.lantetia.apps.rest.v1.objective.OkrSteps.objective;
import static com.lantetia.apps.rest.v1.objective.OkrSteps.unique;
import static host.RunningHost.bean;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OKR-5 (key results), OKR-6, OKR-7: key results of an objective, their check-ins, and Jira issues as key results. */
class OkrKeyResultTest {

	/** OKR-6: add, open, edit, move to another objective and delete a key result. */
	@Test
	void addEditDelete() {
		long objectiveId = objective(unique("Launch app")).path("id").asLong();
		long krId = metricKr(objectiveId, unique("Downloads"), 1000, 1).path("id").asLong();
		// obj-kr-list returns a page whose content holds the objective's key results; exactly one
		// is expected right after the add.
		assertEquals(1, get("/key-results/objectives/" + objectiveId + "/obj-kr-list").path("content").size());

		String title = unique("Downloads per week");
		// The edit sends the whole key result (id, type, start and target values, weight and
		// owning objective), not only the new title.
		RunningHost.Reply edited = call("admin", "PUT", "/key-results/" + krId, "{\"id\":" + krId + ",\"title\":\"" + title
				+ "\",\"type\":0,\"originalValue\":0,\"targetValue\":500,\"weightage\":1,\"objective\":{\"id\":" + objectiveId + "}}");
		assertEquals(200, edited.status, edited.body);
		assertEquals(title, get("/key-results/" + krId).path("title").asText());

		long other = objective(unique("Launch web")).path("id").asLong();
		// the page sends the target objective
		RunningHost.Reply moved = call("admin", "PUT", "/key-results/" + krId + "/move", "{\"id\":" + other + "}");
		assertEquals(200, moved.status, moved.body);
		// After the move the source objective lists none and the target lists one, so the key
		// result changed owner rather than being copied.
		assertEquals(0, get("/key-results/objectives/" + objectiveId + "/obj-kr-list").path("content").size());
		assertEquals(1, get("/key-results/objectives/" + other + "/obj-kr-list").path("content").size());

		assertEquals(200, call("admin", "DELETE", "/key-results/" + krId, null).status);
		// Once the key result is deleted, reading it answers 400 and the target objective's list
		// is empty again.
		assertEquals(400, call("admin", "GET", "/key-results/" + krId, null).status);
		assertEquals(0, get("/key-results/objectives/" + other + "/obj-kr-list").path("content").size());
	}

	/** OKR-5 / roll-up: key result check-ins move the objective's progress, weighted by the key results' weights. */
	@Test
	void checkInsRollUpByWeight() {
		long objectiveId = objective(unique("Grow users")).path("id").asLong();
		long light = metricKr(objectiveId, unique("Signups"), 100, 1).path("id").asLong();
		long heavy = metricKr(objectiveId, unique("Active users"), 10, 3).path("id").asLong();

		// The check-in passes the key result, its objective, the type and the new value as query
		// parameters, and the comment in the JSON body.
		RunningHost.Reply first = call("admin", "POST", "/key-results/punch-in?id=" + light + "&objectiveId=" + objectiveId
				+ "&krType=0&currentMetricValue=40", "{\"comment\":\"forty signups\"}");
		assertEquals(200, first.status, first.body);
		assertEquals(200, call("admin", "POST", "/key-results/punch-in?id=" + heavy + "&objectiveId=" + objectiveId
				+ "&krType=0&currentMetricValue=8", "{}").status);

		// Signups reaches 40 of 100, so its own progress is 40.
		assertEquals(40.0, get("/key-results/" + light).path("progress").asDouble(), 0.001);
		// The progress track records the checked-in value as the text "40.0".
		assertTrue(get("/key-results/" + light + "/progress-track-data").path("data").findValuesAsText("actual").contains("40.0"));
		JsonNode objective = get("/objectives/" + objectiveId);
		// Active users reaches 8 of 10, which is 80; with weights 1 and 3 the objective's progress
		// is (40 * 1 + 80 * 3) / 4 = 280 / 4 = 70.
		assertEquals((40 * 1 + 80 * 3) / 4.0, objective.path("progress").asDouble(), 0.001);
		assertEquals(20, objective.path("status").asInt());
	}

	/** OKR-5: a check-in whose comment is turned down (the editor sent an empty document) leaves the key result as it was. */
	@Test
	void checkInWithRejectedCommentSavesNothing() {
		long objectiveId = objective(unique("Grow revenue")).path("id").asLong();
		long krId = metricKr(objectiveId, unique("Deals"), 100, 1).path("id").asLong();

		// The comment is a JSON string holding an editor document with one paragraph and no
		// content, and the server must answer 400 for it.
		RunningHost.Reply punch = call("admin", "POST", "/key-results/punch-in?id=" + krId + "&objectiveId=" + objectiveId
				+ "&krType=0&currentMetricValue=40", "{\"comment\":\"{\\\"type\\\":\\\"doc\\\",\\\"content\\\":[{\\\"type\\\":\\\"paragraph\\\"}]}\"}");
		assertEquals(400, punch.status, punch.body);
		// Progress and current value both stay at 0, so nothing from the rejected check-in was
		// saved: neither the value nor the progress it would give.
		assertEquals(0.0, get("/key-results/" + krId).path("progress").asDouble(), 0.001);
		assertEquals(0.0, get("/key-results/" + krId).path("currentValue").asDouble(), 0.001);
	}

	/** OKR-5: the progress chart of a key result whose start value equals its target value. */
	@Test
	void progressChartOfAKeyResultWithTargetEqualToStart() {
		long objectiveId = objective(unique("Keep uptime")).path("id").asLong();
		// Start and target are both 99, so the span from start to target is 0.
		RunningHost.Reply added = call("admin", "POST", "/key-results", "{\"title\":\"" + unique("Uptime") + "\",\"type\":0,"
				+ "\"originalValue\":99,\"targetValue\":99,\"weightage\":1,\"objective\":{\"id\":" + objectiveId + "}}");
		assertEquals(200, added.status, added.body);
		long krId = added.json().path("id").asLong();
		// A check-in at 98 puts a recorded value off that zero span before the chart is read; the
		// chart reply itself is not inspected.
		assertEquals(200, call("admin", "POST", "/key-results/punch-in?id=" + krId + "&objectiveId=" + objectiveId
				+ "&krType=0&currentMetricValue=98", "{}").status);
		get("/key-results/" + krId + "/progress-track-data");
	}

	/** OKR-7: a Jira issue added as a key result is listed with the objective's Jira issues; issues and JQL as key result actions. */
	@Test
	void jiraIssueAsKeyResult() {
		// Starts the host, if needed, before its beans are looked up.
		RunningHost.get();
		ApplicationUser admin = bean(UserManager.class).getUserByName("admin");
		// The project key is built from "OK" and the trimmed unique text, upper-cased.
		String key = ("OK" + unique("").trim()).toUpperCase();
		Project project = bean(ProjectManager.class).createProject(key, "Okr project", admin);
		MutableIssue issue = bean(IssueManager.class).createIssue(admin, project, IssueType.TASK, "Write the docs", null);
		long objectiveId = objective(unique("Document it")).path("id").asLong();

		// issueDetails is itself a JSON string carrying the issue id, so its quotes are escaped
		// twice: once for Java and once for the outer JSON.
		RunningHost.Reply added = call("admin", "POST", "/key-results/" + objectiveId + "/jira-issues", "[{\"issueDetails\":\"{\\\"id\\\":"
				+ issue.getId() + "}\",\"objective\":{\"id\":" + objectiveId + "}}]");
		assertEquals(200, added.status, added.body);
		JsonNode issues = get("/key-results/" + objectiveId + "/jira-issues");
		assertEquals(1, issues.size(), issues.toString());
		// The listed entry's issueId must be the id of the issue made through IssueManager.
		assertEquals(issue.getId().longValue(), issues.get(0).path("issueId").asLong());

		// the issue and a JQL search as actions of a key result; a clone with actions (OKR-3) copies them
		long krId = metricKr(objectiveId, unique("Pages written"), 10, 1).path("id").asLong();
		assertEquals(200, call("admin", "POST", "/key-results/" + krId + "/actions", "[{\"issueDetails\":\"{\\\"id\\\":" + issue.getId() + "}\"}]").status);
		// The JQL is sent URL-encoded, with '+' for spaces and %3D for '=', which gives "project =
		// " followed by the new project's key.
		assertEquals(200, call("admin", "POST", "/key-results/add-jql-action/" + krId + "?title=Docs&searchKey=project+%3D+" + key, null).status);
		// One issue action and one JQL action make 2.
		assertEquals(2, get("/key-results/" + krId + "/actions").size());
		// The clone asks for the key results and their actions to be copied.
		RunningHost.Reply clone = call("admin", "POST", "/objectives/" + objectiveId + "/clone?cloneKeyResults=true&keyResultActions=true",
				"{\"id\":" + objectiveId + ",\"title\":\"" + unique("Document it again") + "\"}");
		assertEquals(200, clone.status, clone.body);
		int copied = 0;
		// Actions are summed over every key result of the clone, so the check does not depend on
		// which cloned key result holds them.
		for (JsonNode kr : get("/key-results/objectives/" + clone.json().path("id").asLong() + "/obj-kr-list").path("content")) {
			copied += get("/key-results/" + kr.path("id").asLong() + "/actions").size();
		}
		// Together the copies must carry the same 2 actions as the original key result.
		assertEquals(2, copied);
	}
}
