/*
 * Keeps one daily OKR reminder job for each group of user time zones. createTimeZoneBasedDailyJobs
 * collects users' time zones and groups them by the value DateFormatter.getTimeZoneTime gives for
 * each. It then removes every existing reminder job and schedules one job per group through
 * createTimeZoneBasedDailyJob. Each job fires at 06:30 local time in its group's representative
 * zone.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.OkrReminderJob;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.scheduler.OkrReminderService;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrReminderServiceImpl implements OkrReminderService {
    private static final Logger logger = LoggerFactory.getLogger(OkrReminderServiceImpl.class);

    private final CommonUtils commonUtils;
    private final SchedulerService schedulerService;
    private final UserService userService;

    @Inject
    public OkrReminderServiceImpl(@ComponentImport SchedulerService schedulerService,
                                  CommonUtils commonUtils, UserService userService) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
        this.userService = userService;
    }


    @Override
    public void createTimeZoneBasedDailyJobs() {
        // delete old job if any
        Set<String> userTimeZones = userService.getUserTimeZones();
        // Maps each getTimeZoneTime result to the first zone ID seen with it, so zones sharing a
        // result get a single job. Which zone represents a group depends on the set's iteration
        // order.
        Map<String, String> map = new HashMap<>();
        for (String timeZone : userTimeZones) {
            // Null entries are skipped, since they name no zone to schedule for.
            if(timeZone != null) {
                String result = DateFormatter.getTimeZoneTime(timeZone);
                if (map.containsKey(result)) {
                } else {
                    map.put(result, timeZone);
                }
            }
        }
        try {
            // All reminder jobs are dropped before the new ones are scheduled, so groups that no
            // longer have users lose their job. Errors here are ignored and scheduling continues.
            List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(OkrReminderJob.getJobRunnerKey());
            if (oldJobs == null || oldJobs.isEmpty()) {
            } else {
                for (JobDetails j : oldJobs) {
                    schedulerService.unscheduleJob(j.getJobId());
                }
            }
        } catch (Throwable e) {}
        for (Map.Entry<String, String> entry : map.entrySet()) {
            createTimeZoneBasedDailyJob(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public void createTimeZoneBasedDailyJob(final String key, final String value) {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown value
        // schedules the job on GMT.
        TimeZone timeZone = TimeZone.getTimeZone(value);
        String jobIdSuffix = DateFormatter.getTimeZoneTime(value);
        // The suffix gives each group a distinct id, and a repeat call for the same group replaces
        // its job instead of adding another.
        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "okr-reminder-job" + "-" + jobIdSuffix);
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        // Quartz fields are second 0, minute 30 and hour 6: one run at 06:30 each day in the zone
        // above.
        Schedule forCronExpression = Schedule.forCronExpression("0 30 6 * * ?", timeZone);
        // The zone ID is passed along to each run of the job as the "timezone" parameter.
        Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId, "timezone", value);
        @SuppressWarnings("UnnecessaryLocalVariable")
        JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrReminderJob.getJobRunnerKey())
                .withSchedule(forCronExpression)
                .withRunMode(runMode)
                .withParameters(parameters);
        JobDetails existing = schedulerService.getJobDetails(jobId);
        if (existing != null) {
            logger.info("We will be replacing an existing job with jobId=" + jobId + ": " + existing);

            try {
                // just in case to clear we are running old style job as well
                final String OLD_JOB_ID_PREFIX = "Upraise job for id - ";
                // Old-style ids are the prefix followed by the same suffix, and a failed removal
                // is ignored.
                final JobId oldJobId = JobId.of(OLD_JOB_ID_PREFIX + jobIdSuffix);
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
}
