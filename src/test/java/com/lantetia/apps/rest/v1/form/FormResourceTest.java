/*
 * Drives the form endpoints over HTTP as the admin and as ordinary users, and checks what comes
 * back in the JSON. Tests that change data build their own forms through the Forms helpers, with
 * names from Forms.unique, so they can find their own form by name in a list shared with other
 * tests. The listed helper ties each form's creation and deletion to what the form list shows. The
 * other tests call RunningHost.get() first, then read default templates or send requests that must
 * be refused.
 */
package com.lantetia.apps.rest.v1.form;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** F-1 forms the company builds, F-2 the default templates, F-11 form attachments (the download: DistributionResourceTest's export). */
class FormResourceTest {

	/**
	 * Reads only the first page of /form, with up to 100 forms. It returns true on the first form
	 * whose name matches exactly, and false when none matches, including when the form sits beyond
	 * that page.
	 */
	private static boolean listed(String name) {
		// When the reply has no content field, path yields a missing node, which iterates as
		// empty, so the result is false and nothing is thrown.
		for (JsonNode form : call("admin", "GET", "/form?pageSize=100", null).json().path("content")) {
			if (name.equals(form.path("name").asText())) {
				return true;
			}
		}
		return false;
	}

	@Test
	void adminCreatesRenamesOpensAndDeletesAForm() {
		// A unique name lets listed() match this form alone, and not one left behind by an earlier
		// run.
		String name = Forms.unique("Review-form");
		long id = Forms.form(name);
		assertTrue(listed(name));

		// The new name goes into the query unencoded; a name from Forms.unique holds only letters,
		// digits and hyphens, e.g. "Review-form-48213-7-renamed".
		RunningHost.Reply renamed = call("admin", "PUT", "/form/rename?id=" + id + "&name=" + name + "-renamed", null);
		assertEquals(200, renamed.status, renamed.body);
		// Template 0 and workflow 0 stand beside a real form id here. The reply must be the stored
		// form, with the new name and the single ParagraphText question that Forms.form adds.
		JsonNode contents = call("admin", "GET", "/form/" + id + "/template/0/workflow/0", null).json();
		assertEquals(name + "-renamed", contents.path("name").asText());
		assertEquals("ParagraphText", contents.path("fields").get(0).path("type").asText());

		RunningHost.Reply deleted = call("admin", "DELETE", "/form/" + id, null);
		assertEquals(200, deleted.status, deleted.body);
		// Checking for the renamed name confirms that the rename and the delete both reached the
		// list.
		assertFalse(listed(name + "-renamed"));
	}

	@Test
	void aNewFormWithoutAWorkflowTakesTheTemplatesFirst() {
		RunningHost.get();
		// Form id 0 asks for a new form, here of template 4 with workflow 0. The reply must fill
		// in workflow 1, the same workflow Forms.form uses by default.
		RunningHost.Reply contents = call("admin", "GET", "/form/0/template/4/workflow/0", null);
		assertEquals(200, contents.status, contents.body);
		assertEquals(1, contents.json().path("workflow").path("id").asLong(), contents.body);
	}

	@Test
	void aOneOnOneFormShowsItsSectionsButNotTheHrOnes() {
		// the appraisal template (1) on the one-on-one workflow (6), with its question in ABOUT_AND_MANAGER (1)
		long id = Forms.form(Forms.unique("One-on-one"), 1, 6, 1);
		// The one-on-one form is read back through the same template 0 / workflow 0 path as a
		// stored form.
		RunningHost.Reply contents = call("admin", "GET", "/form/" + id + "/template/0/workflow/0", null);
		assertEquals(200, contents.status, contents.body);
		JsonNode settings = contents.json().path("formTemplate").path("templateSettings");
		// Compared as JSON text, so both the order and the exact values of the sections count; on
		// failure the whole settings node is printed.
		assertEquals("[1,2,3]", settings.path("sections").toString(), settings.toString());
	}

	@Test
	void defaultTemplatesAreListedWithTheirWorkflows() {
		RunningHost.get();
		RunningHost.Reply templates = call("admin", "GET", "/form-template", null);
		assertEquals(200, templates.status, templates.body);
		boolean selfReviewer = false;
		for (JsonNode template : templates.json()) {
			if ("raw_single_self_reviewer".equals(template.path("internalName").asText())) {
				selfReviewer = true;
				// This template must be present and must list exactly two supported workflows;
				// selfReviewer records that it was seen at all.
				assertEquals(2, template.path("supportedWorkflows").size());
			}
		}
		assertTrue(selfReviewer, templates.body);
		// The picker is checked by a raw substring of its body, so the name must be serialised
		// without spaces around the colon.
		assertTrue(call("admin", "GET", "/form/templates/picker", null).body.contains("\"name\":\"Employee onboarding\""));
	}

	@Test
	void defaultTemplatesComeInTheRequestedOrder() {
		RunningHost.get();
		JsonNode templates = call("admin", "GET", "/form-template?sortBy=id&sortDirection=DESC", null).json();
		// At least two templates are needed, or the loop below would compare nothing and pass
		// without checking anything.
		assertTrue(templates.size() > 1, templates.toString());
		for (int i = 1; i < templates.size(); i++) {
			long before = templates.get(i - 1).path("id").asLong();
			long after = templates.get(i).path("id").asLong();
			// Strictly greater, so two equal ids next to each other fail the order check as well.
			assertTrue(before > after, before + " before " + after);
		}
	}

	@Test
	void aFormWithoutQuestionsIsRefused() {
		RunningHost.get();
		// The form's settings are a JSON document sent as a string inside the JSON body, hence the
		// doubled escaping. The fields list is empty, which must give 400.
		RunningHost.Reply form = call("admin", "POST", "/form", "{\"id\":0,\"settings\":\"{\\\"en\\\":{\\\"name\\\":\\\"Empty\\\"}}\","
				+ "\"formTemplate\":{\"id\":4},\"workflow\":{\"id\":1},\"fields\":[]}");
		assertEquals(400, form.status, form.body);
	}

	@Test
	void theUrlOfAFormAttachmentPointsAtItsDownload() {
		RunningHost.get();
		RunningHost.Reply url = call("admin", "GET", "/form/attachments/url/7/report.xls", null);
		assertEquals(200, url.status, url.body);
		// The reply body is a JSON string, so the download path ends just before its closing
		// quote; the id 7 and the file name carry over into it unchanged.
		assertTrue(url.body.endsWith("/form/attachments/form_export_data/7/report.xls\""), url.body);
	}

	@Test
	void aSharedFormOpensOnlyForTheUsersItIsSharedWith() {
		long id = Forms.form(Forms.unique("Shared"));
		long bob = Forms.appUser("bob");
		Forms.appUser("carol");
		String contents = "/form/" + id + "/template/0/workflow/0";
		// A user the form is not shared with gets 400 when opening it.
		assertEquals(400, call("bob", "GET", contents, null).status);

		// The share body names the user both by app id and by account id.
		RunningHost.Reply shared = call("admin", "PUT", "/form/" + id + "/share", "[{\"id\":" + bob + ",\"accountId\":\"bob\"}]");
		assertEquals(200, shared.status, shared.body);
		assertEquals(200, call("bob", "GET", contents, null).status);
		// The third user exists as an app user but was not in the share list, so the form still
		// answers 400 for it.
		assertEquals(400, call("carol", "GET", contents, null).status);
	}
}
