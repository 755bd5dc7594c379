/*
 * Takes a type 1 label through create, three reads (GET /label/1, the picker and the list, both
 * filtered by type 1) and delete. The unique name must appear in each read and be gone from
 * /label/1 afterwards.
 */
package com.lantetia.apps.rest.v1.directory;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.directory.People.unique;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** People directory job D-19: team labels (type 1). */
class LabelResourceTest {

	@Test
	void manageTeamLabels() {
		RunningHost.get();
		String name = unique("Level");
		RunningHost.Reply created = call("admin", "POST", "/label", "{\"name\":\"" + name + "\",\"type\":1}");
		assertEquals(200, created.status, created.body);
		long id = created.json().path("id").asLong();
		assertTrue(call("admin", "GET", "/label/1", null).body.contains(name));
		assertTrue(call("admin", "GET", "/label/picker?type=1&query=" + name, null).body.contains(name));
		assertTrue(call("admin", "GET", "/label/list?type=1&pageSize=200", null).body.contains(name));
		// Deletion is by the id taken from the create reply.
		assertEquals(200, call("admin", "DELETE", "/label/" + id, null).status);
		assertFalse(call("admin", "GET", "/label/1", null).body.contains(name));
	}
}
