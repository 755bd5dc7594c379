/*
 * Drives the unit endpoints end to end as the admin: switches unit support on, creates a unit,
 * moves a new team into it, renames it, reads the caller's own units, then creates and deletes a
 * second unit. Each change is checked by searching the body of the unit list, and the finally
 * block switches support off even when a step fails.
 */
package com.lantetia.apps.rest.v1.directory;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.directory.People.team;
import static com.lantetia.apps.rest.v1.directory.People.unique;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** People directory jobs D-14 (units) and D-13's add-to-unit; units are switched off again at the end. */
class UnitResourceTest {

	@Test
	void manageUnits() {
		RunningHost.get();
		// Enabling runs before the try, so a failed enable is not followed by the disabling call.
		RunningHost.Reply enabled = call("admin", "POST", "/units/update-support", "{\"enabled\":true,\"unit\":\"" + unique("Default") + "\"}");
		assertEquals(200, enabled.status, enabled.body);
		try {
			String name = unique("Unit");
			RunningHost.Reply created = call("admin", "POST", "/units", "{\"name\":\"" + name + "\"}");
			assertEquals(200, created.status, created.body);
			// The id from the create reply is what the add-to-unit and rename calls use to address
			// this unit.
			long id = created.json().path("id").asLong();
			assertTrue(call("admin", "GET", "/units", null).body.contains(name));
			long teamId = team(unique("UnitTeam"));
			RunningHost.Reply moved = call("admin", "POST", "/directory/teams/" + teamId + "/add-to-unit", "{\"id\":" + id + "}");
			assertEquals(200, moved.status, moved.body);
			RunningHost.Reply renamed = call("admin", "PUT", "/units/" + id, "{\"name\":\"" + name + "x\"}");
			assertEquals(200, renamed.status, renamed.body);
			assertTrue(call("admin", "GET", "/units", null).body.contains(name + "x"));
			assertEquals(200, call("admin", "GET", "/units/my", null).status);
			RunningHost.Reply other = call("admin", "POST", "/units", "{\"name\":\"" + unique("Empty") + "\"}");
			long otherId = other.json().path("id").asLong();
			assertEquals(200, call("admin", "DELETE", "/units/" + otherId, null).status);
			// Searching for "id":N followed by a comma keeps an id such as 12 from matching inside
			// 123.
			assertFalse(call("admin", "GET", "/units", null).body.contains("\"id\":" + otherId + ","));
		} finally {
			// This runs after any failing assertion too, so units end up switched off either way.
			call("admin", "POST", "/units/update-support", "{\"enabled\":false}");
		}
	}
}
