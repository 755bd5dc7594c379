/*
 * Manages HRMS sync jobs. One is a recurring daily job at 23:00 in Jira's default time zone; the
 * others are one-time jobs that process a given file shortly after the request. Before the daily
 * job is created, every job bound to the daily runner key is unscheduled, so each call rebuilds
 * one daily schedule with the current default time zone. Each one-time job gets a random UUID in
 * its id and first runs after a 15-second floor plus up to 10 seconds of random jitter. Scheduling
 * errors are logged, and errors during cleanup are ignored.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.HrmsSyncJob;
import com.lantetia.apps.server.service.scheduler.job.HrmsSyncOneTimeJob;
import com.lantetia.apps.server.util.JiraServerUtil;
import com.lantetia.apps.service.scheduler.HrmsSyncService;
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
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Service implementation to trigger the HRMS Sync cron job
 *
 */
@Component
public class HrmsSyncServiceImpl implements HrmsSyncService {

	private static final Logger logger = LoggerFactory.getLogger(HrmsSyncServiceImpl.class);
	

	private final SchedulerService schedulerService;

	/**
	 * Together with MAX_JITTER, this places a one-time job's first run between 15 and just under
	 * 25 seconds after the call.
	 */
	private static final int MIN_DELAY = 15 * 1000; // 15 seconds
    /**
     * One instance is shared by all calls, which is workable because java.util.Random is
     * thread-safe.
     */
    private static final Random RANDOM = new Random();
    // 10 sec cap on jitter
    private static final int MAX_JITTER = 10 * 1000;
    private final CommonUtils commonUtils;
	
    @Inject
    private HrmsSyncOneTimeJob hrmsSyncOneTimeJob;
    
    private final JiraServerUtil jiraServerUtil;
    
	@Inject
	public HrmsSyncServiceImpl(@ComponentImport SchedulerService schedulerService,
			final CommonUtils commonUtils,
			final JiraServerUtil jiraServerUtil) {
		super();
		this.schedulerService = schedulerService;
		this.commonUtils = commonUtils;
		this.jiraServerUtil = jiraServerUtil;
	}

	@Override
	public void createTimeZoneBasedDailyJob(Long companyId, String tz) {

		// Delegates to the no-argument version, so the company and time-zone arguments do not
		// change the job that is created.
		createTimeZoneBasedDailyJobs();
	}
	
	@Override
	public void createTimeZoneBasedDailyJobs() {

		try {

			// Removal is done by runner key rather than by job id, so daily schedules stored under
			// any id are cleared.
			List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(HrmsSyncJob.getJobRunnerKey());
			if (CollectionUtils.isNotEmpty(oldJobs)) {
				for (JobDetails j : oldJobs) {
					schedulerService.unscheduleJob(j.getJobId());
				}
			}

		} catch (Exception e) {
		}

		/** get the jira default timezone */
		TimeZone tz = jiraServerUtil.getJiraDefaultTz();

		// unique id for the schedule job for recurring jobs
		JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "hrms-sync-job");

		// Only run the job on one cluster node.
		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

		// run every day at 11 pm in the jira default timezone
		Schedule forCronExpression = Schedule.forCronExpression("0 0 23 ? * * *", tz); 

		// Only the job id is passed, because the daily run needs no other input.
		final Map<String, Serializable> parameters = ImmutableMap.of(AppJobRunner.UPRAISE_JOB_ID, jobId);

		// The cron "0 0 23 ? * * *" fires at second 0, minute 0, hour 23 every day. The Schedule
		// carries tz, so 23:00 follows Jira's default zone through DST changes.
		JobConfig jobConfig = JobConfig.forJobRunnerKey(HrmsSyncJob.getJobRunnerKey()).withSchedule(forCronExpression)
				.withRunMode(runMode).withParameters(parameters);

		// Schedule the job.
		JobDetails existing = schedulerService.getJobDetails(jobId);
		// When a job is still stored under the new id, the job under the fixed legacy id string is
		// also removed, and any error from that removal is discarded.
		if (existing != null) {
			logger.info("We will be replacing an existing job with jobId=" + jobId + ": " + existing);
			// remove the job registered under the old job id
			try {
				String OLD_JOB_ID_PREFIX = "Upraise job for id - ";
				JobId oldJobId = JobId.of(OLD_JOB_ID_PREFIX);
				schedulerService.unscheduleJob(oldJobId);
			} catch (Throwable t) {
			}
		}

		try {
			// scheduleJob replaces any job already stored under this id, so repeat calls keep one
			// daily job.
			schedulerService.scheduleJob(jobId, jobConfig);
			logger.info("Successfully scheduled jobId=" + jobId);
		} catch (SchedulerServiceException e) {
			logger.error("Failed to schedule job for id = " + jobId, e);
		}
	}

	@Override
	public void hrmsSyncOneTimeJob(Long companyId, String fileName, Integer hrmsSyncType) {

		// A fresh UUID on each call gives every one-time job its own id, so concurrent requests do
		// not replace one another under a shared id.
		String jobIdSuffix = "hrms-sync-onetime-job-" + UUID.randomUUID();

		int jitter = RANDOM.nextInt(MAX_JITTER);
		long intervalInMillis = 0;
		// Example: a jitter of 4000 ms gives a first run 19 seconds from now.
		Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

		// unique id for the schedule job for non recurring jobs
		JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + jobIdSuffix);

		// Only run the job on one cluster node.
		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

		// ImmutableMap.of rejects null values, so a null fileName or hrmsSyncType throws
		// NullPointerException to the caller before anything is scheduled.
		final Map<String, Serializable> parameters = ImmutableMap.of(AppJobRunner.UPRAISE_JOB_ID, jobId, "fileName",
				fileName, "hrmsSyncType", hrmsSyncType);

		// An interval of 0 makes the schedule fire only once, at firstRun.
		Schedule forInterval = Schedule.forInterval(intervalInMillis, firstRun);

		JobConfig jobConfig = JobConfig.forJobRunnerKey(HrmsSyncOneTimeJob.getJobRunnerKey())
				.withSchedule(forInterval).withRunMode(runMode).withParameters(parameters);

		try {
			schedulerService.scheduleJob(jobId, jobConfig);
			logger.info("Successfully scheduled jobId=" + jobId);
			// The runner is registered only after scheduleJob succeeds. If scheduleJob throws,
			// registration is skipped.
			schedulerService.registerJobRunner(HrmsSyncOneTimeJob.getJobRunnerKey(), hrmsSyncOneTimeJob);
		} catch (SchedulerServiceException e) {
			logger.error("Failed to schedule job for id = " + jobId, e);
		}

	}
	
	@Override
	public void addTriggers(Long companyId, String timeZone) {

	}
}
