/*
 * Sets up the plugin's background jobs once the plugin itself is enabled. After its properties are
 * set, the bean registers itself with the event publisher and listens for PluginEnabledEvent. When
 * the event carries this plugin's own key, it registers five job runners, asks three services to
 * create their time-zone based jobs, and schedules a repeating issue-cache job. On destroy it
 * stops listening and unregisters the same five runners. Runners are registered first so the jobs
 * created next have a runner to run under.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.OkrIssueCacheJob;
import com.lantetia.apps.server.service.scheduler.job.OkrJiraIssueDailyUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.OkrJqlUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.OkrReminderJob;
import com.lantetia.apps.server.service.scheduler.job.OkrsDailyJob;
import com.lantetia.apps.service.scheduler.OkrJqlUpdateService;
import com.lantetia.apps.service.scheduler.OkrReminderService;
import com.lantetia.apps.service.scheduler.OkrSchedulerService;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class OkrJobLauncher implements InitializingBean, DisposableBean {

    private Logger logger = LoggerFactory.getLogger(OkrJobLauncher.class);

    private final EventPublisher eventPublisher;

    private final SchedulerService atlSchedulerService;

    private final CommonUtils commonUtils;

    private final OkrJqlUpdateService jqlSchedulerService;

    private final OkrJqlUpdateJob  jqlUpdateJob;

    private final OkrReminderJob   reminderJob;

    private final OkrReminderService reminderService;

    private final OkrsDailyJob dailyJob;

    private final OkrSchedulerService okrSchedularService;

    private final OkrIssueCacheJob okrIssueCacheJob;

    private final OkrJiraIssueDailyUpdateJob okrJiraIssueDailyUpdateJob;

    @Inject
    public OkrJobLauncher(@ComponentImport EventPublisher eventPublisher,
                          @ComponentImport SchedulerService atlSchedulerService,
                          CommonUtils commonUtils,
                          OkrJqlUpdateService jqlSchedulerService,
                          OkrJqlUpdateJob        jqlUpdateJob,
                          OkrReminderJob reminderJob,
                          OkrReminderService reminderService,
                          OkrsDailyJob dailyJob,
                          OkrSchedulerService okrSchedularService,
                          OkrIssueCacheJob okrIssueCacheJob,
                          OkrJiraIssueDailyUpdateJob okrJiraIssueDailyUpdateJob) {
        this.eventPublisher = eventPublisher;
        this.atlSchedulerService = atlSchedulerService;
        this.commonUtils = commonUtils;
        this.jqlSchedulerService = jqlSchedulerService;
        this.jqlUpdateJob        = jqlUpdateJob;
        this.reminderJob = reminderJob;
        this.reminderService = reminderService;
        this.dailyJob = dailyJob;
        this.okrSchedularService = okrSchedularService;
        this.okrIssueCacheJob = okrIssueCacheJob;
        this.okrJiraIssueDailyUpdateJob = okrJiraIssueDailyUpdateJob;
    }


    /**
     * Unregisters from events before removing runners, so an enable event handled during shutdown
     * cannot register them again afterwards. Only runners are removed; the jobs scheduled in
     * onPluginEnabled are not unscheduled here.
     */
    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
        unregisterJobRunners();
    }

    /**
     * Registration waits until injection is complete, so eventPublisher is set before any event
     * can arrive.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    /**
     * Enable events for every plugin in the host reach this method; the key check below limits the
     * work to this plugin's own event.
     */
    @EventListener
    public void onPluginEnabled(final PluginEnabledEvent event) {

        final String key = event.getPlugin().getKey();
        if (key.equals( commonUtils.getPluginKey())) {

                // All five steps share one try, so an exception skips the steps after it. For
                // example, a failure in createTimeZoneBasedJobs leaves the reminder, scheduler and
                // cache jobs uncreated, while the runners already registered stay registered.
                try {
                    registerJobRunners();
                    // Unschedules and recreates the JQL and Jira issue cron jobs, so re-enabling
                    // replaces them rather than adding copies.
                    jqlSchedulerService.createTimeZoneBasedJobs();
                    reminderService.createTimeZoneBasedDailyJobs();
                    okrSchedularService.createTimeZoneBasedDailyJobs();
                    scheduleOkrIssueCacheJob();

                }catch (Exception e) {
                    logger.error("Exception while inserting on install initial data", e);
                }

        }
    }



    /**
     * Schedules the issue-cache job under a fixed id built from the plugin key.
     */
    private void scheduleOkrIssueCacheJob() {
        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "okr-issue-cache-job");
        Map<String, Serializable>  parameters = ImmutableMap.<String, Serializable>of("upraiseJobId", jobId);
        // RUN_LOCALLY jobs are not persisted and run on the node that scheduled them, so on a
        // cluster each node that handles the enable event keeps its own cache job.
        RunMode runMode    = RunMode.RUN_LOCALLY;;
        // 10800000 ms = 3 × 60 × 60 × 1000; the null first-run time means the first run starts as
        // soon as possible.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrIssueCacheJob.getJobRunnerKey())
                .withSchedule(Schedule.forInterval(10800000L, null)) // every 3 hours
                .withRunMode(runMode)
                .withParameters(parameters);

        try {
            atlSchedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId={}", jobId);
        } catch (SchedulerServiceException sse) {
            logger.error("Unable to create okrIssueCacheJob", sse);
        }
    }


    /**
     * Each key comes from the job class's static getJobRunnerKey, and unregisterJobRunners uses
     * the same keys. The OkrJiraIssueDailyUpdateJob runner backs the issue job that
     * OkrJqlUpdateServiceImpl.createJiraIsueJob schedules. The issue-properties and clone-cycle
     * runners are not registered here; their services register them on each call.
     */
    private void              registerJobRunners() {
        atlSchedulerService.registerJobRunner(OkrJqlUpdateJob.getJobRunnerKey(), jqlUpdateJob);
        atlSchedulerService.registerJobRunner(OkrReminderJob.getJobRunnerKey(), reminderJob);
        atlSchedulerService.registerJobRunner(OkrsDailyJob.getJobRunnerKey(), dailyJob);
        atlSchedulerService.registerJobRunner(OkrIssueCacheJob.getJobRunnerKey(), okrIssueCacheJob);
        atlSchedulerService.registerJobRunner(OkrJiraIssueDailyUpdateJob.getJobRunnerKey(), okrJiraIssueDailyUpdateJob);
    }

    /**
     * Each call is independent and keyed the same way as in registerJobRunners, so the order
     * differs without effect.
     */
    private void              unregisterJobRunners() {
        atlSchedulerService.unregisterJobRunner(OkrIssueCacheJob.getJobRunnerKey());
        atlSchedulerService.unregisterJobRunner(OkrJqlUpdateJob.getJobRunnerKey());
        atlSchedulerService.unregisterJobRunner(OkrReminderJob.getJobRunnerKey());
        atlSchedulerService.unregisterJobRunner(OkrsDailyJob.getJobRunnerKey());
        atlSchedulerService.unregisterJobRunner(OkrJiraIssueDailyUpdateJob.getJobRunnerKey());
    }

}
