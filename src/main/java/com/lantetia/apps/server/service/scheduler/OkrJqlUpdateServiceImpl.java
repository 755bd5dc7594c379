/*
 * Creates two cluster-wide cron jobs in the Jira default time zone, one for JQL progress updates
 * and one for Jira issue progress updates. The JQL job's cron comes from a stored setting when its
 * value is not blank and otherwise from a built-in default; the issue job's cron is fixed. Each
 * create method first unschedules every job under its runner key and then schedules one job under
 * a fixed id, so repeated calls, such as one on each plugin enable, replace jobs rather than add
 * them. Scheduling errors are logged, not thrown.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.server.service.scheduler.job.OkrJiraIssueDailyUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.OkrJqlUpdateJob;
import com.lantetia.apps.server.util.JiraServerUtil;
import com.lantetia.apps.service.scheduler.OkrJqlUpdateService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.SettingsEnum;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.TimeZone;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrJqlUpdateServiceImpl implements OkrJqlUpdateService {

    private static final Logger logger = LoggerFactory.getLogger(OkrJqlUpdateServiceImpl.class);

    private final CommonUtils commonUtils;

    private final SchedulerService schedulerService;

    private final SettingService settingService;


    private static final int MIN_DELAY = 15000;

    private static final Random RANDOM = new Random();

    private static final int MAX_JITTER = 10000;


    private final JiraServerUtil  jiraServerUtil;


    @Inject
    public OkrJqlUpdateServiceImpl(@ComponentImport SchedulerService schedulerService,
                                   CommonUtils commonUtils,
                                   SettingService settingService,
                                   JiraServerUtil jiraServerUtil) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
        this.settingService = settingService;
        this.jiraServerUtil = jiraServerUtil;
    }

    @Override
    public void                  createTimeZoneBasedJobs() {
        Optional<Setting> cronSettingOpt =  settingService.findByKey(null, SettingsEnum.JQL_CRON_EXPRESSION.getSetting());
        String                     cronExp      = "0 0 0/6 ? * * *"; // default is 4X a day at 0,6,12,18 hrs
        String                     jiraIssueCron=  "0 45 0 * * ?"; // daily at 00:45

        // An absent setting, or a value that is null, empty or only whitespace, keeps the default;
        // a stored value is passed on as is and is not checked here.
        if (cronSettingOpt.isPresent()) {
            Setting cronSetting = cronSettingOpt.get();
            if ( StringUtils.isNotBlank( cronSetting.getValue())) {
                cronExp =  cronSetting.getValue();
            }
        }
        // tz and companyId are passed as null; neither create method reads them.
        createTimeZoneBasedJob(null, cronExp, null);
        createJiraIsueJob(null, jiraIssueCron, null);

    }


    /**
     * tz and companyId are not read; the zone always comes from getJiraDefaultTz, and the fixed id
     * allows one JQL job per instance.
     */
    public void createTimeZoneBasedJob(String tz, String cron, Long companyId) {


        TimeZone timeZone= jiraServerUtil.getJiraDefaultTz();

        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "okr-jql-progress-update-instance-job");
        RunMode runMode    = RunMode.RUN_ONCE_PER_CLUSTER;
        Map<String, Serializable>  parameters = ImmutableMap.<String, Serializable>of("upraiseJobId", jobId);
        // The cron fires in the Jira default zone, so the default expression runs at 00:00, 06:00,
        // 12:00 and 18:00 of that zone.
        Schedule forCronExpression = Schedule.forCronExpression(cron, timeZone);
        JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrJqlUpdateJob.getJobRunnerKey())
                .withSchedule(forCronExpression)
                .withRunMode(runMode)
                .withParameters(parameters);


        // Removes every job under this runner key, including any under ids other than the one
        // below. This step is outside the try, so an error here propagates to the caller.
        List<JobDetails> existingJobs = schedulerService.getJobsByJobRunnerKey(OkrJqlUpdateJob.getJobRunnerKey());

        for (JobDetails jd : existingJobs) {
            schedulerService.unscheduleJob(jd.getJobId());
        }

        // If scheduling fails, the unscheduling above has already run, so no JQL job remains and
        // only the log entry records it.
        try {
            schedulerService.scheduleJob(jobId, jobConfig);
        } catch (SchedulerServiceException e) {
            logger.error(String.format( "Failed to schedule job for id = %s", jobId), e);
        }

    }


    /**
     * Same pattern as createTimeZoneBasedJob, with the caller's cron (daily at 00:45 from
     * createTimeZoneBasedJobs) and the issue-update runner key; tz and companyId are not read.
     */
    public void createJiraIsueJob(String tz, String cron, Long companyId) {
        TimeZone timeZone= jiraServerUtil.getJiraDefaultTz();
        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" +"okr-issue-progress-update-instance-job");
        RunMode runMode    = RunMode.RUN_ONCE_PER_CLUSTER;
        Map<String, Serializable>  parameters = ImmutableMap.<String, Serializable>of("upraiseJobId", jobId);
        Schedule forCronExpression = Schedule.forCronExpression(cron, timeZone);
        JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrJiraIssueDailyUpdateJob.getJobRunnerKey())
                .withSchedule(forCronExpression)
                .withRunMode(runMode)
                .withParameters(parameters);


        // Clears all issue-update jobs first, so a failed scheduleJob below leaves none scheduled.
        List<JobDetails> existingJobs = schedulerService.getJobsByJobRunnerKey(OkrJiraIssueDailyUpdateJob.getJobRunnerKey());

        for (JobDetails jd : existingJobs) {
            schedulerService.unscheduleJob(jd.getJobId());
        }

        try {
            schedulerService.scheduleJob(jobId, jobConfig);
        } catch (SchedulerServiceException e) {
            logger.error(String.format( "Failed to schedule Jira issue job for id = %s", jobId), e);
        }
    }


    public void addJobsFromOnInstall(Long companyId, String timeZone) {

    }
}
