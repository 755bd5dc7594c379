package com.lantetia.apps.rest.v1.search;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** universal search finds the app's users by name. */
class SearchResourceTest {
	@Test
	void findsAUserByPartOfTheName() {
		RunningHost.get();
		RunningHost.Reply found = call("admin", "POST", "/search/list", "{\"searchText\":\"Administ\"}");
		assertEquals(200, found.status, found.body);
		boolean admin = false;
		for (JsonNode hit : found.json()) {
			admin |= "admin".equals(hit.path("entity").path("accountId").asText());
		}
		assertTrue(admin, found.body);
		assertEquals(400, call("admin", "POST", "/search/list", "not json").status);
	}
}
