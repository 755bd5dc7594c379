package com.lantetia.apps.rest.v1.event;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** the event sources the initial setup stored, each with its component. */
class EventSourceResourceTest {
	@Test
	void listsTheStoredEventSources() {
		RunningHost.get();
		RunningHost.Reply sources = call("admin", "GET", "/eventSource", null);
		assertEquals(200, sources.status, sources.body);
		assertFalse(sources.json().isEmpty(), sources.body);
		for (JsonNode source : sources.json()) {
			assertFalse(source.path("componentId").asText().isEmpty(), source.toString());
			assertFalse(source.path("name").asText().isEmpty(), source.toString());
		}
	}
}
