package com.lantetia.apps.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;
import com.lantetia.apps.server.service.scheduler.job.DistUsersOpenCloseOneTimeJob;
import com.lantetia.apps.server.service.scheduler.job.HrmsSyncOneTimeJob;
import com.lantetia.apps.server.service.scheduler.job.OkrConfStatusUpdateOneTimeJob;
import com.lantetia.apps.server.service.scheduler.job.OkrJiraIssueUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.WorkLogReconcilationJob;
import com.lantetia.apps.service.scheduler.DataSyncJobService;
import com.lantetia.apps.service.scheduler.DistributionSchedulerService;
import com.lantetia.apps.service.scheduler.HrmsSyncService;
import com.lantetia.apps.service.scheduler.OkrSchedulerService;
import com.lantetia.apps.service.scheduler.UnitJobService;
import com.lantetia.apps.service.scheduler.UserRoleUpdateJobService;
import com.lantetia.apps.service.scheduler.WorkLogSchedulerJobService;
import host.JiraHost;
import host.RunningHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.Date;
import java.util.List;

import static host.RunningHost.bean;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * J-1 … J-23 (J-7 and J-17 in JiraModulesTest; J-16 in OkrMoreCloneTest): every runner key the code's launchers and services register runs on the scheduler; a recurring job is
 * run once the way the scheduler runs it (its runner with its scheduled parameters), a one-time job is scheduled
 * by the service the code calls and then run.
 */
public class ScheduledJobsTest {

	public static JobId id(String suffix) {
		return JobId.of(JiraHost.PLUGIN_KEY + "-" + suffix);
	}

	/** Runs the scheduled job now with its runner and parameters, as the scheduler would; the job must be runnable. */
	public static JobRunnerResponse runNow(String suffix, Class<? extends JobRunner> runnerType, boolean oneTime) throws InterruptedException {
		RunningHost.get();
		SchedulerService scheduler = bean(SchedulerService.class);
		// jobs of a user's time zone are planned on the user's creation event, which runs asynchronously
		JobDetails details = scheduler.getJobDetails(id(suffix));
		for (int i = 0; i < 50 && details == null; i++) {
			Thread.sleep(200);
			details = scheduler.getJobDetails(id(suffix));
		}
		assertNotNull(details, "not scheduled: " + suffix);
		assertTrue(details.isRunnable(), "no runner registered for " + suffix);
		if (oneTime) {
			scheduler.unscheduleJob(details.getJobId());
		}
		JobRunnerResponse response = bean(runnerType).runJob(
				new JobRunnerRequest(JobConfig.forJobRunnerKey(details.getJobRunnerKey()).withParameters(details.getParameters())));
		assertFalse(response.failed(), suffix + ": " + response.message());
		return response;
	}

	/** A job scheduled to run at once: it must run (and leave the scheduler) within the wait. */
	public static void awaitRun(String suffix) throws InterruptedException {
		SchedulerService scheduler = bean(SchedulerService.class);
		for (int i = 0; i < 150 && scheduler.getJobDetails(id(suffix)) != null; i++) {
			Thread.sleep(200);
		}
		assertNull(scheduler.getJobDetails(id(suffix)), suffix + " did not run");
	}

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
		runNow(suffix, (Class<? extends JobRunner>) Class.forName(runner), false);
	}

	@Test
	void workLogReconciliationGetsAJobForEachUserTimeZoneAndRuns() throws Exception {
		RunningHost.get();
		bean(WorkLogSchedulerJobService.class).createTimeZoneBasedDailyJobs();
		runNow(WorkLogSchedulerJobService.JOB_NAME + "-UTC", WorkLogReconcilationJob.class, false);
	}

	@Test
	void hrmsSyncOneTimeJobRuns() throws Exception {
		RunningHost.get();
		bean(HrmsSyncService.class).hrmsSyncOneTimeJob(null, "jobs-test-hrms.csv", 1);
		runNow("hrms-sync-onetime-job", HrmsSyncOneTimeJob.class, true);
	}

	@Test
	void userDataSyncJobRunsAtOnce() throws Exception {
		RunningHost.get();
		bean(DataSyncJobService.class).userDataSyncOneTimeJob(null, List.of("support"));
		awaitRun("user-data-sync-one-time-job");
	}

	@Test
	void userRoleUpdateJobRunsAtOnce() throws Exception {
		RunningHost.get();
		bean(UserRoleUpdateJobService.class).userRoleUpdateOneTimeJob(null, false);
		awaitRun("user-role-update-onetime-job");
	}

	@Test
	void userGroupAccessUpdateJobRunsAtOnce() throws Exception {
		RunningHost.get();
		bean(UserRoleUpdateJobService.class).userGroupAccessUpdateJob(null);
		awaitRun("group-access-update-job");
	}

	@Test
	void unitDataUpdateJobRunsAtOnce() throws Exception {
		RunningHost.get();
		bean(UnitJobService.class).unitDataUpdateOneTimeJob(null, false, false, true, null);
		awaitRun("unit-data-update-one-time-job");
	}

	@Test
	void okrJiraIssueUpdateJobRuns() throws Exception {
		RunningHost.get();
		bean(OkrSchedulerService.class).okrJiraIsseUpdateOneTimeJob(null);
		runNow("okr-jira-issue-update-onetime-job", OkrJiraIssueUpdateJob.class, true);
	}

	@Test
	void okrConfStatusUpdateJobRuns() throws Exception {
		RunningHost.get();
		bean(OkrSchedulerService.class).okrConfStatusUpdateOneTimeJob(null, true);
		runNow("okr-conf-status-update-onetime-job", OkrConfStatusUpdateOneTimeJob.class, true);
	}

	@Test
	void distributionUsersOpenCloseJobRuns() throws Exception {
		RunningHost.get();
		bean(DistributionSchedulerService.class).openDistributionUsersOneTimeJob(null, 987003L, new Date(System.currentTimeMillis() + 86400000L), "admin");
		runNow("distribution-user-open-close-onetime-job-987003", DistUsersOpenCloseOneTimeJob.class, true);
	}
}
