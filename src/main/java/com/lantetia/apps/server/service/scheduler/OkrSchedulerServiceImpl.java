/*
 * Keeps the plugin's scheduled jobs registered with the Atlassian SchedulerService. There is one
 * cron job that runs each day, plus two jobs that each run once after a short random delay. The
 * daily path first unschedules every job bound to the OkrsDailyJob runner key, then schedules one
 * job in the Jira default time zone. The one-shot paths work out a first-run date and schedule the
 * job. Only if scheduling does not throw do they register the injected job bean as the runner for
 * that key. Every job id is built from the plugin key plus a fixed suffix, so repeated calls
 * target the same id.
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
     * Parameter key for the time zone ID given to the daily job. OkrsDailyJob reads the same
     * "timezone" key in processJob, so the two must stay equal.
     */
    public static final String TIMEZONE_PARAM_NAME = "timezone";
    private final SchedulerService schedulerService;
    /**
     * Minimum wait before a one-shot job first runs: 15 * 1000 = 15 000 ms, which is 15 seconds.
     */
    private static final int MIN_DELAY = 15 * 1000;
    /**
     * One shared generator supplies the start-time jitter for both one-shot jobs.
     */
    private static final Random RANDOM = new Random();
    /**
     * Exclusive upper bound on the jitter. nextInt(10 000) yields 0 to 9 999 ms, so a one-shot job
     * starts between 15 and just under 25 seconds after it is scheduled.
     */
    private static final int MAX_JITTER = 10 * 1000;
    private final CommonUtils commonUtils;
    /**
     * Registered as the runner for OkrJiraIssueUpdateJob's key once its one-shot job has been
     * scheduled.
     */
    @Inject
    private OkrJiraIssueUpdateJob issueUpdateJob;
    /**
     * Registered as the runner for OkrConfStatusUpdateOneTimeJob's key once its one-shot job has
     * been scheduled.
     */
    @Inject
    private OkrConfStatusUpdateOneTimeJob okrConfStatusUpdateOneTimeJob;
    private final JiraServerUtil jiraServerUtil;

    @Inject
    public OkrSchedulerServiceImpl(@ComponentImport SchedulerService schedulerService, CommonUtils commonUtils,
            JiraServerUtil jiraServerUtil) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
        this.jiraServerUtil = jiraServerUtil;
    }

    public void createTimeZoneBasedJob(String tz, Long companyId) {
        createTimeZoneBasedDailyJobs();
    }

    @Override
    public void createTimeZoneBasedDailyJobs() {
        try {
            // Any exception while listing or unscheduling the old jobs is caught, so the new job
            // is still scheduled.
            List<JobDetails> oldJobs = this.schedulerService.getJobsByJobRunnerKey(OkrsDailyJob.getJobRunnerKey());
            if (CollectionUtils.isNotEmpty(oldJobs)) {
                for (JobDetails j : oldJobs) {
                    this.schedulerService.unscheduleJob(j.getJobId());
                }
            }
        } catch (Exception e) {
        }

        // This time zone drives both when the cron fires and the ID that is passed to the job as a
        // parameter.
        TimeZone defaultTimeZone = jiraServerUtil.getJiraDefaultTz();

        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "okr-status-update-job");
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        // Cron fields are seconds 0, minute 1, hour 0, every day, so the job fires at 00:01:00
        // each day in the Jira default time zone.
        Schedule forCronExpression = Schedule.forCronExpression("0 1 0 * * ?", defaultTimeZone);
        // The time zone is stored as its ID string, and OkrsDailyJob turns it back into a
        // TimeZone. Guava's ImmutableMap.of throws NullPointerException on a null value.
        Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId, TIMEZONE_PARAM_NAME,
                defaultTimeZone.getID());
        JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrsDailyJob.getJobRunnerKey()).withSchedule(forCronExpression).withRunMode(runMode)
                .withParameters(parameters);

        // When a job already holds the new id, the code also tries to unschedule the job under the
        // legacy id. Any exception from that attempt is caught.
        JobDetails existing = this.schedulerService.getJobDetails(jobId);
        if (existing != null) {
            logger.info("We will be replacing an existing job with jobId = {} : {}", jobId, existing);
            // Remove the job registered under the legacy job id
            try {
                String oldJobIdPrefix = "Upraise job for id - ";
                JobId oldJobId = JobId.of(oldJobIdPrefix);
                this.schedulerService.unscheduleJob(oldJobId);
            } catch (Exception e) {
            }
        }

        try {
            // A scheduling failure is only logged; the method returns normally either way.
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId = {}", jobId);
        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = {}", jobId, e);
        }
    }

    /**
     * Schedules one run of OkrJiraIssueUpdateJob. An interval of 0 in Schedule.forInterval means
     * the job runs once, at firstRun.
     */
    public void okrJiraIsseUpdateOneTimeJob(Long companyId) {
        String jobIdSuffix = "okr-jira-issue-update-onetime-job";
        int jitter = RANDOM.nextInt(MAX_JITTER);
        long intervalInMillis = 0;
        // For example, a jitter of 4 200 gives a first run at now + 15 000 + 4 200 ms, which is
        // 19.2 seconds later.
        Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);
        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "okr-jira-issue-update-onetime-job");
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        Schedule forInterval = Schedule.forInterval(intervalInMillis, firstRun);
        JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrJiraIssueUpdateJob.getJobRunnerKey()).withSchedule(forInterval).withRunMode(runMode);

        try {
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId=" + jobId);
            // The runner is registered after scheduling. If scheduleJob throws, no runner is
            // registered for this key.
            schedulerService.registerJobRunner(OkrJiraIssueUpdateJob.getJobRunnerKey(), issueUpdateJob);
        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = " + jobId, e);
        }

    }

    /**
     * Same one-shot pattern for OkrConfStatusUpdateOneTimeJob, which also passes isRangeChange
     * along. A null isRangeChange makes ImmutableMap.of throw NullPointerException before anything
     * is scheduled.
     */
    public void okrConfStatusUpdateOneTimeJob(Long companyId, Boolean isRangeChange) {
        String jobIdSuffix = "okr-conf-status-update-onetime-job";
        int jitter = RANDOM.nextInt(MAX_JITTER);
        long intervalInMillis = 0;
        Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);
        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "okr-conf-status-update-onetime-job");
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        // The flag is stored under OkrConfStatusUpdateOneTimeJob.IS_RANGE_CHANGE, the key that job
        // casts back to Boolean.
        Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId, OkrConfStatusUpdateOneTimeJob.IS_RANGE_CHANGE,
                isRangeChange);
        Schedule forInterval = Schedule.forInterval(intervalInMillis, firstRun);
        JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrConfStatusUpdateOneTimeJob.getJobRunnerKey()).withSchedule(forInterval)
                .withRunMode(runMode).withParameters(parameters);

        try {
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId=" + jobId);
            schedulerService.registerJobRunner(OkrConfStatusUpdateOneTimeJob.getJobRunnerKey(), okrConfStatusUpdateOneTimeJob);
        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = " + jobId, e);
        }

    }

    public void addTriggers(Long companyId, String timeZone) {
    }
}
