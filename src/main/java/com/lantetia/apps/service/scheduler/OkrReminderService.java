/*
 * Contract for creating daily jobs per time zone; JOB_NAME holds the reminder job's name.
 */
package com.lantetia.apps.service.scheduler;

public interface OkrReminderService {

	String JOB_NAME = "okr-reminder-job";

	void createTimeZoneBasedDailyJobs();

	void createTimeZoneBasedDailyJob(String jobName, String timeZone);
}
