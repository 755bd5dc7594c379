/*
 * Creates and replaces the plugin's jobs in the shared SchedulerService. Daily cron jobs run at
 * 00:01 for each group of user timezones and for the Jira default timezone, and a form reminder
 * job runs at 07:00 in the Jira default timezone. The bulk creators first unschedule every job
 * with the same runner key. One-time jobs for workflow entry creation and for opening or closing
 * distribution users start 15 to 25 seconds after the call and are keyed by distribution id. Job
 * ids join the plugin key, a job kind and a suffix. Scheduling errors are logged; cleanup errors
 * are ignored.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.DistUsersOpenCloseOneTimeJob;
import com.lantetia.apps.server.service.scheduler.job.DistributionDailyInstanceLevelJob;
import com.lantetia.apps.server.service.scheduler.job.DistributionDailyJob;
import com.lantetia.apps.server.service.scheduler.job.FormReminderJob;
import com.lantetia.apps.server.service.scheduler.job.WorkflowEntryCreationOneTimeJob;
import com.lantetia.apps.server.util.JiraServerUtil;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.scheduler.DistributionSchedulerService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Class for scheduling asynchronous jobs for distributions 
 *
 */
@Component
public class DistributionSchedulerServiceImpl implements DistributionSchedulerService {

	private static final Logger logger = LoggerFactory.getLogger(DistributionSchedulerServiceImpl.class);

	/**
	 * Injected Dependencies
	 */
	private final CommonUtils commonUtils;
	private final SchedulerService schedulerService;
	private final UserService userService;
	private final WorkflowEntryCreationOneTimeJob wJob;
	private final DistributionDailyInstanceLevelJob dDIJob;
	private final DistUsersOpenCloseOneTimeJob distUsersOpenCloseJob;
	/**
	 * Minimum delay in milliseconds before a one-time job's first run: 15 seconds.
	 */
	private static final int MIN_DELAY = 15000;

	/**
	 * Random jitter added to the start time of one-time jobs
	 */
	private static final Random RANDOM = new Random();
	/**
	 * Exclusive upper bound of the jitter in milliseconds, so first runs fall between 15,000 and
	 * 24,999 ms after the call.
	 */
	private static final int MAX_JITTER = 10_000;
	private final JiraServerUtil jiraServerUtil ;

	@Inject
	public DistributionSchedulerServiceImpl(@ComponentImport SchedulerService schedulerService,
			UserService userService,	CommonUtils commonUtils, WorkflowEntryCreationOneTimeJob wJob, 
			DistributionDailyInstanceLevelJob dDIJob,DistUsersOpenCloseOneTimeJob distUsersOpenCloseJob,
			JiraServerUtil jiraServerUtil){
		this.schedulerService = schedulerService;
		this.userService = userService;
		this.commonUtils = commonUtils;
		this.wJob = wJob;
		this.dDIJob = dDIJob;
		this.distUsersOpenCloseJob = distUsersOpenCloseJob;
		this.jiraServerUtil = jiraServerUtil ;
	}

