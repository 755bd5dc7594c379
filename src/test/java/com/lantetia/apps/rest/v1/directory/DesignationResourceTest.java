/*
 * Drives the designation endpoints as admin. One test takes a designation through create, the
 * list, a picker search, rename, the users lookup and delete. The other posts a 256-character name
 * and expects 400. Names come from People.unique, which appends System.nanoTime modulo 100000 and
 * a counter to the prefix.
 */
package com.lantetia.apps.rest.v1.directory;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.directory.People.unique;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** People directory job D-15: designations (job titles). */
class DesignationResourceTest {

	@Test
	void manageDesignations() {
		RunningHost.get();
		String name = unique("Title");
		RunningHost.Reply created = call("admin", "POST", "/directory/designations", "{\"name\":\"" + name + "\"}");
		assertEquals(200, created.status, created.body);
		long id = created.json().path("id").asLong();
		assertTrue(call("admin", "GET", "/directory/designations?pageSize=100", null).body.contains(name));
		assertTrue(call("admin", "GET", "/directory/designations/picker?query=" + name, null).body.contains(name));
		RunningHost.Reply renamed = call("admin", "PUT", "/directory/designations/" + id, "{\"id\":" + id + ",\"name\":\"" + name + "x\"}");
		assertEquals(200, renamed.status, renamed.body);
		// The picker is searched for the new name, so this passes only if the rename was stored.
		assertTrue(call("admin", "GET", "/directory/designations/picker?query=" + name + "x", null).body.contains(name + "x"));
		assertEquals(200, call("admin", "GET", "/directory/designations/" + id + "/users", null).status);
		assertEquals(200, call("admin", "DELETE", "/directory/designations/" + id, null).status);
		// The renamed designation's name contains the original one, so any leftover after the
		// delete would make this fail.
		assertFalse(call("admin", "GET", "/directory/designations/picker?query=" + name, null).body.contains(name));
	}

	/** Rule: a designation name over 255 characters is refused. */
	@Test
	void tooLongDesignationIsRefused() {
		RunningHost.get();
		// 256 characters is one past the 255 limit.
		RunningHost.Reply refused = call("admin", "POST", "/directory/designations", "{\"name\":\"" + "d".repeat(256) + "\"}");
		assertEquals(400, refused.status, refused.body);
	}
}
