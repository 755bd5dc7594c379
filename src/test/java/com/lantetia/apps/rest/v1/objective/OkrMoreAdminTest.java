/*
 * Calls admin endpoints on the running host for custom fields, weight and confidence settings, the
 * default objective level and the cycle status job. Each test starts the host with RunningHost.get
 * before its first call. Settings changed here stay in the shared host, so the confidence setting
 * is switched back in a finally block.
 */
package com.lantetia.apps.rest.v1.objective;

import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.util.SettingsEnum;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OKR-16 custom fields, OKR-17 settings, OKR-22 maintenance jobs on demand. */
class OkrMoreAdminTest {
	@Test
	void customFieldIsDefinedListedAndDeleted() {
		RunningHost.get();
		RunningHost.Reply added = call("admin", "POST", "/custom-fields",
				"{\"name\":\"Admin field\",\"type\":1,\"applicableToList\":[1],\"showOnList\":[1,2]}");
		assertEquals(200, added.status, added.body);
		long id = added.json().path("id").asLong();
		assertTrue(added.json().path("isActive").asBoolean());
		// The list is asked for with pageSize=0 and an isActive filter, and the raw body is
		// searched for the field name.
		assertTrue(call("admin", "POST", "/custom-fields/list?pageSize=0", "{\"isActive\":true}").body.contains("Admin field"));
		assertEquals("Admin field", call("admin", "GET", "/custom-fields/" + id, null).json().path("name").asText());

		assertEquals(200, call("admin", "DELETE", "/custom-fields/" + id, null).status);
		// After the delete, the field is missing even from the list with no filter.
		assertFalse(call("admin", "POST", "/custom-fields/list?pageSize=0", "{}").body.contains("Admin field"));
	}

	@Test
	void weightSettingsAreSavedAndNeedBothWeights() {
		RunningHost.get();
		// A save that has krWeight but no alignmentWeight must be refused with 400.
		assertEquals(400, call("admin", "PUT", "/objectives/setting/weight", "{\"showWeight\":true,\"krWeight\":2}").status);
		RunningHost.Reply saved = call("admin", "PUT", "/objectives/setting/weight", "{\"showWeight\":true,\"krWeight\":2,\"alignmentWeight\":3}");
		assertEquals(200, saved.status, saved.body);
		// The settings reply keys each value by its SettingsEnum setting name and gives it as
		// text, so the weights read back as "2" and "3".
		JsonNode settings = call("admin", "GET", "/settings", null).json();
		assertEquals("true", settings.path(SettingsEnum.SHOW_OKR_WEIGHT.getSetting()).asText(), settings.toString());
		assertEquals("2", settings.path(SettingsEnum.DEFAULT_KR_WEIGHT.getSetting()).asText(), settings.toString());
		assertEquals("3", settings.path(SettingsEnum.DEFAULT_ALIGNMENT_WEIGHT.getSetting()).asText(), settings.toString());
	}

	/** OKR-17 then OKR-1: with confidence scores on, a new objective is made and has no score yet. */
	@Test
	void objectiveIsAddedWithConfidenceScoresOn() {
		RunningHost.get();
		// Turns confidence scores on; the finally block turns them off again whether or not the
		// assertion passes, so later tests find the setting off.
		assertEquals(200, call("admin", "PUT", "/objectives/confidence-status-setting?isConfScore=true", "[]").status);
		try {
			assertEquals(4, OkrSteps.objective(OkrSteps.unique("Scored objective")).path("confStatus").asInt(), "NOT AVAILABLE");
		} finally {
			call("admin", "PUT", "/objectives/confidence-status-setting?isConfScore=false", "[]");
		}
	}

	/** OKR-17: the default level of a new objective is the first level the picker offers the super admin. */
	@Test
	void defaultLevelForANewObjective() {
		RunningHost.get();
		JsonNode offered = call("admin", "GET", "/objectives/level/picker?isAddObj=true", null).json();
		// Compares the objType node of the first picker entry with that of the default level.
		assertEquals(offered.get(0).path("objType"), call("admin", "GET", "/objectives/level/default?isAddObj=true", null).json().path("objType"));
	}

	@Test
	void cycleStatusUpdateStartsAScheduledCycleWhoseStartHasCome() throws Exception {
		RunningHost.get();
		long id = OkrMoreHistoryTest.cycle("Jobs scheduled cycle", "2027-05-01", "2027-07-31");
		// The new cycle reads status 2.
		assertEquals(2, call("admin", "GET", "/objective-cycles/find-by-id/" + id, null).json().path("status").asInt());
		// the start moves into the past; the cycle stays scheduled until a status update runs
		assertEquals(200, call("admin", "PUT", "/objective-cycles/" + id, OkrMoreCyclesTest.cycle("Jobs scheduled cycle", "2026-11-01", "2027-07-31")).status);
		assertEquals(2, call("admin", "GET", "/objective-cycles/find-by-id/" + id, null).json().path("status").asInt());

		// The job is started on request for this one cycle; its effect is polled for below.
		RunningHost.Reply run = call("admin", "GET", "/okr/jobs/cycle-status-update/" + id, null);
		assertEquals(200, run.status, run.body);
		int status = 2;
		// Polls every 200 ms for at most 50 rounds, about 10 seconds, and stops as soon as the
		// status leaves 2.
		for (int i = 0; i < 50 && status == 2; i++) {
			Thread.sleep(200);
			status = call("admin", "GET", "/objective-cycles/find-by-id/" + id, null).json().path("status").asInt();
		}
		assertEquals(1, status, "the cycle is active");
	}
}
