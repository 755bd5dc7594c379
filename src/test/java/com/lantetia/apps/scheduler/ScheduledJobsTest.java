package com.lantetia.apps.scheduler;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lantetia.apps.rest.v1.objective.OkrSteps;
import com.lantetia.apps.rest.v1.settings.Users;
import com.lantetia.apps.server.service.scheduler.job.OkrConfStatusUpdateOneTimeJob;
import com.lantetia.apps.server.service.scheduler.job.OkrJiraIssueUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.WorkLogReconcilationJob;
import com.lantetia.apps.service.scheduler.OkrSchedulerService;
import com.lantetia.apps.service.scheduler.WorkLogSchedulerJobService;
import host.JiraHost;
import host.RunningHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static host.RunningHost.bean;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J-1 … J-23 (J-3 and J-4 in SettingResourceTest; J-7 and J-17 in JiraModulesTest; J-16 in OkrMoreCloneTest; J-21 in
 * DistributionResourceTest): every runner key the code's launchers and services register runs on the scheduler; a recurring job is
 * run once the way the scheduler runs it (its runner with its scheduled parameters), a one-time job is started the way
 * its page starts it and its data read back (J-13, which no page starts, is scheduled by its service and then run).
 */
public class ScheduledJobsTest {

	/**
	 * Job ids are the plug-in key, a dash and the suffix, so the suffix "hrms-sync-job" gives
	 * PLUGIN_KEY + "-hrms-sync-job".
	 */
	public static JobId id(String suffix) {
		return JobId.of(JiraHost.PLUGIN_KEY + "-" + suffix);
	}

	/** Runs the scheduled job now with its runner and parameters, as the scheduler would; the job must be runnable. */
	public static JobRunnerResponse runNow(String suffix, Class<? extends JobRunner> runnerType, boolean oneTime) throws InterruptedException {
		RunningHost.get();
		SchedulerService scheduler = bean(SchedulerService.class);
		// jobs of a user's time zone are planned on the user's creation event, which runs asynchronously
		JobDetails details = scheduler.getJobDetails(id(suffix));
		// Polls at most 50 times, 200 ms apart, so a job that is still missing after about 10 s
		// fails the test as not scheduled.
		for (int i = 0; i < 50 && details == null; i++) {
			Thread.sleep(200);
			details = scheduler.getJobDetails(id(suffix));
		}
		assertNotNull(details, "not scheduled: " + suffix);
		// A job whose runner key has no registered runner is not runnable; running its runner
		// class directly would hide that.
		assertTrue(details.isRunnable(), "no runner registered for " + suffix);
		// A one-time job is taken off the scheduler first, so the scheduler does not run it again
		// later, or at the same time as the direct run.
		if (oneTime) {
			scheduler.unscheduleJob(details.getJobId());
		}
		// The runner is fetched as a bean and given the job's own runner key and stored
		// parameters, as the scheduler would give them.
		JobRunnerResponse response = bean(runnerType).runJob(
				new JobRunnerRequest(JobConfig.forJobRunnerKey(details.getJobRunnerKey()).withParameters(details.getParameters())));
		assertFalse(response.failed(), suffix + ": " + response.message());
		return response;
	}

	/** A job scheduled to run at once: it must run (and leave the scheduler) within the wait. */
	public static void awaitRun(String suffix) throws InterruptedException {
		SchedulerService scheduler = bean(SchedulerService.class);
		// Waits up to 150 × 200 ms = 30 s for the job to leave the scheduler. A job that was never
		// scheduled passes at once, so only the assertions that follow show it ran.
		for (int i = 0; i < 150 && scheduler.getJobDetails(id(suffix)) != null; i++) {
			Thread.sleep(200);
		}
		assertNull(scheduler.getJobDetails(id(suffix)), suffix + " did not run");
	}

	/**
	 * The access setting the tests run with. Tests that change access post it again and wait for
	 * its job, so later tests start from it.
	 */
	private static final String LIMITED_ACCESS = "{\"upraise_access\":2,\"allow_group_access\":false,\"jira_groups\":[]}";

	/**
	 * A missing role field gives empty text, not an exception, so the caller's equality check
	 * fails with the value shown.
	 */
	private static String role(String user) {
		return call("admin", "GET", "/directory/users/account-id/" + user, null).json().path("role").path("name").asText();
	}

	/**
	 * The suffixes ending in +00:00 are the per-offset jobs of UTC, the time zone the test users
	 * have.
	 */
	@ParameterizedTest(name = "{0}")
	@CsvSource({
			"hrms-sync-job, com.lantetia.apps.server.service.scheduler.job.HrmsSyncJob",
			"okr-status-update-job, com.lantetia.apps.server.service.scheduler.job.OkrsDailyJob",
			"okr-reminder-job-+00:00, com.lantetia.apps.server.service.scheduler.job.OkrReminderJob",
			"okr-jql-progress-update-instance-job, com.lantetia.apps.server.service.scheduler.job.OkrJqlUpdateJob",
			"okr-issue-progress-update-instance-job, com.lantetia.apps.server.service.scheduler.job.OkrJiraIssueDailyUpdateJob",
			"okr-issue-cache-job, com.lantetia.apps.server.service.scheduler.job.OkrIssueCacheJob",
			"distribution-job-+00:00, com.lantetia.apps.server.service.scheduler.job.DistributionDailyJob",
			"distribution-instance-job-+00:00, com.lantetia.apps.server.service.scheduler.job.DistributionDailyInstanceLevelJob",
			"form-reminder-job-+00:00, com.lantetia.apps.server.service.scheduler.job.FormReminderJob" })
	@SuppressWarnings("unchecked")
	void recurringJobScheduledAtEnableRuns(String suffix, String runner) throws Exception {
		// The cast is unchecked, so a class name that is no JobRunner fails only when its bean is
		// fetched or run, not here.
		runNow(suffix, (Class<? extends JobRunner>) Class.forName(runner), false);
	}

