package com.lantetia.apps.rest.v1.dashboard;

import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.rest.v1.settings.Users;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** an app dashboard is created, gets a gadget that is changed and removed, and is deleted. */
class DashboardResourceTest {
	@Test
	void ownerBuildsADashboardWithAGadget() {
		RunningHost.get();
		String name = "Team board " + UUID.randomUUID();
		RunningHost.Reply created = call("admin", "POST", "/dashboard", "{\"name\":\"" + name + "\",\"permissions\":{\"sharedWith\":1}}");
		assertEquals(200, created.status, created.body);
		long dashboard = created.json().path("id").asLong();
		assertEquals(7, created.json().path("type").asInt());
		assertTrue(call("admin", "GET", "/dashboard/picker?query=" + name.substring(0, 10).replace(' ', '+'), null).body.contains(name));

		RunningHost.Reply gadget = call("admin", "POST", "/dashboard/" + dashboard + "/gadgets", "{\"gadgetKey\":\"okr-progress\",\"configuration\":\"{}\",\"sequence\":1}");
		assertEquals(200, gadget.status, gadget.body);
		long gadgetId = gadget.json().path("id").asLong();
		RunningHost.Reply changed = call("admin", "PUT", "/dashboard/" + dashboard + "/gadgets/" + gadgetId, "{\"gadgetKey\":\"okr-progress\",\"configuration\":\"{\\\"view\\\":2}\"}");
		assertEquals(200, changed.status, changed.body);
		JsonNode gadgets = call("admin", "GET", "/dashboard/" + dashboard + "/gadgets", null).json();
		assertEquals(1, gadgets.size());
		assertEquals("{\"view\":2}", gadgets.get(0).path("configuration").asText());
		assertEquals("true", call("admin", "GET", "/dashboard/gadgets/" + gadgetId + "/can-edit", null).body);

		assertEquals(200, call("admin", "DELETE", "/dashboard/" + dashboard + "/gadgets/" + gadgetId, null).status);
		assertEquals(0, call("admin", "GET", "/dashboard/" + dashboard + "/gadgets", null).json().size());
		assertEquals(200, call("admin", "DELETE", "/dashboard/" + dashboard, null).status);
		assertEquals(400, call("admin", "GET", "/dashboard?id=" + dashboard, null).status);
	}

	/** another user opens and picks the admin's dashboard shared with all as the admin's, not as their own. */
	@Test
	void aSharedDashboardKeepsItsOwner() {
		String viewer = Users.appUser("viewer");
		String name = UUID.randomUUID().toString();
		long dashboard = call("admin", "POST", "/dashboard", "{\"name\":\"" + name + "\",\"permissions\":{\"sharedWith\":1}}").json().path("id").asLong();
		long admin = call("admin", "GET", "/directory/users/key/admin", null).json().path("id").asLong();
		assertEquals(admin, call(viewer, "GET", "/dashboard?id=" + dashboard, null).json().path("ownerId").asLong());
		long picked = 0;
		for (JsonNode group : call(viewer, "GET", "/dashboard/picker?query=" + name, null).json()) {
			for (JsonNode option : group.path("options")) {
				picked = option.path("id").asLong() == dashboard ? option.path("ownerId").asLong() : picked;
			}
		}
		assertEquals(admin, picked);
	}

	@Test
	void aSystemDashboardTakesNoGadgetFromTheUser() {
		RunningHost.get();
		JsonNode system = null;
		for (JsonNode group : call("admin", "GET", "/dashboard/picker", null).json()) {
			for (JsonNode option : group.path("options")) {
				system = system == null && option.path("system").asBoolean() ? option : system;
			}
		}
		assertTrue(system != null, "the initial setup's default dashboard");
		assertEquals(400, call("admin", "POST", "/dashboard/" + system.path("id").asLong() + "/gadgets", "{\"gadgetKey\":\"okr-progress\",\"configuration\":\"{}\"}").status);
	}
}
