/*
 * Keeps one reminder job per distinct value that DateFormatter.getTimeZoneTime gives for the
 * users' time zones, each firing daily in a representative zone. createTimeZoneBasedDailyJobs
 * collects the users' zones and keeps one zone per computed value. It then removes every existing
 * reminder job and creates one job per kept zone through createTimeZoneBasedDailyJob. The zone
 * string is passed as a job parameter, so the runner receives the zone each run is for.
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
                                  CommonUtils commonUtils,
                                  UserService userService) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
        this.userService = userService;

    }

    @Override
    public void                  createTimeZoneBasedDailyJobs() {

        Set<String> userTimeZones = userService.getUserTimeZones();

        Map<String, String> map = new HashMap<>();

        for (String timeZone: userTimeZones) {

            // Null zones are skipped, so they produce no job.
            if (timeZone != null) {
                String result = DateFormatter.getTimeZoneTime(timeZone);
                // The first zone seen for each computed value is kept and later ones are dropped,
                // so the representative can depend on the set's iteration order.
                if (! map.containsKey(result)) {
                    map.put(result, timeZone);
                }
            }
        }

        // Any Throwable while listing or unscheduling old jobs is swallowed, and job creation
        // below still runs. The null-and-empty check only guards the loop.
        try {
            List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(OkrReminderJob.getJobRunnerKey());
            if ((oldJobs != null) && (! oldJobs.isEmpty())) {

                for (JobDetails j :   oldJobs) {
                    schedulerService.unscheduleJob(j.getJobId());
                }
            }

        } catch  (Throwable e) {

        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            // The key is not read by the callee; it recomputes the same suffix from the zone
            // string.
            createTimeZoneBasedDailyJob(entry.getKey(), entry.getValue());
        }
    }

    /**
     * key is not read; the id suffix is recomputed from value.
     */
    public void                  createTimeZoneBasedDailyJob(String key, String value) {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad zone string
        // still yields a job firing in GMT.
        TimeZone timeZone      = TimeZone.getTimeZone(value);
        String   jobIdSuffix   = DateFormatter.getTimeZoneTime(value);
        JobId   jobId         = JobId.of(commonUtils.getPluginKey() + "-" + "okr-reminder-job" + "-" + jobIdSuffix);
        RunMode runMode       = RunMode.RUN_ONCE_PER_CLUSTER;
        Schedule forCronExpression  = Schedule.forCronExpression("0 30 6 * * ?", timeZone); //6:30 AM
        // ImmutableMap.of rejects nulls, so value must be non-null; the caller filters nulls
        // before calling.
        Map<String, Serializable>  parameters    = ImmutableMap.<String, Serializable>of("upraiseJobId", jobId,
                "timezone", value);
        JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrReminderJob.getJobRunnerKey())
                .withSchedule(forCronExpression)
                .withRunMode(runMode)
                .withParameters(parameters);


        // Looks up an existing job under the new id; when one is found, the code unschedules a
        // second id built from a fixed prefix and the same suffix, not jobId itself.
        JobDetails existing = schedulerService.getJobDetails(jobId);

        if (existing != null) {
            logger.info("We will be replacing an existing job with jobId=" + jobId + ": " + existing);
            // Any failure in this unscheduling is swallowed, so scheduling below still goes ahead.
            try {
                final String OLD_JOB_ID_PREFIX = "Upraise job for id - ";
                JobId                      oldJobId      = JobId.of(OLD_JOB_ID_PREFIX + jobIdSuffix);

                //unschedule old job
                schedulerService.unscheduleJob(oldJobId);

            } catch ( Throwable e ) {

            }
        }

        // A scheduling failure is logged with its stack trace and not rethrown, so the loop in
        // createTimeZoneBasedDailyJobs continues with the next zone.
        try {
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId=" + jobId);
        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = " + jobId, e);
        }

    }




}