	@Test
	void workLogReconciliationGetsAJobForEachUserTimeZoneAndRuns() throws Exception {
		RunningHost.get();
		// The jobs are made explicitly here. Their suffix is the zone id ("-UTC"), unlike the
		// offset suffixes of the other per-zone jobs.
		bean(WorkLogSchedulerJobService.class).createTimeZoneBasedDailyJobs();
		runNow(WorkLogSchedulerJobService.JOB_NAME + "-UTC", WorkLogReconcilationJob.class, false);
	}

	/** J-5 from S-3: applying limited access (the model the tests run with) moves the USER role holders to NO_ACCESS. */
	@Test
	void userRoleUpdateJobTakesAccessFromUsers() throws Exception {
		RunningHost.get();
		String user = Users.appUser("limited");
		assertEquals(200, call("admin", "POST", "/settings/update-user-access", LIMITED_ACCESS).status);
		// The update schedules the role job; the role is read only after that job has left the
		// scheduler.
		awaitRun("user-role-update-onetime-job");
		assertEquals("NO_ACCESS", role(user));
	}

	/** J-6 from S-3: group based access that leaves a Jira group out takes access from its members; limited access comes back after. */
	@Test
	void groupAccessUpdateJobTakesAccessFromAnExcludedGroup() throws Exception {
		RunningHost.get();
		// A unique group name keeps repeated runs from sharing members with earlier groups.
		String group = Users.unique("excluded");
		String user = Users.appUser("excluded");
		bean(GroupManager.class).addUserToGroup(bean(UserManager.class).getUserByName(user), group);
		try {
			RunningHost.Reply update = call("admin", "POST", "/settings/update-user-access",
					"{\"upraise_access\":3,\"allow_group_access\":false,\"jira_groups\":[{\"value\":\"" + group + "\"}]}");
			assertEquals(200, update.status, update.body);
			awaitRun("group-access-update-job");
			assertEquals("NO_ACCESS", role(user));
		} finally {
			call("admin", "POST", "/settings/update-user-access", LIMITED_ACCESS);
			awaitRun("user-role-update-onetime-job");
		}
	}

	/** J-8 from D-14: switching multi-unit support on moves the data into the named unit, which the job makes. */
	@Test
	void unitDataUpdateJobMakesTheNamedUnit() throws Exception {
		RunningHost.get();
		String unit = Users.unique("Moved");
		assertEquals(200, call("admin", "POST", "/units/update-support", "{\"enabled\":true,\"unit\":\"" + unit + "\"}").status);
		try {
			awaitRun("unit-data-update-one-time-job");
			assertTrue(call("admin", "GET", "/units", null).body.contains(unit));
		} finally {
			// Multi-unit support is switched off again, and that job awaited, so later tests run
			// without units.
			call("admin", "POST", "/units/update-support", "{\"enabled\":false}");
			awaitRun("unit-data-update-one-time-job");
		}
	}

	@Test
	void okrJiraIssueUpdateJobRuns() throws Exception {
		RunningHost.get();
		// Schedules the job so that runNow finds its details and parameters; runNow then
		// unschedules it and runs it directly.
		bean(OkrSchedulerService.class).okrJiraIsseUpdateOneTimeJob(null);
		runNow("okr-jira-issue-update-onetime-job", OkrJiraIssueUpdateJob.class, true);
	}

	/** J-15 from OKR-17: changed score ranges give the open objectives their confidence status anew. */
	@Test
	void confStatusUpdateJobAppliesNewRanges() throws Exception {
		long id = OkrSteps.objective(OkrSteps.unique("Ranged objective")).path("id").asLong();
		JsonNode ranges = call("admin", "GET", "/objectives/confidence-status-setting", null).json();
		// A copy is edited so the original ranges stay intact for the restore in finally.
		JsonNode swapped = ranges.deepCopy();
		for (JsonNode status : swapped) {
			int type = status.path("confStatusType").asInt();
			if (type == 1 || type == 3) { // ON TRACK (7-10) and AT RISK (0-3) change places
				((ObjectNode) status).put("scoreRangeFrom", type == 1 ? 0 : 7).put("scoreRangeTo", type == 1 ? 3 : 10);
			}
		}
		try {
			assertEquals(200, call("admin", "PUT", "/objectives/confidence-status-setting", swapped.toString()).status);
			runNow("okr-conf-status-update-onetime-job", OkrConfStatusUpdateOneTimeJob.class, true); // now, not 15-25 s later as scheduled
			// no progress yet: score 0, now in the ON TRACK range
			assertEquals(1, call("admin", "GET", "/objectives/" + id, null).json().path("confStatus").asInt());
		} finally {
			// Restoring the ranges and running the job again gives the objectives their former
			// status back for later tests.
			call("admin", "PUT", "/objectives/confidence-status-setting", ranges.toString());
			runNow("okr-conf-status-update-onetime-job", OkrConfStatusUpdateOneTimeJob.class, true);
		}
	}
}