	/**
	 * Method to create daily job for given timezone at 00:01
	 */
	@Override
	public void createTimeZoneBasedDailyJob(String tzId) {
		// An unrecognised id yields GMT, as TimeZone.getTimeZone does for any unknown id, while
		// the suffix is still computed from the raw tzId.
		TimeZone timeZone = TimeZone.getTimeZone(tzId);
		String jobIdSuffix = DateFormatter.getTimeZoneTime(tzId);

		// Zones that give the same getTimeZoneTime value map to the same job id.
		JobId jobId = 
				JobId.of(commonUtils.getPluginKey() + "-" + "distribution-job" + "-" + jobIdSuffix);

		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

		Map<String, Serializable> parameters = ImmutableMap.of(
				"upraiseJobId",   jobId,
				"timezone",   tzId
				);

		// The cron fields are second, minute, hour, day, month and weekday, so this fires daily at
		// 00:01:00 in timeZone.
		Schedule forCronExpression = Schedule.forCronExpression("0 1 0 * * ?", timeZone);

		JobConfig jobConfig = JobConfig.forJobRunnerKey(DistributionDailyJob.getJobRunnerKey())
				.withSchedule(forCronExpression)
				.withRunMode(runMode)
				.withParameters(parameters);


		// check for existing job with same id, if found we will replace it with new thing
		JobDetails existing = schedulerService.getJobDetails(jobId);
		// When a job already holds the new id, the id made from the fixed prefix and the same
		// suffix is unscheduled. Any Throwable there is ignored, and the new job is scheduled
		// either way.
		if (null != existing) {
			logger.info("We will be replacing an existing job with jobId=" + jobId + ": " + existing);
			try {
				final String OLD_JOB_ID_PREFIX = "Upraise job for id - ";
				JobId oldJobId = JobId.of(OLD_JOB_ID_PREFIX + jobIdSuffix);
				schedulerService.unscheduleJob(oldJobId);
			} catch (Throwable t) {
			}
		}
		try {
			schedulerService.scheduleJob(jobId, jobConfig);
			logger.info("Successfully scheduled jobId=" + jobId);
		} catch (SchedulerServiceException e) {
			logger.error("Failed to schedule job for id = " + jobId, e);
		}
	}

	/**
	 * Method to create daily job for all timezones for all users
	 */
	@Override
	public void createTimeZoneBasedDailyJobs() {
		// retrieve all the users' timezone ids
		Set<String> userTimeZones = userService.getUserTimeZones();

		// map of timezone time to one timezone id having that time
		Map<String, String> map = new HashMap<>();
		// Null zones are skipped, and only the first zone seen for each getTimeZoneTime value is
		// kept, so zones sharing a value get one job. If zones A then B share a value, only A is
		// scheduled; the order follows the set's iteration.
		for (String timeZone : userTimeZones) {
			if (timeZone == null) {
				continue;
			}
			String result = DateFormatter.getTimeZoneTime(timeZone);
			if (!map.containsKey(result)) {
				map.put(result, timeZone);
			}
		}

		// cleaning up the old jobs
		try {
			// Every daily job with this runner key is unscheduled before any are recreated, so a
			// zone no longer held by any user loses its job. A failure ends the loop and is
			// ignored.
			List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(DistributionDailyJob.getJobRunnerKey());
			if (oldJobs != null && !oldJobs.isEmpty()) {
				for (JobDetails j : oldJobs) {
					schedulerService.unscheduleJob(j.getJobId());
				}
			}
		} catch (Throwable t) {}

		// create new scheduled jobs
		for (Map.Entry<String, String> entry : map.entrySet()) {
			// Each kept zone goes through createTimeZoneBasedDailyJob, which builds the job id
			// from that zone's getTimeZoneTime value.
			createTimeZoneBasedDailyJob(entry.getValue());
		}
	}

	/**
	 * Schedules the instance level job based on the Jira default timezone
	 */
	@Override
	public void createInstanceLevelTZBasedJobs() {
		// The nulls are passed on as they are; the zone used there comes from
		// jiraServerUtil.getJiraDefaultTz().
		createInstanceTimeZoneBasedJob(null, null, null);
	}


