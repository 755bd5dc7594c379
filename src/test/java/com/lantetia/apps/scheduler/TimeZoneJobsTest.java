/*
 * Checks on the running host that changing a time zone re-plans the plug-in's scheduled jobs. A
 * user's new zone adds jobs named by its UTC offset next to the old zone's jobs. A new default
 * zone moves the instance job and the daily job's timezone parameter. Jobs are found by id through
 * ScheduledJobsTest.id, and each expectation is polled with await so that re-planning which
 * finishes later still passes. Both tests put the zone back in finally.
 */
package com.lantetia.apps.scheduler;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.status.JobDetails;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.SettingsEnum;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.util.function.BooleanSupplier;

import static com.lantetia.apps.scheduler.ScheduledJobsTest.id;
import static host.RunningHost.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** J-24 with JI-8 and JI-10: a time-zone change re-plans the time-zone based jobs; each time zone gets its own job. */
class TimeZoneJobsTest {

	/**
	 * Polls up to 100 times, 200 ms apart, so it waits about 20 seconds at most. The final
	 * assertTrue evaluates the condition once more, so a condition that turns true during the last
	 * sleep still passes; what is the failure message.
	 */
	static void await(BooleanSupplier condition, String what) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(200);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	@Test
	void userTimeZoneChangeInJiraAddsTheDailyJobsOfThatZone() throws Exception {
		// Starts the shared host on first use; later calls return the same instance.
		RunningHost.get();
		SchedulerService scheduler = bean(SchedulerService.class);
		UserPreferencesManager.Preferences admin = bean(UserPreferencesManager.class)
				.getExtendedPreferences(bean(UserManager.class).getUserByName("admin"));
		try {
			// Asia/Kathmandu is at +05:45, which is the offset suffix the awaited job ids carry.
			admin.setString(UserPreferencesManager.TIME_ZONE, "Asia/Kathmandu");
			await(() -> scheduler.getJobDetails(id("okr-reminder-job-+05:45")) != null, "no reminder job for +05:45");
			await(() -> scheduler.getJobDetails(id("distribution-job-+05:45")) != null, "no distribution job for +05:45");
			// the zone in use before keeps its own job
			assertTrue(scheduler.getJobDetails(id("okr-reminder-job-+00:00")) != null);
		} finally {
			// Runs even when an await fails, so the changed user zone does not carry over into
			// other tests.
			admin.setString(UserPreferencesManager.TIME_ZONE, "UTC");
		}
	}

	@Test
	void jiraDefaultTimeZoneChangeReplansTheInstanceJobs() throws Exception {
		RunningHost.get();
		SchedulerService scheduler = bean(SchedulerService.class);
		ApplicationProperties properties = bean(ApplicationProperties.class);
		try {
			// Asia/Tokyo is at +09:00 all year, the suffix the moved instance job is expected to
			// take.
			properties.setString(ApplicationProperties.DEFAULT_TIME_ZONE, "Asia/Tokyo");
			// Read right after the change without polling, so the copy into the plug-in's
			// DEFAULT_USER_TIMEZONE setting is expected to happen before setString returns.
			Setting saved = bean(SettingService.class).findByKey(null, SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting()).orElseThrow();
			assertEquals("Asia/Tokyo", saved.getValue());
			await(() -> scheduler.getJobDetails(id("distribution-instance-job-+09:00")) != null, "instance job not moved to +09:00");
			// Unlike the per-user jobs in the first test, the +00:00 instance job must disappear
			// rather than stay beside the new one.
			await(() -> scheduler.getJobDetails(id("distribution-instance-job-+00:00")) == null, "old instance job left");
			// the job is dropped and planned again, so it may be missing for a moment
			await(() -> {
				JobDetails daily = scheduler.getJobDetails(id("okr-status-update-job"));
				// The daily job keeps one id whatever the zone, so only its timezone parameter
				// shows the move.
				return daily != null && "Asia/Tokyo".equals(daily.getParameters().get("timezone"));
			}, "OKR daily job not moved to Asia/Tokyo");
		} finally {
			// A null default is expected to plan the instance job at +00:00 again, which the next
			// await waits for.
			properties.setString(ApplicationProperties.DEFAULT_TIME_ZONE, null);
			await(() -> scheduler.getJobDetails(id("distribution-instance-job-+00:00")) != null, "instance job not moved back");
		}
	}
}
