/*
 * Creates a user segment as the admin, checks that the picker lists it, renames it, deletes it,
 * and checks the picker after each change.
 */
package com.lantetia.apps.rest.v1.directory;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.directory.People.unique;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** People directory job D-18: user segments. */
class UserSegmentResourceTest {

	@Test
	void manageUserSegments() {
		RunningHost.get();
		String name = unique("Segment");
		RunningHost.Reply created = call("admin", "POST", "/user-segments", "{\"name\":\"" + name + "\",\"filters\":{},\"permissions\":{\"sharedWith\":1}}");
		assertEquals(200, created.status, created.body);
		long id = created.json().path("id").asLong();
		assertTrue(call("admin", "GET", "/user-segments/picker", null).body.contains(name));
		// Unlike delete, the update carries the id inside the JSON body and sends the filters and
		// permissions again.
		RunningHost.Reply renamed = call("admin", "PUT", "/user-segments", "{\"id\":" + id + ",\"name\":\"" + name + "x\",\"filters\":{},\"permissions\":{\"sharedWith\":1}}");
		assertEquals(200, renamed.status, renamed.body);
		assertTrue(call("admin", "GET", "/user-segments/picker", null).body.contains(name + "x"));
		assertEquals(200, call("admin", "DELETE", "/user-segments/" + id, null).status);
		// The renamed segment's name begins with the original name, so this check also shows the
		// renamed entry is gone.
		assertFalse(call("admin", "GET", "/user-segments/picker", null).body.contains(name));
	}
}
