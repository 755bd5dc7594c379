/*
 * Rebuilds the set of daily work-log reconciliation jobs, one per user time zone. Each call
 * registers the job runner, unschedules every job under that runner key, and then schedules a
 * fresh job for each non-null zone returned by UserService. Each job fires at 1 AM local to its
 * zone, runs on one node of the cluster, and carries its own zone in its parameters. Because
 * existing jobs are dropped first, calling this again is the way to bring the jobs in line with
 * the zones in use now.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.WorkLogReconcilationJob;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.scheduler.WorkLogSchedulerJobService;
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

import java.util.TimeZone;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Keeps one daily work log reconciliation job (1 AM) for each time zone the users have.
 */
@Component
public class WorkLogSchedulerJobServiceImpl implements WorkLogSchedulerJobService {

    private static final Logger logger = LoggerFactory.getLogger(WorkLogSchedulerJobServiceImpl.class);

    private final SchedulerService schedulerService;
    private final CommonUtils commonUtils;
    private final UserService userService;
    private final WorkLogReconcilationJob workLogReconcilationJob;

    @Inject
    public WorkLogSchedulerJobServiceImpl(@ComponentImport SchedulerService schedulerService, CommonUtils commonUtils,
            UserService userService, WorkLogReconcilationJob workLogReconcilationJob) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
        this.userService = userService;
        this.workLogReconcilationJob = workLogReconcilationJob;
    }

    @Override
    public void createTimeZoneBasedDailyJobs() {
        // Registered before any scheduling, so the jobs scheduled below have a runner to call when
        // they fire.
        schedulerService.registerJobRunner(WorkLogReconcilationJob.getJobRunnerKey(), workLogReconcilationJob);
        // The jobs of time zones no longer in use are dropped with the rest.
        for (JobDetails j : schedulerService.getJobsByJobRunnerKey(WorkLogReconcilationJob.getJobRunnerKey())) {
            schedulerService.unscheduleJob(j.getJobId());
        }
        // The zone list is read fresh on every call; new zones get a job on the next rebuild.
        for (String timeZone : userService.getUserTimeZones()) {
            // A null zone is skipped, since neither the job id nor the TimeZone lookup below can
            // be built from it.
            if (timeZone == null) {
                continue;
            }
            // Example: with plug-in key K, JOB_NAME J and zone Asia/Kolkata the id is
            // "K-J-Asia/Kolkata", so each zone has its own job id.
            JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + JOB_NAME + "-" + timeZone);
            // The cron fields mean second 0, minute 0, hour 1, every day, read in the given zone.
            // TimeZone.getTimeZone falls back to GMT for an id it does not know. The parameters
            // carry the job id and the zone, which the runner reads back under
            // TIMEZONE_PARAM_NAME.
            JobConfig jobConfig = JobConfig.forJobRunnerKey(WorkLogReconcilationJob.getJobRunnerKey())
                    .withSchedule(Schedule.forCronExpression("0 0 1 * * ?", TimeZone.getTimeZone(timeZone)))
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withParameters(ImmutableMap.of(AppJobRunner.UPRAISE_JOB_ID, jobId,
                            WorkLogReconcilationJob.TIMEZONE_PARAM_NAME, timeZone));
            // A scheduling failure for one zone is logged, and the loop goes on with the remaining
            // zones.
            try {
                schedulerService.scheduleJob(jobId, jobConfig);
                logger.info("Successfully scheduled jobId = {}", jobId);
            } catch (SchedulerServiceException e) {
                logger.error("Failed to schedule job for id = {}", jobId, e);
            }
        }
    }
}
