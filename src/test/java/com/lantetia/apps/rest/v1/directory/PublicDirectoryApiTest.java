package com.lantetia.apps.rest.v1.directory;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.directory.People.appUser;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** D-20, public API for users and teams (/getuser, served by the host beside the REST module): without a licence it refuses. */
class PublicDirectoryApiTest {

	@Test
	void publicApiNeedsALicence() {
		// Alice is made an app user first, so the refusal can only come from the licence check.
		appUser("alice");
		RunningHost.Reply user = call("admin", "GET", "/getuser/alice", null);
		assertEquals(400, user.status, user.body);
		// The exact message text is asserted.
		assertEquals("There is no valid licence for this app.", user.json().path("errorMessages").path(0).asText(), user.body);
	}
}
