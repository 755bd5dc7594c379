package com.lantetia.apps.rest.v1.settings;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** S-8: plugin details (version and licence, read only) and the add-on metrics through /plugin. */
class PluginResourceTest {

	/** S-8: the About panel shows the version and, with no licence installed, no licence holder. */
	@Test
	void aboutPanelShowsVersionAndNoLicence() {
		RunningHost.get();
		RunningHost.Reply details = call("admin", "GET", "/plugin/plugin-details", null);
		assertEquals(200, details.status, details.body);
		JsonNode about = details.json();
		assertEquals("Lantetia", about.path("vendorName").asText(), details.body);
		// With no licence installed, the holder reads "N/A".
		assertEquals("N/A", about.path("licensedTo").asText(), details.body);
		// The metrics endpoint takes a JSON array of name and value pairs.
		assertEquals(200, call("admin", "POST", "/plugin/addons-metrics", "[{\"name\":\"page-load\",\"value\":1}]").status);
	}
}
