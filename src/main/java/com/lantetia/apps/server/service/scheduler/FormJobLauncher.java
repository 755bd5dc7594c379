/*
 * Ties the plugin's recurring jobs to its lifecycle. Once Spring has built the bean, it listens on
 * the event publisher. When the enabled plugin is this one, it registers the three recurring job
 * runners and then asks the distribution scheduler service to rebuild the instance-level,
 * per-time-zone and form reminder jobs, in that order. On destroy it stops listening and removes
 * those same three runners.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.DistributionDailyInstanceLevelJob;
import com.lantetia.apps.server.service.scheduler.job.DistributionDailyJob;
import com.lantetia.apps.server.service.scheduler.job.FormReminderJob;
import com.lantetia.apps.service.scheduler.DistributionSchedulerService;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class FormJobLauncher implements InitializingBean, DisposableBean {

    private Logger logger = LoggerFactory.getLogger(FormJobLauncher.class);

    private final EventPublisher eventPublisher ;
    private final SchedulerService atlSchedulerService;
    private final CommonUtils commonUtils ;

    private final DistributionSchedulerService schedulerService;

    private final DistributionDailyInstanceLevelJob dailyJob ;
    private final DistributionDailyJob distDailyJob;
    private final FormReminderJob formReminderJob;

    @Inject
    public FormJobLauncher(@ComponentImport EventPublisher eventPublisher,
                             @ComponentImport SchedulerService atlSchedulerService,
                             CommonUtils commonUtils,
                             DistributionSchedulerService schedulerService,
                             DistributionDailyInstanceLevelJob dailyJob,
                             DistributionDailyJob distDailyJob,
                             FormReminderJob formReminderJob){
        this.eventPublisher = eventPublisher ;
        this.atlSchedulerService=atlSchedulerService;
        this.commonUtils = commonUtils;
        this.schedulerService = schedulerService;
        this.dailyJob = dailyJob;
        this.distDailyJob = distDailyJob;
        this.formReminderJob = formReminderJob ;
    }

    /**
     * The listener is unregistered first, so no later enable event can register the runners again
     * after they are removed.
     */
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
        unregisterJobRunners();
    }

    /**
     * Spring calls this after construction, and until then no plugin-enabled event reaches this
     * bean.
     */
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    @EventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        // This event fires for every plugin enabled in the host, so only events carrying this
        // plugin's key go further.
        String key = event.getPlugin().getKey();
        if (key.equals(commonUtils.getPluginKey())) {
            try {
                // Runners are registered before any job is scheduled, so each recurring job has a
                // runner when it fires. A throw in any step skips the steps after it and is only
                // logged.
                registerJobRunners();
                schedulerService.createInstanceLevelTZBasedJobs();
                schedulerService.createTimeZoneBasedDailyJobs();
                schedulerService.createFormReminderJobs();
            }
            catch (Throwable e) {
                logger.error("Exception while inserting on install initial data",e);
            }
        }
    }


    /**
     * Each runner key is bound to its injected job instance.
     */
    private void registerJobRunners(){
        atlSchedulerService.registerJobRunner(DistributionDailyInstanceLevelJob.getJobRunnerKey(), dailyJob);
        atlSchedulerService.registerJobRunner(DistributionDailyJob.getJobRunnerKey(), distDailyJob);
        atlSchedulerService.registerJobRunner(FormReminderJob.getJobRunnerKey(), formReminderJob);
    }

    /**
     * Uses the same three keys as registerJobRunners.
     */
    private void unregisterJobRunners(){
        atlSchedulerService.unregisterJobRunner(DistributionDailyInstanceLevelJob.getJobRunnerKey());
        atlSchedulerService.unregisterJobRunner(DistributionDailyJob.getJobRunnerKey());
        atlSchedulerService.unregisterJobRunner(FormReminderJob.getJobRunnerKey());
    }

}
