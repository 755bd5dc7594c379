/*
 * Exercises the people-report endpoints as the admin: creating, renaming and deleting a report,
 * adding sections whose chart data counts users by status, and paging the usage report. Report
 * names carry a random UUID, so repeated runs do not hit the duplicate-name rule. Section bodies
 * reuse the attribute of the first section of report 1 on the running server, so they need that
 * report to exist and have a section.
 */
package com.lantetia.apps.rest.v1.report;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** R-1 custom people reports, R-2 report sections and their chart data, R-3 the usage report. */
class ReportResourceTest {

	/**
	 * Posts a report with the given name and returns its id, failing the test unless the server
	 * answers 200.
	 */
	private static long createReport(String name) {
		RunningHost.Reply created = call("admin", "POST", "/reports", "{\"name\":\"" + name + "\",\"description\":\"people\"}");
		assertEquals(200, created.status, created.body);
		return created.json().path("id").asLong();
	}

	/** A single-select attribute of the initial setup that the default report uses. */
	private static JsonNode someAttribute() {
		// The status of report 1 is asserted here, so a missing default report fails at this point
		// rather than later with an empty attribute node.
		RunningHost.Reply first = call("admin", "GET", "/reports/1", null);
		assertEquals(200, first.status, first.body);
		// Returns the profileAttribute node of the first section; its id and type are copied into
		// each new section body.
		return first.json().path("reportSections").get(0).path("profileAttribute");
	}

	@Test
	void adminCreatesRenamesListsAndDeletesAReport() {
		RunningHost.get();
		String name = "Headcount " + UUID.randomUUID();
		long id = createReport(name);

		RunningHost.Reply renamed = call("admin", "PUT", "/reports/" + id, "{\"name\":\"" + name + " v2\",\"description\":\"people\"}");
		assertEquals(200, renamed.status, renamed.body);
		assertEquals(name + " v2", call("admin", "GET", "/reports/" + id, null).json().path("name").asText());
		assertTrue(call("admin", "GET", "/reports", null).body.contains(name + " v2"));

		// Creating another report under the renamed name must be refused, even though this body
		// has no description.
		assertEquals(400, call("admin", "POST", "/reports", "{\"name\":\"" + name + " v2\"}").status, "duplicate name");

		assertEquals(200, call("admin", "DELETE", "/reports/" + id, null).status);
		// After the delete the server answers 400 for the report's id.
		assertEquals(400, call("admin", "GET", "/reports/" + id, null).status);
	}

	@Test
	void sectionCountsOnlyUsersOfItsStatuses() {
		RunningHost.get();
		long report = createReport("Sections " + UUID.randomUUID());
		JsonNode attribute = someAttribute();
		// The placeholders are the section name, the user status list as a string, and the
		// attribute's id and type; every section here uses chart type 0.
		String body = "{\"name\":\"%s\",\"userStatuses\":\"%s\",\"chartType\":0,\"profileAttribute\":{\"id\":%d,\"type\":%d}}";

		RunningHost.Reply active = call("admin", "POST", "/reports/" + report + "/sections",
				String.format(body, "Active", "1", attribute.path("id").asLong(), attribute.path("type").asInt()));
		assertEquals(200, active.status, active.body);
		RunningHost.Reply inactive = call("admin", "POST", "/reports/" + report + "/sections",
				String.format(body, "Inactive", "3", attribute.path("id").asLong(), attribute.path("type").asInt()));
		assertEquals(200, inactive.status, inactive.body);
		// The list endpoint returns a JSON array, so its size counts the two sections just added.
		assertEquals(2, call("admin", "GET", "/reports/" + report + "/sections/list", null).json().size());

		// the admin is active and has no value for the attribute: counted only where active users are asked for
		JsonNode activeChart = call("admin", "GET", "/reports/" + report + "/sections/" + active.json().path("id").asLong() + "/chart-data", null).json();
		JsonNode inactiveChart = call("admin", "GET", "/reports/" + report + "/sections/" + inactive.json().path("id").asLong() + "/chart-data", null).json();
		// The check is at least one rather than exactly one, because other users on the shared
		// server may also lack a value for the attribute.
		assertTrue(activeChart.path("nonSpecifiedUsers").asInt() >= 1, activeChart.toString());
		assertEquals(0, inactiveChart.path("nonSpecifiedUsers").asInt(), inactiveChart.toString());

		// A section without profileAttribute must be refused with an error keyed attribute.
		RunningHost.Reply missingAttribute = call("admin", "POST", "/reports/" + report + "/sections", "{\"name\":\"No attribute\",\"userStatuses\":\"1\",\"chartType\":0}");
		assertEquals(400, missingAttribute.status);
		assertTrue(missingAttribute.json().path("errors").has("attribute"), missingAttribute.body);
	}

	@Test
	void usageReportListsTheAppUsers() {
		RunningHost.get();
		// A page size of 50 leaves room for the admin to appear among the listed app users.
		RunningHost.Reply usage = call("admin", "GET", "/reports/usageReportUser?pageSize=50", null);
		assertEquals(200, usage.status, usage.body);
		boolean adminListed = false;
		for (JsonNode row : usage.json().path("content")) {
			// Matches on the accountId inside each row's user node; |= keeps the flag set once any
			// row matches.
			adminListed |= "admin".equals(row.path("user").path("accountId").asText());
		}
		assertTrue(adminListed, usage.body);
	}
}
