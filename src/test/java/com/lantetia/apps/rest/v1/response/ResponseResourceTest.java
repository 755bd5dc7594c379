/*
 * Runs the form response workflow against the running host: Forms helpers distribute a form and
 * return its distribution id, and Forms.participant yields the participant whose id is used in
 * every /response and /distributionUsers path. The sections endpoint shows the actions and answers
 * available to the caller, and Forms.act posts an action id with an optional answer, moving the
 * assignment between bob and the admin. Refused requests (a required answer left empty, a user who
 * is not assigned, a reader the form was not shared with) are checked to leave the assignment
 * unchanged. Further tests cover comments, the my-forms listing and closing, participant counts
 * and importing an objective into a form field.
 */
package com.lantetia.apps.rest.v1.response;

import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.rest.v1.form.Forms;
import com.lantetia.apps.rest.v1.objective.OkrSteps;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** F-7 answering, the review workflow and sharing, F-8 comments, F-6 my forms, participants and imported objectives; the required-field and step-permission rules. */
class ResponseResourceTest {

	@Test
	void reviewerSubmitsTheCreatorApprovesAndSharesIt() {
		long id = Forms.distributed(Forms.unique("Review"));
		long distUser = Forms.participant(id).path("id").asLong();
		JsonNode form = call("bob", "GET", "/response/distUser/" + distUser + "/sections", null).json();
		// The second action offered to bob is Submit, which posts the answer without closing the
		// form.
		assertEquals("Submit", form.path("actions").get(1).path("name").asText());
		assertTrue(form.path("actions").get(1).path("isPost").asBoolean() && !form.path("actions").get(1).path("isClose").asBoolean(), form.toString());

		// Action 2 with bob's answer hands the participant to the admin, checked through
		// assignedToUser next.
		RunningHost.Reply submitted = Forms.act("bob", distUser, 2, "Went well");
		assertEquals(200, submitted.status, submitted.body);
		JsonNode participant = Forms.participant(id);
		assertEquals("admin", participant.path("assignedToUser").path("accountId").asText());

		// Action 3 by the admin needs no answer; afterwards bob's answer sits in the first field
		// of the first reviewer section and Share is the first action.
		RunningHost.Reply approved = Forms.act("admin", distUser, 3, null);
		assertEquals(200, approved.status, approved.body);
		JsonNode done = call("bob", "GET", "/response/distUser/" + distUser + "/sections", null).json();
		assertEquals("Went well", done.path("reviewerResponse").path("sections").get(0).path("fields").get(0)
				.path("responseAnswer").path("value").asText(), done.toString());
		assertEquals("Share", done.path("actions").get(0).path("name").asText(), done.toString());

		// Action 10 shares with carol's app-user id; carol can neither share nor read the answers
		// until the admin has shared them.
		String share = "{\"distUserId\":" + distUser + ",\"actionId\":10,\"users\":[{\"id\":" + Forms.appUser("carol") + "}]}";
		assertEquals(400, call("carol", "POST", "/response/distUser/shareUsers", share).status);
		assertEquals(400, call("carol", "GET", "/response/distUser/" + distUser + "/sections", null).status);
		RunningHost.Reply shared = call("admin", "POST", "/response/distUser/shareUsers", share);
		assertEquals(200, shared.status, shared.body);
		assertTrue(call("carol", "GET", "/response/distUser/" + distUser + "/sections", null).body.contains("\"value\":\"Went well\""));
	}

	@Test
	void aRequiredQuestionLeftEmptyIsRefused() {
		long id = Forms.distributed(Forms.unique("Empty"));
		long distUser = Forms.participant(id).path("id").asLong();
		// A null answer on the required question is refused with the this.field.required code, and
		// the form stays with bob.
		RunningHost.Reply submitted = Forms.act("bob", distUser, 2, null);
		assertEquals(400, submitted.status, submitted.body);
		assertEquals("this.field.required", submitted.json().path("errors").elements().next().asText(), submitted.body);
		assertEquals("bob", Forms.participant(id).path("assignedToUser").path("accountId").asText());
	}

	@Test
	void onlyTheAssignedReviewerMaySubmit() {
		long id = Forms.distributed(Forms.unique("NotYours"));
		long distUser = Forms.participant(id).path("id").asLong();
		// Alice posts action 2 directly for bob's participant; the 400 and the unchanged assignee
		// show that only the assigned user may act.
		RunningHost.Reply submitted = call("alice", "POST", "/response", "{\"actionId\":2,\"distributionUser\":{\"id\":" + distUser
				+ "},\"responseAnswers\":[]}");
		assertEquals(400, submitted.status, submitted.body);
		assertEquals("bob", Forms.participant(id).path("assignedToUser").path("accountId").asText());
	}