	/**
	 * Creates the instance level daily job at 00:01 in the Jira default timezone, removing existing jobs
	 */
	@Override
	public void createInstanceTimeZoneBasedJob(String tzTime, String tz, Long companyId) {
		// cleaning up the old job
		try {
			List<JobDetails> oldJobs =
					schedulerService.getJobsByJobRunnerKey(DistributionDailyInstanceLevelJob.getJobRunnerKey());
			// Every existing instance-level job is removed first, whatever its id, so after a
			// change of the Jira default timezone only the new job remains. Errors during cleanup
			// are ignored.
			if (CollectionUtils.isNotEmpty(oldJobs)) {
				for (JobDetails j : oldJobs) {
					schedulerService.unscheduleJob(j.getJobId());
				}
			}
		} catch (Exception ex) {
		}
		TimeZone timeZone = jiraServerUtil.getJiraDefaultTz();
		String timeZoneTime = DateFormatter.getTimeZoneTime(timeZone.getID());
		String jobIdSuffix = timeZoneTime;
		JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "distribution-instance-job" + "-" + jobIdSuffix);
		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
		Map<String, Serializable> parameters = ImmutableMap.of(
				"upraiseJobId", jobId,
				"timezone", timeZone.getID());
		Schedule forCronExpression = Schedule.forCronExpression("0 1 0 * * ?", timeZone);
		JobConfig jobConfig = JobConfig.forJobRunnerKey(DistributionDailyInstanceLevelJob.getJobRunnerKey())
				.withSchedule(forCronExpression).withRunMode(runMode).withParameters(parameters);
		scheduleJob(jobId, jobConfig, jobIdSuffix);
	}

	/**
	 * Shared by the instance-level and form reminder creators. It uses the same replace steps as
	 * createTimeZoneBasedDailyJob but catches Exception rather than Throwable when unscheduling
	 * the prefixed id.
	 */
	private void scheduleJob(JobId jobId, JobConfig jobConfig, String jobIdSuffix) {
		JobDetails existing = schedulerService.getJobDetails(jobId);

		if (null != existing) {
			logger.info("We will be replacing an existing job with jobId = {} : {}", jobId, existing);
			try {
				String oldJobIdPrefix = "Upraise job for id - ";
				JobId oldJobId = JobId.of(oldJobIdPrefix + jobIdSuffix);
				schedulerService.unscheduleJob(oldJobId);
			} catch (Exception t) {
			}
		}
		try {
			schedulerService.scheduleJob(jobId, jobConfig);
			logger.info("Successfully scheduled jobId={}", jobId);
		} catch (SchedulerServiceException e) {
			logger.error("Failed to schedule for id = {}", jobId, e);
		}
	}

	@Override
	public void createFormReminderJobs() {
		// cleaning up the old job
		try {
			List<JobDetails> oldJobs =
					schedulerService.getJobsByJobRunnerKey(FormReminderJob.getJobRunnerKey());
			if (CollectionUtils.isNotEmpty(oldJobs)) {
				for (JobDetails j : oldJobs) {
					schedulerService.unscheduleJob(j.getJobId());
				}
			}
		} catch (Exception ex) {
		}
		TimeZone timeZone = jiraServerUtil.getJiraDefaultTz();
		String tzTime = DateFormatter.getTimeZoneTime(timeZone.getID());
		String jobIdSuffix = tzTime;
		JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "form-reminder-job" + "-" + jobIdSuffix);
		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
		Map<String, Serializable> parameters = ImmutableMap.of(
				"upraiseJobId", jobId,
				"timezone", timeZone.getID());
		// Fires daily at 07:00:00 in the Jira default timezone.
		Schedule forCronExpression = Schedule.forCronExpression("0 0 7 * * ?", timeZone);
		JobConfig jobConfig = JobConfig.forJobRunnerKey(FormReminderJob.getJobRunnerKey())
				.withSchedule(forCronExpression).withRunMode(runMode)
				.withParameters(parameters);
		scheduleJob(jobId, jobConfig, jobIdSuffix);
	}

	/**
	 * Method creates onetime job for given distribution
	 */
	@Override
	public void workflowEntryCreationOneTimeJob(
			Long companyId, Long distributionId, Long userId) {

		// nextInt(MAX_JITTER) gives 0 to 9,999 ms; with now at T and a jitter of 4,200, the first
		// run is at T + 19,200 ms.
		long jitter = RANDOM.nextInt(MAX_JITTER);
		long intervalInMillis = 0;
		// Adding a random jitter to the minimum delay
		Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);


		// The id carries the distribution id, so repeated calls for one distribution use the same
		// id; distribution 42 gives "<pluginKey>-workflow-entry-creation-onetime-job-42".
		JobId jobId = 
				JobId.of(commonUtils.getPluginKey() + "-" + "workflow-entry-creation-onetime-job" + "-" + distributionId);

		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

		Schedule forInterval = Schedule.forInterval(intervalInMillis, firstRun);

		// ImmutableMap.of throws on null values, so distributionId and userId must not be null,
		// and that exception is not caught here.
		JobConfig jobConfig = JobConfig.forJobRunnerKey(WorkflowEntryCreationOneTimeJob.getJobRunnerKey())
				.withSchedule(forInterval)
				.withRunMode(runMode)
				.withParameters(ImmutableMap.of(
						"upraiseJobId",   jobId,
						"distId",   distributionId,
						"userId", userId
						));

		try {
			schedulerService.scheduleJob(jobId, jobConfig);
			logger.info("Successfully scheduled jobId = {}", jobId);
			// The runner is registered only after scheduleJob returns; when scheduling throws,
			// registration is skipped as well.
			schedulerService.registerJobRunner(WorkflowEntryCreationOneTimeJob.getJobRunnerKey(), wJob);
		} catch (SchedulerServiceException e) {
			logger.error("Failed to schedule job for id = {}", jobId, e);
		}
	}

	@Override
	public void addDistributionInstanceJobFromOnInstall(Long companyId, String timeZone) {}

	@Override
	public void openDistributionUsersOneTimeJob(Long companyId, Long distId, Date openTillDate, String accountId) {
		// Opening and closing share this id for each distribution and are told apart by the
		// isClose parameter. accountId and openTillDate must be non-null for ImmutableMap.of.
		JobId jobId = JobId.of(commonUtils.getPluginKey()
				+ "-" + "distribution-user-open-close-onetime-job" + "-" + distId);
		Map<String, Serializable> dataMap = ImmutableMap.of(
				"upraiseJobId",   jobId,
				"distId",   distId,
				"accountId", accountId,
				"openTill", openTillDate,
				"isClose", false
				);
		scheduleOpenCloseJob(dataMap, jobId);
	}

	private void scheduleOpenCloseJob(Map<String, Serializable> dataMap, JobId jobId) {
		// Same 15 to 25 second delayed start as workflowEntryCreationOneTimeJob, drawn from the
		// shared RANDOM.
		long jitter = RANDOM.nextInt(MAX_JITTER);
		long intervalInMillis = 0;
		// Adding a random jitter to the minimum delay
		Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

		Schedule forInterval = Schedule.forInterval(intervalInMillis, firstRun);

		JobConfig jobConfig = JobConfig.forJobRunnerKey(DistUsersOpenCloseOneTimeJob.getJobRunnerKey())
				.withSchedule(forInterval)
				.withRunMode(runMode)
				.withParameters(dataMap);

		try {
			schedulerService.scheduleJob(jobId, jobConfig);
			logger.info("Successfully scheduled jobId = {}", jobId);
			// As in workflowEntryCreationOneTimeJob, the runner is registered only after
			// scheduling has succeeded.
			schedulerService.registerJobRunner(DistUsersOpenCloseOneTimeJob.getJobRunnerKey(), distUsersOpenCloseJob);
		} catch (SchedulerServiceException e) {
			logger.error("Failed to schedule job for id = {}", jobId, e);
		}
	}

	@Override
	public void closeDistributionUsersOneTimeJob(Long companyId, Long distId, String accountId) {
		JobId jobId = JobId.of(commonUtils.getPluginKey()
				+ "-" + "distribution-user-open-close-onetime-job" + "-" + distId);
		// A close sends no openTill entry, and accountId must be non-null.
		Map<String, Serializable> dataMap = ImmutableMap.of(
				"upraiseJobId",   jobId,
				"distId",   distId,
				"accountId", accountId,
				"isClose", true
				);
		scheduleOpenCloseJob(dataMap, jobId);
	}
}
