/*
 * Starts the cycle clone job over REST, then waits for its result by reading the target cycle
 * through ObjectiveService inside the host. The cycles and the source objective come from the
 * OkrMoreHistoryTest helpers.
 */
package com.lantetia.apps.rest.v1.objective;

import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.ObjectiveService;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.util.List;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OKR-15: the OKRs of one cycle are copied into another by the one-time clone job. */
class OkrMoreCloneTest {
	@Test
	void cycleOkrsAreClonedIntoTheOtherCycle() throws Exception {
		RunningHost.get();
		long from = OkrMoreHistoryTest.cycle("Clone from", "2026-11-01", "2027-01-31");
		long into = OkrMoreHistoryTest.cycle("Clone into", "2027-02-01", "2027-04-30");
		OkrMoreHistoryTest.objective("Clone objective", from);

		// keyResults true asks the job to copy key results as well; the reply only confirms that
		// the job started.
		RunningHost.Reply started = call("admin", "POST", "/objectives/clone-cycle-okrs",
				"{\"cloneFromCycle\":" + from + ",\"cloneIntoCycle\":" + into + ",\"keyResults\":true}");
		assertEquals(200, started.status, started.body);

		boolean cloned = false;
		// Polls every 200 ms for up to 100 rounds, about 20 seconds; a null list counts as not yet
		// cloned.
		for (int i = 0; i < 100 && !cloned; i++) {
			Thread.sleep(200);
			List<Objective> objectives = RunningHost.bean(ObjectiveService.class).getObjectivesInCycle(into, new ObjectiveConverterConfig());
			cloned = objectives != null && objectives.stream().anyMatch(o -> "Clone objective".equals(o.getTitle()));
		}
		assertTrue(cloned, "the objective was copied into the other cycle");
	}
}
