/*
 * Drives the plug-in's lifecycle on the running host by publishing the plug-in framework's
 * disabling and enabled events straight to the EventPublisher, then reads the scheduler for four
 * job runner keys. The first test records the first-run setup row counts, disables, expects no
 * jobs, re-enables, and waits for the one-time INIT_SETUP job to leave the scheduler. It then
 * expects exactly one job per key and unchanged counts. The second test sends a disabling event
 * for another plug-in key and expects the jobs to stay.
 */
package com.lantetia.apps.startup;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.lantetia.apps.server.service.scheduler.job.DistributionDailyInstanceLevelJob;
import com.lantetia.apps.server.service.scheduler.job.HrmsSyncJob;
import com.lantetia.apps.server.service.scheduler.job.OkrIssueCacheJob;
import com.lantetia.apps.server.service.scheduler.job.OkrsDailyJob;
import host.JiraHost;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import static com.lantetia.apps.scheduler.ScheduledJobsTest.id;
import static host.RunningHost.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * ST-1, ST-2, ST-3: disabling the plug-in unschedules its jobs; enabling it again registers and schedules them again
 * and runs the setup job, whose first-run part (default roles, reports, notification templates) does not run twice.
 */
class PluginLifecycleTest {

	/**
	 * Counts three setup tables in one query and returns them joined by slashes, for example
	 * "5/3/12", so comparing two results catches a change in any count. It asserts that all three
	 * are non-zero first, so an empty setup cannot pass merely by staying unchanged.
	 */
	static String setupRows() throws Exception {
		try (Connection connection = bean(DataSource.class).getConnection();
				ResultSet rs = connection.createStatement().executeQuery("SELECT (SELECT COUNT(*) FROM \"AO_1A2B3C_UP_ROLES\"), "
						+ "(SELECT COUNT(*) FROM \"AO_1A2B3C_UP_REPORTS\"), (SELECT COUNT(*) FROM \"AO_1A2B3C_UP_EVENT_TEMPLATES\")")) {
			// The query has no FROM clause, so it always yields exactly one row.
			rs.next();
			assertTrue(rs.getLong(1) > 0 && rs.getLong(2) > 0 && rs.getLong(3) > 0, "first-run setup missing");
			return rs.getLong(1) + "/" + rs.getLong(2) + "/" + rs.getLong(3);
		}
	}

	@Test
	void disableUnschedulesTheJobsAndEnableSchedulesThemAgain() throws Exception {
		RunningHost.get();
		String setup = setupRows();
		SchedulerService scheduler = bean(SchedulerService.class);
		EventPublisher events = bean(EventPublisher.class);
		Plugin plugin = bean(PluginAccessor.class).getPlugin(JiraHost.PLUGIN_KEY);
		List<JobRunnerKey> keys = List.of(HrmsSyncJob.getJobRunnerKey(), OkrsDailyJob.getJobRunnerKey(),
				OkrIssueCacheJob.getJobRunnerKey(), DistributionDailyInstanceLevelJob.getJobRunnerKey());
		try {
			events.publish(new PluginDisablingEvent(plugin));
			for (JobRunnerKey key : keys) {
				assertEquals(List.of(), scheduler.getJobsByJobRunnerKey(key), key.toString());
			}
		} finally {
			// Placed in finally so the plug-in is enabled again even if an assertion fails;
			// otherwise later tests would find no jobs.
			events.publish(new PluginEnabledEvent(plugin));
			// the enable runs the initial setup again; let it finish
			for (int i = 0; i < 300 && scheduler.getJobDetails(id("INIT_SETUP")) != null; i++) {
				Thread.sleep(200);
			}
		}
		for (JobRunnerKey key : keys) {
			// Exactly one job per key proves that re-enabling did not schedule any job twice.
			assertEquals(1, scheduler.getJobsByJobRunnerKey(key).size(), key.toString());
		}
		assertNull(scheduler.getJobDetails(id("INIT_SETUP")));
		// Equal counts mean the first-run part inserted no roles, reports or templates a second
		// time.
		assertEquals(setup, setupRows());
	}

	/** Disabling another plug-in of the host leaves this plug-in's jobs scheduled. */
	@Test
	void disablingAnotherPluginKeepsTheJobs() {
		RunningHost.get();
		SchedulerService scheduler = bean(SchedulerService.class);
		// The key differs from JiraHost.PLUGIN_KEY, so the plug-in is expected to ignore this
		// event.
		bean(EventPublisher.class).publish(new PluginDisablingEvent(new Plugin("com.example.other-plugin", null)));
		for (JobRunnerKey key : List.of(HrmsSyncJob.getJobRunnerKey(), OkrsDailyJob.getJobRunnerKey())) {
			assertEquals(1, scheduler.getJobsByJobRunnerKey(key).size(), key.toString());
		}
	}
}
