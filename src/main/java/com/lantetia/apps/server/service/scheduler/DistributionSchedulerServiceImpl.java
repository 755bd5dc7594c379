/*
 * Schedules this plugin's recurring and one-time jobs with the Atlassian scheduler. The three bulk
 * create methods first unschedule every job under their runner key and then schedule fresh cron
 * jobs. These are one daily job per distinct user time-zone value, one instance-level daily job
 * and one form reminder job, the last two in the Jira default zone. One-time jobs for a single
 * distribution fire once, 15 to just under 25 seconds after the call, and their runner is
 * registered only after scheduling succeeds. Every job id starts with the plugin key, and every
 * job runs on one node per cluster.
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

@Component
public class DistributionSchedulerServiceImpl implements DistributionSchedulerService {

    private static final Logger logger = LoggerFactory.getLogger(DistributionSchedulerServiceImpl.class);

    private final CommonUtils commonUtils;
    private final SchedulerService schedulerService;
    private final UserService userService;
    private final WorkflowEntryCreationOneTimeJob wJob;

    private final DistributionDailyInstanceLevelJob dDIJob;
    private final DistUsersOpenCloseOneTimeJob distUsersOpenCloseJob;

    /**
     * Base wait before a one-time job first runs. A random 0 to 9999 ms jitter bounded by
     * MAX_JITTER is added, giving 15 to just under 25 seconds.
     */
    private static final int MIN_DELAY = 15000; //ms
    private static final Random RANDOM = new Random();
    private static final int MAX_JITTER = 10000; //ms
    private final JiraServerUtil jiraServerUtil;

    @Inject
    public DistributionSchedulerServiceImpl(@ComponentImport SchedulerService schedulerService,
                                  UserService userService,
                                  CommonUtils commonUtils,
                                  WorkflowEntryCreationOneTimeJob wJob,
                                  DistributionDailyInstanceLevelJob dDIJob,
                                  DistUsersOpenCloseOneTimeJob distUsersOpenCloseJob,
                                  JiraServerUtil jiraServerUtil
    ){
        this.schedulerService = schedulerService;
        this.userService = userService;
        this.commonUtils = commonUtils;
        this.wJob = wJob;
        this.dDIJob = dDIJob;
        this.distUsersOpenCloseJob = distUsersOpenCloseJob;
        this.jiraServerUtil = jiraServerUtil;
    }

    /**
     * Schedules the daily distribution job for one zone, firing at 00:01:00 there. The id ends
     * with DateFormatter.getTimeZoneTime(tzId), so zones with the same value share one id and a
     * later call replaces the earlier job. An unknown tzId makes TimeZone.getTimeZone fall back to
     * GMT for the schedule, while the raw id still goes into the parameters.
     */
    public void createTimeZoneBasedDailyJob(String tzId) {
        final TimeZone timeZone = TimeZone.getTimeZone(tzId);
        String jobIdSuffix = DateFormatter.getTimeZoneTime(tzId);
        final JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "distribution-job"+ "-" + jobIdSuffix);

        final RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

        final Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId, "timezone", tzId);

        // The cron is seconds-first: second 0, minute 1, hour 0, every day, evaluated in the given
        // zone.
        final Schedule forCronExpression = Schedule.forCronExpression("0 1 0 * * ?", timeZone);
        final JobConfig jobConfig = JobConfig.forJobRunnerKey(DistributionDailyJob.getJobRunnerKey())
                .withSchedule(forCronExpression)
                .withRunMode(runMode)
                .withParameters(parameters);

        // If the new id is already in use, a job under the older prefixed id with the same suffix
        // is also removed, and any error from that is ignored. The existing job itself is replaced
        // by scheduleJob below.
        JobDetails existing = schedulerService.getJobDetails(jobId);
        if (existing != null) {
            logger.info("We will be replacing an existing job with jobId=" + jobId + ": " + existing);
            try {
                final String OLD_JOB_ID_PREFIX = "Upraise job for id - ";
                final JobId oldJobId = JobId.of(OLD_JOB_ID_PREFIX +jobIdSuffix);
                schedulerService.unscheduleJob(oldJobId);
            } catch (Throwable e) {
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
    public void createTimeZoneBasedDailyJobs() {
        Set<String> userTimeZones = userService.getUserTimeZones();
        Map<String,String> map = new HashMap<>(); // hour info and respective timezone
        // Null zones are skipped. For each getTimeZoneTime result, only the first zone met while
        // iterating the set keeps the slot, so two zones yielding the same value produce a single
        // job under the first zone.
        for (String timeZone : userTimeZones){
            if(timeZone != null) {
                String result = DateFormatter.getTimeZoneTime(timeZone);
                if (!map.containsKey(result)) {
                    map.put(result, timeZone);
                }
            }
        }

        // Errors while listing or unscheduling old jobs are caught and dropped, so the new jobs
        // are still scheduled even if some old ones remain.
        try {
            List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(DistributionDailyJob.getJobRunnerKey());
            if(oldJobs!=null && !oldJobs.isEmpty()){
                for(JobDetails j : oldJobs){
                    schedulerService.unscheduleJob(j.getJobId());
                }
            }
        } catch (Throwable e){
        }

        for(Map.Entry<String,String> entry : map.entrySet())
        {
            createTimeZoneBasedDailyJob(entry.getValue());
        }
    }

    @Override
    public void createInstanceLevelTZBasedJobs(){
        createInstanceTimeZoneBasedJob(null, null, null);
    }

    /**
     * Replaces all instance-level daily jobs with a single one that fires at 00:01:00 in the Jira
     * default zone. Its id suffix and its timezone parameter both come from that zone.
     */
    public void createInstanceTimeZoneBasedJob(String tzTime, String tz, Long companyId) {
        try {
            // Clearing every job under this runner key means that, when unscheduling succeeds,
            // only the new job remains, even if the default zone has changed since the last run.
            final List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(DistributionDailyInstanceLevelJob.getJobRunnerKey());
            if(CollectionUtils.isNotEmpty(oldJobs)) {
                for (JobDetails j : oldJobs) {
                    schedulerService.unscheduleJob(j.getJobId());
                }
            }
        }catch (Exception e){
        }
        TimeZone timeZone =  jiraServerUtil.getJiraDefaultTz();
        String timeZoneTime = DateFormatter.getTimeZoneTime(timeZone.getID());
        String jobIdSuffix = timeZoneTime;

        final JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "distribution-instance-job"+ "-" + jobIdSuffix);

        final RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

        final Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId, "timezone", timeZone.getID());

        final Schedule forCronExpression = Schedule.forCronExpression("0 1 0 * * ?", timeZone);
        final JobConfig jobConfig = JobConfig.forJobRunnerKey(DistributionDailyInstanceLevelJob.getJobRunnerKey())
                .withSchedule(forCronExpression)
                .withRunMode(runMode)
                .withParameters(parameters);
        scheduleJob(jobId, jobConfig, jobIdSuffix);
    }

    /**
     * Shared final step. If jobId already exists, it also removes a job under the older prefixed
     * id with the same suffix and ignores any error from that. It then schedules jobId, which
     * replaces the existing job, and logs success or failure without rethrowing.
     */
    private void scheduleJob(JobId jobId, JobConfig jobConfig, String jobIdSuffix){
        JobDetails existing = schedulerService.getJobDetails(jobId);
        if (existing != null) {
            logger.info("We will be replacing an existing job with jobId = {} : {}", jobId, existing);
            try {
                final String oldJobIdPrefix = "Upraise job for id - ";
                final JobId oldJobId = JobId.of(oldJobIdPrefix +jobIdSuffix);
                schedulerService.unscheduleJob(oldJobId);
            } catch (Exception e) {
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
    public void createFormReminderJobs(){
        try {
            final List<JobDetails> oldJobs = schedulerService.getJobsByJobRunnerKey(FormReminderJob.getJobRunnerKey());
            if(CollectionUtils.isNotEmpty(oldJobs)) {
                for (JobDetails j : oldJobs) {
                    schedulerService.unscheduleJob(j.getJobId());
                }
            }
        }catch (Exception e){
        }
        TimeZone timeZone =  jiraServerUtil.getJiraDefaultTz();
        String tzTime = DateFormatter.getTimeZoneTime(timeZone.getID());
        String jobIdSuffix = tzTime;

        final JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "form-reminder-job"+ "-" + jobIdSuffix);

        final RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

        final Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId, "timezone", timeZone.getID());

        final Schedule forCronExpression = Schedule.forCronExpression("0 0 7 * * ?", timeZone);
        final JobConfig jobConfig = JobConfig.forJobRunnerKey(FormReminderJob.getJobRunnerKey())
                .withSchedule(forCronExpression)
                .withRunMode(runMode)
                .withParameters(parameters);
        scheduleJob(jobId, jobConfig, jobIdSuffix);
    }

    /**
     * Schedules a single run of workflow entry creation. The id ends with distributionId, so a
     * repeat call for the same distribution replaces a job that has not yet fired.
     */
    public void workflowEntryCreationOneTimeJob(final Long companyId, final Long distributionId, final Long userId){

        // jitter lies between 0 and 9999; for example, 4200 gives a first run 15000 + 4200 = 19200
        // ms from now.
        int jitter = RANDOM.nextInt(MAX_JITTER);
        // An interval of 0 makes the Atlassian scheduler run the job only once.
        long intervalInMillis = 0;
        final Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

        final JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "workflow-entry-creation-onetime-job"+ "-" + distributionId);

        final RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

        final Schedule forInterval = Schedule.forInterval(intervalInMillis, firstRun);
        // ImmutableMap rejects null values, so a null distributionId or userId throws
        // NullPointerException before anything is scheduled.
        final JobConfig jobConfig = JobConfig.forJobRunnerKey(WorkflowEntryCreationOneTimeJob.getJobRunnerKey())
                .withSchedule(forInterval)
                .withRunMode(runMode)
                .withParameters(ImmutableMap.of("upraiseJobId", jobId, "distId", distributionId, "userId", userId));

        try {
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId = {}", jobId);
            // The runner is registered only after scheduling succeeds, and again on every call.
            // The first run is still at least 15 s away.
            schedulerService.registerJobRunner(WorkflowEntryCreationOneTimeJob.getJobRunnerKey(), wJob);

        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = {}", jobId, e);
        }
    }

    /**
     * Queues a one-time open-close job whose parameters carry isClose false and an openTill date.
     */
    public void openDistributionUsersOneTimeJob(final Long companyId, final Long distId,
                                    final Date openTillDate, final String accountId) {

        // Open and close jobs for the same distribution share this id, so a later open or close
        // call replaces one that is still pending.
        final JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "distribution-user-open-close-onetime-job"+ "-" + distId);
        // A null accountId or openTillDate makes ImmutableMap throw NullPointerException.
        final Map<String, Serializable> dataMap = ImmutableMap.of("upraiseJobId", jobId,
                "distId", distId,
                "accountId", accountId,
                "openTill", openTillDate,
                "isClose", false);
        scheduleOpenCloseJob(dataMap, jobId);
    }

    /**
     * Common one-time scheduling for open and close requests. The first run is 15 to 25 s away and
     * the interval is 0, so the job fires once with the parameters as given. The runner is
     * registered once scheduling succeeds.
     */
    private void scheduleOpenCloseJob(final Map<String, Serializable> dataMap,
                                                 final JobId jobId) {

        int jitter = RANDOM.nextInt(MAX_JITTER);
        long intervalInMillis = 0;
        final Date firstRun = new Date(System.currentTimeMillis() + MIN_DELAY + jitter);

        final RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

        final Schedule forInterval = Schedule.forInterval(intervalInMillis, firstRun);
        final JobConfig jobConfig = JobConfig.forJobRunnerKey(DistUsersOpenCloseOneTimeJob.getJobRunnerKey())
                .withSchedule(forInterval)
                .withRunMode(runMode)
                .withParameters(dataMap);

        try {
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId = {}", jobId);
            schedulerService.registerJobRunner(DistUsersOpenCloseOneTimeJob.getJobRunnerKey(), distUsersOpenCloseJob);

        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = {}", jobId, e);
        }

    }

    /**
     * Differs from the open call only in isClose true and in having no openTill entry.
     */
    public void closeDistributionUsersOneTimeJob(final Long companyId, final Long distId, final String accountId) {
        final JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "distribution-user-open-close-onetime-job"+ "-" + distId);
        final Map<String, Serializable> dataMap = ImmutableMap.of("upraiseJobId", jobId,
                "distId", distId,
                "accountId", accountId,
                "isClose", true);

        scheduleOpenCloseJob(dataMap, jobId);
    }

    public void addDistributionInstanceJobFromOnInstall(Long companyId, String timeZone) {
    }

}
