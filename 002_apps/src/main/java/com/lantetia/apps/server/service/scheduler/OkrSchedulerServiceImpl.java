/*
 * Schedules background work through the Atlassian scheduler: one recurring daily job and two
 * one-time jobs. Each job ID is the plugin key plus a fixed suffix, so scheduling again under that
 * ID replaces the earlier job. The daily path first unschedules every job bound to the daily
 * runner key. It then builds a cron schedule in Jira's default time zone and passes that zone's ID
 * as a job parameter. The one-time paths delay the first run by 15 seconds plus random jitter,
 * schedule it with a zero interval, and only then register the runner bean for that key.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.OkrConfStatusUpdateOneTimeJob;
import com.lantetia.apps.server.service.scheduler.job.OkrJiraIssueUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.OkrsDailyJob;
import com.lantetia.apps.server.util.JiraServerUtil;
import com.lantetia.apps.service.scheduler.OkrSchedulerService;
import com.lantetia.apps.util.CommonUtils;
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
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrSchedulerServiceImpl implements OkrSchedulerService {

	private static final Logger logger = LoggerFactory.getLogger(OkrSchedulerServiceImpl.class);

	/**
	 * Parameter key under which the daily job receives its time zone ID; the job side can read it
	 * through this constant.
	 */
	public static final String TIMEZONE_PARAM_NAME = "timezone";

	private final SchedulerService schedulerService;

	/**
	 * Milliseconds; the earliest a one-time job can start is 15 s after it is scheduled.
	 */
	private static final int MIN_DELAY = 15000;

	private static final Random RANDOM = new Random();
	/**
	 * nextInt is exclusive, so jitter is 0–9999 ms and the first run lands between 15.000 s and
	 * 24.999 s after the call.
	 */
	private static final int MAX_JITTER = 10000;

	private final CommonUtils commonUtils;

	/**
	 * Runner beans for the one-time jobs; each is registered with the scheduler only after its job
	 * has been scheduled.
	 */
	@Inject
	private OkrJiraIssueUpdateJob issueUpdateJob;
    
	@Inject
	private OkrConfStatusUpdateOneTimeJob okrConfStatusUpdateOneTimeJob;

	private final JiraServerUtil jiraServerUtil;

	@Inject
	public OkrSchedulerServiceImpl(@ComponentImport SchedulerService schedulerService,
			CommonUtils commonUtils, JiraServerUtil jiraServerUtil) {

		this.schedulerService = schedulerService;
		this.commonUtils = commonUtils;
		this.jiraServerUtil = jiraServerUtil;
	}

	@Override
	public void createTimeZoneBasedJob(String tz, Long companyId) {
		// Delegates to the daily-job builder, which takes its zone from Jira's server default.
		createTimeZoneBasedDailyJobs();
	}

	@Override
	public void createTimeZoneBasedDailyJobs() {
		{
			try {
				// Removes every job bound to the daily runner key, whatever its ID; any exception
				// here is ignored and scheduling continues.
				List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(OkrsDailyJob.getJobRunnerKey());
				if (CollectionUtils.isNotEmpty(oldJobs)) {
					for (JobDetails j : oldJobs) {
						schedulerService.unscheduleJob(j.getJobId());
					}
				}
			} catch (Exception ex) {
			}

			TimeZone defaultTimeZone = jiraServerUtil.getJiraDefaultTz();
			final String suffix = "okr-status-update-job";
			// Cron with a leading seconds field: second 0, minute 1, hour 0, every day, which is
			// 00:01:00 in the zone given on the next lines.
			final String cron = "0 1 0 * * ?";
			JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + suffix);
			// In a cluster, each firing runs on one node only.
			RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
			Schedule forCronExpression = Schedule.forCronExpression(cron, defaultTimeZone);

			Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId, TIMEZONE_PARAM_NAME,
					defaultTimeZone.getID());
			JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrsDailyJob.getJobRunnerKey())
					.withSchedule(forCronExpression).withRunMode(runMode).withParameters(parameters);

			// When a job is still present under the new ID, the replacement is logged and a job
			// whose ID is the fixed prefix string is also unscheduled, with errors ignored.
			JobDetails existing = schedulerService.getJobDetails(jobId);

			if (existing != null) {
				logger.info("We will be replacing an existing job with jobId = {} : {}", jobId, existing);
				try {
					// do the old job id
					String oldJobIdPrefix = "Upraise job for id - ";
					JobId oldJobId = JobId.of(oldJobIdPrefix);
					schedulerService.unscheduleJob(oldJobId);
				} catch (Exception ex) {
				}
			}

			try {
				// A SchedulerServiceException is logged, not thrown, so the caller cannot tell
				// that scheduling failed.
				schedulerService.scheduleJob(jobId, jobConfig);
				logger.info("Successfully scheduled jobId = {}", jobId);
			} catch (SchedulerServiceException e) {
				logger.error("Failed to schedule job for id = {}", jobId, e);
			}
		}
	}

	@Override
	public void okrJiraIsseUpdateOneTimeJob(Long companyId) {

		final String jobIdSuffix = "okr-jira-issue-update-onetime-job";
		int jitter = RANDOM.nextInt(MAX_JITTER);
		long intervalInMillis = 0L; // so that we run once!
		// Example: a jitter of 4321 gives a first run now + 15000 + 4321 ms, about 19.3 s ahead.
		Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);
		JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + jobIdSuffix);
		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
		// An interval of 0 with a start date means a single run at firstRun.
		Schedule forInterval = Schedule.forInterval(intervalInMillis, firstRun);
		JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrJiraIssueUpdateJob.getJobRunnerKey())
				.withSchedule(forInterval).withRunMode(runMode);

		try {
			schedulerService.scheduleJob(jobId, jobConfig);
			logger.info("Successfully scheduled jobId=" + jobId);
			// Reached only when scheduleJob returns normally; if it throws, the runner is not
			// registered.
			schedulerService.registerJobRunner(OkrJiraIssueUpdateJob.getJobRunnerKey(), issueUpdateJob);
		} catch (SchedulerServiceException e) {
			logger.error("Failed to schedule job for id = " + jobId, e);
		}
	}
	
	@Override
	public void okrConfStatusUpdateOneTimeJob(Long companyId, Boolean isRangeChange) {

		final String jobIdSuffix = "okr-conf-status-update-onetime-job";
		int jitter = RANDOM.nextInt(MAX_JITTER);
		long intervalInMillis = 0L; // so that we run once!
		Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);
		// The ID is fixed per plugin, so a second call before the first run replaces the pending
		// job and the newer isRangeChange wins.
		JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + jobIdSuffix);
		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
		// ImmutableMap.of rejects null values, so a null isRangeChange throws NullPointerException
		// before anything is scheduled.
		Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId, "isRangeChange", isRangeChange);
		Schedule forInterval = Schedule.forInterval(intervalInMillis, firstRun);
		JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrConfStatusUpdateOneTimeJob.getJobRunnerKey())
				.withSchedule(forInterval).withRunMode(runMode).withParameters(parameters);

		try {
			schedulerService.scheduleJob(jobId, jobConfig);
			logger.info("Successfully scheduled jobId=" + jobId);
			schedulerService.registerJobRunner(OkrConfStatusUpdateOneTimeJob.getJobRunnerKey(),
					okrConfStatusUpdateOneTimeJob);
		} catch (SchedulerServiceException e) {
			logger.error("Failed to schedule job for id = " + jobId, e);
		}
	}

	@Override
	public void addTriggers(Long companyId, String timeZone) {

	}

}
