/*
 * Keeps HRMS sync work in the Atlassian scheduler as two kinds of job, and both kinds run once per
 * cluster. The first is a single recurring nightly job: it is rebuilt by removing every job under
 * its runner key and then scheduling under a fixed id. The second is a one-off job: each gets a
 * random id, starts 15 to 25 seconds after the request, and has its runner registered once it is
 * scheduled. Every job carries its own JobId in the "upraiseJobId" parameter.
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

@Component
public class HrmsSyncServiceImpl implements HrmsSyncService {

    private static final Logger logger = LoggerFactory.getLogger(HrmsSyncServiceImpl.class);

    private final SchedulerService schedulerService;
    /**
     * Fixed part of the one-off start delay, in milliseconds. MAX_JITTER adds 0 to 9999 ms more,
     * so a run starts between 15 and just under 25 seconds after the request.
     */
    private static final int MIN_DELAY = 15000;
    private static final Random RANDOM = new Random();
    private static final int MAX_JITTER = 10000;
    private final CommonUtils commonUtils;

    @Inject
    private HrmsSyncOneTimeJob hrmsSyncOneTimeJob;
    private final JiraServerUtil jiraServerUtil;

    @Inject
    public HrmsSyncServiceImpl(@ComponentImport SchedulerService schedulerService,
                               CommonUtils commonUtils, JiraServerUtil jiraServerUtil) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
        this.jiraServerUtil = jiraServerUtil;
    }

    /**
     * Both arguments are ignored; the call rebuilds the one instance-wide nightly job exactly as
     * createTimeZoneBasedDailyJobs does.
     */
    @Override
    public void createTimeZoneBasedDailyJob(Long companyId, String tz) {
        createTimeZoneBasedDailyJobs();
    }

    @Override
    public void createTimeZoneBasedDailyJobs() {
        // delete old job if any
        try {
            // Every job under the nightly runner key is removed first, whatever its id, so the
            // later scheduleJob leaves only the fixed-id job. Any failure here is swallowed, and
            // scheduling below still goes ahead.
            List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(HrmsSyncJob.getJobRunnerKey());
            if (CollectionUtils.isNotEmpty(oldJobs)) {
                for (JobDetails j : oldJobs) {
                    schedulerService.unscheduleJob(j.getJobId());
                }
            }
        } catch (Exception e) {}

        TimeZone tz = jiraServerUtil.getJiraDefaultTz();
        // The id is the plugin key plus a constant, so repeated calls target the same job instead
        // of adding copies.
        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "hrms-sync-job");
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        // Quartz-style fields are second 0, minute 0, hour 23, with any day, month and year. This
        // gives one run at 23:00 each day in the Jira default time zone read above.
        Schedule forCronExpression = Schedule.forCronExpression("0 0 23 ? * * *", tz);
        Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId);
        @SuppressWarnings("UnnecessaryLocalVariable")
        JobConfig jobConfig = JobConfig.forJobRunnerKey(HrmsSyncJob.getJobRunnerKey())
                .withSchedule(forCronExpression)
                .withRunMode(runMode)
                .withParameters(parameters);
        JobDetails existing = schedulerService.getJobDetails(jobId);
        if (existing != null) {
            logger.info("We will be replacing an existing job with jobId=" + jobId + ": " + existing);

            try {
                // just in case to clear we are running old style job as well
                final String OLD_JOB_ID_PREFIX = "Upraise job for id - ";
                final JobId oldJobId = JobId.of(OLD_JOB_ID_PREFIX);
                schedulerService.unscheduleJob(oldJobId);
            } catch (Throwable th) {
                // can ignore since at this point it simply means that it was not scheduled at all
            }
        }
        try {
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId=" + jobId);

        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = " + jobId, e);
        }
    }

    @Override
    public void hrmsSyncOneTimeJob(Long companyId, String fileName, Integer hrmsSyncType) {
        // A random UUID makes every call a separate job, so concurrent requests do not replace
        // each other.
        String jobIdSuffix = "hrms-sync-onetime-job-" + UUID.randomUUID();
        int jitter = RANDOM.nextInt(MAX_JITTER);
        // An interval of 0 tells Schedule.forInterval to run the job only once, at firstRun.
        long intervalInMillis = 0;
        // Example: at now = 1,000,000 ms with a jitter of 4,000, firstRun is 1,000,000 + 15,000 +
        // 4,000 = 1,019,000 ms.
        Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);
        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + jobIdSuffix);
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        // The job reads the file name and sync type from these parameters. ImmutableMap.of rejects
        // null values, so a null fileName or hrmsSyncType throws before anything is scheduled.
        Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId, "fileName", fileName, "hrmsSyncType", hrmsSyncType);
        Schedule forInterval = Schedule.forInterval(intervalInMillis, firstRun);
        @SuppressWarnings("UnnecessaryLocalVariable")
        JobConfig jobConfig = JobConfig.forJobRunnerKey(HrmsSyncOneTimeJob.getJobRunnerKey())
                .withSchedule(forInterval)
                .withRunMode(runMode)
                .withParameters(parameters);
        try {
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId=" + jobId);
            // This line is reached only when scheduleJob returned normally; if scheduling throws,
            // the catch below skips registration.
            schedulerService.registerJobRunner(HrmsSyncOneTimeJob.getJobRunnerKey(), hrmsSyncOneTimeJob);

        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = " + jobId, e);
        }
    }

    @Override
    public void addTriggers(Long companyId, String timeZone) {}
}
