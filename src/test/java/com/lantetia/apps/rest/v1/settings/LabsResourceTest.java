package com.lantetia.apps.rest.v1.settings;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** S-11 and S-12 through /labs. */
class LabsResourceTest {

	/**
	 * S-11: saving a token needs one (the live check against the Tempo cloud API, a fixed outside URL, is not run here);
	 * disabling stores the switch off.
	 */
	@Test
	void tempoTokenIsRequiredAndIntegrationDisabled() {
		RunningHost.get();
		// An empty token is refused before any outside check, with the error under "token".
		RunningHost.Reply token = call("admin", "POST", "/labs/tempo/token", "{\"token\":\"\"}");
		assertEquals(400, token.status, token.body);
		assertTrue(token.json().path("errors").has("token"), token.body);
		RunningHost.Reply disable = call("admin", "PUT", "/labs/tempo/disable", null);
		assertEquals(200, disable.status, disable.body);
		// The setting is read back as the text "false".
		assertEquals("false", call("admin", "GET", "/settings", null).json().path("tempo_integration_enabled").asText());
	}

	/** S-12: the admin gets the Confluence connection key; a plain user does not. */
	@Test
	void adminGetsTheConfluenceKey() {
		RunningHost.get();
		RunningHost.Reply key = call("admin", "GET", "/labs/confluence-key", null);
		assertEquals(200, key.status, key.body);
		assertTrue(key.json().path("confluenceKey").asText().length() > 0, key.body);
		// A plain user is refused with 400, not 403.
		assertEquals(400, call(Users.appUser("plain"), "GET", "/labs/confluence-key", null).status);
	}
}