	@Test
	void commentsOnAReviewAreAddedEditedAndDeleted() {
		String title = Forms.unique("Appraisal");
		// Uses the overload that takes a form built here, so the comments below run on that form's
		// participant.
		long id = Forms.distributed(title, Forms.form(title, 1, 3, 1), 3);
		long distUser = Forms.participant(id).path("id").asLong();
		String path = "/response/distUser/" + distUser + "/comments";
		RunningHost.Reply added = call("admin", "POST", path, "{\"comment\":\"Nice work\"}");
		assertEquals(200, added.status, added.body);
		long commentId = added.json().path("id").asLong();
		assertEquals(200, call("admin", "PUT", path + "/" + commentId, "{\"comment\":\"Very nice work\"}").status);
		JsonNode comments = call("admin", "GET", path, null).json().path("content");
		// After the edit there is exactly one comment carrying the new text; after the delete the
		// list is empty.
		assertEquals(1, comments.size());
		assertEquals("Very nice work", comments.get(0).path("comment").asText());
		assertEquals(200, call("admin", "DELETE", path + "/" + commentId, null).status);
		assertEquals(0, call("admin", "GET", path, null).json().path("content").size());

		// A second form built with other arguments and distributed with 4 accepts a comment the
		// same way.
		long review360 = Forms.distributed(title + "-360", Forms.form(title + "-360", 2, 4, 3), 4);
		RunningHost.Reply on360 = call("admin", "POST", "/response/distUser/" + Forms.participant(review360).path("id").asLong() + "/comments", "{\"comment\":\"Nice work\"}");
		assertEquals(200, on360.status, on360.body);
	}

	@Test
	void myFormsListsTheFormToFillAndItsParticipantIsClosed() {
		String title = Forms.unique("Mine");
		long id = Forms.distributed(title);
		long distUser = Forms.participant(id).path("id").asLong();
		boolean listed = false;
		// Scans bob's first 100 my-forms entries under filterType=2 for the title.
		for (JsonNode dist : call("bob", "GET", "/distributionUsers/myforms?filterType=2&pageSize=100", null).json().path("content")) {
			listed |= title.equals(dist.path("title").asText());
		}
		assertTrue(listed);
		JsonNode participants = call("admin", "GET", "/distributionUsers/getAll/" + id + "?dId=" + id, null).json();
		// The distribution has exactly one participant, and bob's own participant list for it also
		// holds one.
		assertEquals(1, participants.path("totalElements").asInt(), participants.toString());
		assertEquals(1, call("bob", "GET", "/distributionUsers/distribution/" + id + "/myforms-dist-users?filterType=2", null).json()
				.path("totalElements").asInt());

		// Closing the participant shows as isClosed when bob reads its sections.
		RunningHost.Reply closed = call("admin", "PUT", "/distributionUsers/closeDistributionUser/" + distUser, "{\"isClosed\":true}");
		assertEquals(200, closed.status, closed.body);
		assertTrue(call("bob", "GET", "/response/distUser/" + distUser + "/sections", null).json().path("isClosed").asBoolean());
	}

	@Test
	void theParticipantsAreListedForTheDistributionInThePath() {
		long id = Forms.distributed(Forms.unique("Participants"));
		// With no dId query value the id in the path alone selects the participants.
		RunningHost.Reply participants = call("admin", "GET", "/distributionUsers/getAll/" + id, null);
		assertEquals(200, participants.status, participants.body);
		assertEquals(1, participants.json().path("totalElements").asInt(), participants.body);
	}

	@Test
	void importedObjectivesAppearInTheForm() {
		String title = Forms.unique("Objectives");
		long objective = OkrSteps.objective(title).path("id").asLong();
		// The settings are JSON held inside JSON strings, hence the escaped quotes; the form has
		// one ImportObjectives field.
		RunningHost.Reply form = call("admin", "POST", "/form", "{\"id\":0,\"settings\":\"{\\\"en\\\":{\\\"name\\\":\\\"" + title
				+ "\\\",\\\"otherSettings\\\":{}}}\",\"formTemplate\":{\"id\":1},\"workflow\":{\"id\":3},\"fields\":[{\"id\":-1,\"name\":\"okrs\",\"type\":\"ImportObjectives\","
				+ "\"sequence\":1,\"section\":1,\"settings\":\"{\\\"en\\\":{\\\"label\\\":\\\"Objectives\\\",\\\"choices\\\":[\\\"1\\\"],\\\"end\\\":5}}\"}]}");
		assertEquals(200, form.status, form.body);
		long distUser = Forms.participant(Forms.distributed(title, form.json().path("id").asLong(), 3)).path("id").asLong();
		// Alice attaches the objective to the participant with a weightage of 100.
		RunningHost.Reply imported = call("alice", "POST", "/distributionUsers/" + distUser + "/import-objectives",
				"{\"distUserObjectives\":[{\"objectiveId\":" + objective + ",\"distributionUserId\":" + distUser + ",\"weightage\":100}]}");
		assertEquals(200, imported.status, imported.body);
		JsonNode fields = call("alice", "GET", "/response/distUser/" + distUser + "/sections", null).json()
				.path("userResponse").path("sections").get(0).path("fields");
		// The imported objective appears as the last field of the first section.
		assertEquals(title, fields.get(fields.size() - 1).path("objective").path("title").asText(), fields.toString());
	}
}
