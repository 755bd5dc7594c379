package com.lantetia.apps.rest.v1.settings;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** S-1: settings are read from the database the initial setup filled; a stranger to the app is refused. */
class SettingResourceTest {
	@Test
	void adminReadsSettingsAndStrangerIsRefused() {
		RunningHost.get();
		RunningHost.Reply settings = call("admin", "GET", "/settings", null);
		assertEquals(200, settings.status, settings.body);
		assertEquals("true", settings.json().path("okr_enabled").asText());
		assertEquals(401, call("alice", "GET", "/settings", null).status);
	}
}
