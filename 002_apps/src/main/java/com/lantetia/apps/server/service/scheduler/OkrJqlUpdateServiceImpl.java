/*
 * Keeps two recurring cluster-wide jobs for OKR progress: a JQL job on a cron read from settings
 * and an issue job at a fixed nightly time. createTimeZoneBasedJobs chooses both cron expressions
 * and hands each to its create method. Each create method removes every job under its runner key,
 * then schedules a single fixed-id job in the Jira default time zone.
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
    private final JiraServerUtil jiraServerUtil;

    @Inject
    public OkrJqlUpdateServiceImpl(@ComponentImport SchedulerService schedulerService,
                                   CommonUtils commonUtils, SettingService settingService,
                                   JiraServerUtil jiraServerUtil) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
        this.settingService = settingService;
        this.jiraServerUtil = jiraServerUtil;
    }

    @Override
    public void createTimeZoneBasedJobs() {

        // fetch jql cron from setting
        final Optional<Setting> cronSettingOpt = settingService.findByKey(null, SettingsEnum.JQL_CRON_EXPRESSION.getSetting());
        final String cronExp;
        // The issue job cron has Quartz fields second 0, minute 45 and hour 0, giving one run at
        // 00:45 each day.
        final String jiraIssueCron = "0 45 0 * * ?";
        // A stored value is used only if it is present and not blank; an empty or whitespace value
        // falls back to the default.
        if(cronSettingOpt.isPresent() && StringUtils.isNotBlank(cronSettingOpt.get().getValue())) {
            final Setting cronSetting = cronSettingOpt.get();
            cronExp = cronSetting.getValue();
        } else {
            // The default has second 0, minute 0 and hours 0/6, meaning every 6 hours from
            // midnight: runs at 00:00, 06:00, 12:00 and 18:00.
            cronExp = "0 0 0/6 ? * * *";
        }
        // Passing null for tz and companyId has no effect, because both create methods ignore
        // those arguments.
        createTimeZoneBasedJob(null, cronExp, null);
        createJiraIsueJob(null, jiraIssueCron, null);
    }

    @Override
    public void createTimeZoneBasedJob(final String tz, final String cron, final Long companyId) {

        // The time zone always comes from Jira's default; the tz argument is not used.
        final TimeZone timeZone = jiraServerUtil.getJiraDefaultTz();
        // The id is fixed, so every call targets the same job.
        final JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "okr-jql-progress-update-instance-job");

        final RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        final Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId);
        @SuppressWarnings("UnnecessaryLocalVariable") final JobConfig jobConfig;

        final Schedule forCronExpression = Schedule.forCronExpression(cron, timeZone);
        jobConfig = JobConfig.forJobRunnerKey(OkrJqlUpdateJob.getJobRunnerKey())
                .withSchedule(forCronExpression)
                .withRunMode(runMode)
                .withParameters(parameters);

        // All jobs under the JQL runner key are removed first, whatever their ids, so older ids do
        // not keep running beside the new one. Because removal comes before scheduling, a failed
        // scheduleJob leaves no JQL job at all.
        final List<JobDetails> existingJobs = schedulerService.getJobsByJobRunnerKey(OkrJqlUpdateJob.getJobRunnerKey());
        for(JobDetails jd : existingJobs) {
            schedulerService.unscheduleJob(jd.getJobId());
        }

        try {
            schedulerService.scheduleJob(jobId, jobConfig);

        } catch (SchedulerServiceException e) {
            // A failure is logged, not rethrown, so createTimeZoneBasedJobs still goes on to
            // create the issue job.
            logger.error(String.format("Failed to schedule job for id = %s", jobId), e);
        }
    }

    @Override
    public void createJiraIsueJob(final String tz, final String cron, final Long companyId) {

        // The steps match createTimeZoneBasedJob, but with its own fixed id and the
        // OkrJiraIssueDailyUpdateJob runner key, so its removal loop touches only jobs of that
        // runner key.
        final TimeZone timeZone = jiraServerUtil.getJiraDefaultTz();
        final JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "okr-issue-progress-update-instance-job");

        final RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        final Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId);
        @SuppressWarnings("UnnecessaryLocalVariable") final JobConfig jobConfig;

        final Schedule forCronExpression = Schedule.forCronExpression(cron, timeZone);
        jobConfig = JobConfig.forJobRunnerKey(OkrJiraIssueDailyUpdateJob.getJobRunnerKey())
                .withSchedule(forCronExpression)
                .withRunMode(runMode)
                .withParameters(parameters);

        // Removing by runner key clears earlier issue jobs under any id. As with the JQL job, a
        // failed schedule afterwards leaves none.
        final List<JobDetails> existingJobs = schedulerService.getJobsByJobRunnerKey(OkrJiraIssueDailyUpdateJob.getJobRunnerKey());
        for(JobDetails jd : existingJobs) {
            schedulerService.unscheduleJob(jd.getJobId());
        }

        try {
            schedulerService.scheduleJob(jobId, jobConfig);

        } catch (SchedulerServiceException e) {
            logger.error(String.format("Failed to schedule Jira issue job for id = %s", jobId), e);
        }
    }

    @SuppressWarnings({"Convert2Diamond", "UnusedDeclaration"})
    @Override
    public void addJobsFromOnInstall(final Long companyId, final String timeZone) {
    }
}
