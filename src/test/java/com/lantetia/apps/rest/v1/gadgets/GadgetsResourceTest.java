package com.lantetia.apps.rest.v1.gadgets;

import com.atlassian.jira.portal.PortalPage;
import com.atlassian.jira.portal.PortalPageManager;
import com.atlassian.jira.portal.PortletConfigurationManager;
import com.atlassian.jira.user.util.UserManager;
import com.lantetia.apps.rest.v1.form.Forms;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static host.RunningHost.bean;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** R-5 Jira dashboard gadgets and their edit rights, R-6 to-do items: the rendering and listing stop at the licence check (no licence here). */
class GadgetsResourceTest {
	@Test
	void gadgetPagesShowTheLicenceErrorAndPreferencesAreValidated() throws Exception {
		RunningHost.get();
		RunningHost.Reply todo = call("admin", "GET", "/gadgets/upraise-todo-list", null);
		assertEquals(200, todo.status, todo.body);
		assertTrue(todo.json().path("outputHtml").asText().contains("licence"), todo.body);

		// the gadget's preference form sends no JSON body
		HttpResponse<String> prefs = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + RunningHost.get().getPort()
				+ "/jira" + RunningHost.REST + "/gadgets/validate-calendar?calendarId=0&prevPeriod=-1"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(400, prefs.statusCode());
		assertTrue(prefs.body().contains("calendarId") && prefs.body().contains("prevPeriod") && prefs.body().contains("futurePeriod"), prefs.body());
		assertEquals("false", call("admin", "GET", "/gadgets/can-edit/4711", null).body);
	}

	/** a gadget on alice's Jira dashboard may be edited by alice, not by bob. */
	@Test
	void onlyTheDashboardsEditorsMayEditItsGadget() {
		Forms.appUser("alice");
		Forms.appUser("bob");
		PortalPage dashboard = bean(PortalPageManager.class).createPortalPage("Alice's dashboard", bean(UserManager.class).getUserByName("alice"));
		long gadget = bean(PortletConfigurationManager.class).addGadget(dashboard).getId();
		assertEquals("true", call("alice", "GET", "/gadgets/can-edit/" + gadget, null).body);
		assertEquals("false", call("bob", "GET", "/gadgets/can-edit/" + gadget, null).body);
	}

	@Test
	void todoListNeedsALicenceButRemovingAnItemDoesNot() {
		RunningHost.get();
		assertEquals(400, call("admin", "POST", "/gadgets/list", "{}").status);
		RunningHost.Reply removed = call("admin", "POST", "/gadgets/remove?id=9001&type=1", null);
		assertEquals(200, removed.status, removed.body);
		assertFalse(removed.body.isEmpty());
	}
}
