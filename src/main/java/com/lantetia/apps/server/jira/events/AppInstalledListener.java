package com.lantetia.apps.server.jira.events;

import com.lantetia.apps.server.service.scheduler.job.HrmsSyncJob;
import com.lantetia.apps.server.service.scheduler.job.InitSetupJob;
import com.lantetia.apps.service.common.StartupService;
import com.lantetia.apps.service.scheduler.HrmsSyncService;
import com.lantetia.apps.service.scheduler.WorkLogSchedulerJobService;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginUninstallingEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * This class receives the plugin lifecycle events. The call to the method onPluginEnabled happens after
 * Spring initialization of the bean takes place
 * 
 */
@Component
public class AppInstalledListener implements InitializingBean, DisposableBean {

	/** The logger. */
	private Logger logger = LoggerFactory.getLogger(AppInstalledListener.class);

	/** The event publisher. */
	private final EventPublisher eventPublisher;

	/** The common utils. */
	private final CommonUtils commonUtils;

	/** The scheduler service. */
	private final SchedulerService schedulerService;

	/** The init setup job. */
	private final InitSetupJob initSetupJob;

	/** The hrms schedule service. */
	private final HrmsSyncService hrmsSyncService;

	/** The hrms sync job. */
	private final HrmsSyncJob hrmsSyncJob;

	/** The startup service. */
	private final StartupService startupService;

	/** The work log reconciliation schedule service. */
	private final WorkLogSchedulerJobService workLogSchedulerJobService;

	/**
	 * Instantiates a new app installed listener.
	 * 
	 * @param eventPublisher
	 *            the event publisher
	 * @param commonUtils
	 *            the common utils
	 * @param schedulerService
	 *            the scheduler service
	 * @param initSetupJob
	 *            the init setup job
	 * @param hrmsSyncService
	 *            the hrms schedule service
	 * @param hrmsSyncJob
	 *            the hrms sync job
	 * @param startupService
	 *            the startup service
	 * @param workLogSchedulerJobService
	 *            the work log reconciliation schedule service
	 */
	@Inject
	public AppInstalledListener(@ComponentImport final EventPublisher eventPublisher, final CommonUtils commonUtils,
			final SchedulerService schedulerService, final InitSetupJob initSetupJob,
			final HrmsSyncService hrmsSyncService, final HrmsSyncJob hrmsSyncJob,
			final StartupService startupService, final WorkLogSchedulerJobService workLogSchedulerJobService) {
		this.eventPublisher = eventPublisher;
		this.commonUtils = commonUtils;
		this.schedulerService = schedulerService;
		this.initSetupJob = initSetupJob;
		this.hrmsSyncService = hrmsSyncService;
		this.hrmsSyncJob = hrmsSyncJob;
		this.startupService = startupService;
		this.workLogSchedulerJobService = workLogSchedulerJobService;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.DisposableBean#destroy()
	 */
	public void destroy() throws Exception {
		// Unregistering from events first stops a late enable event from registering runners that
		// are then left behind.
		eventPublisher.unregister(this);
		unregisterJobRunners();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() throws Exception {
		// The listener receives events only after this registration, so the plugin enable event is
		// handled after Spring has built the bean.
		eventPublisher.register(this);
	}

	/**
	 * On plugin enabled.
	 * 
	 * @param event
	 *            the event
	 */
	@EventListener
	public void onPluginEnabled(PluginEnabledEvent event) {
		// if plugin key is same as the current plugin key
		final String key = event.getPlugin().getKey();
		// Enable events fire for every plugin in the host; only this plugin's own key triggers
		// setup.
		if (key.equals(commonUtils.getPluginKey())) {
			// register the job runners to be used later
			registerJobRunners();
			try {
				// One node in a cluster runs the setup job, not every node that sees the enable
				// event.
				final RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
				// Runs once about five seconds after enabling, giving the plugin time to finish
				// starting before setup runs.
				final JobConfig jobConfig = JobConfig.forJobRunnerKey(InitSetupJob.getJobRunnerKey())
						.withSchedule(Schedule.runOnce(new Date(System.currentTimeMillis() + 5000L)))
						.withRunMode(runMode);
				// A fixed job id per plugin key, so each enable schedules the same job id again
				// instead of adding a new one.
				final JobId jobId = JobId.of(commonUtils.getPluginKey() + "-INIT_SETUP");
				schedulerService.scheduleJob(jobId, jobConfig);
				// add periodic timezone based hrms sync
				hrmsSyncService.createTimeZoneBasedDailyJobs();
				// add the time zone based work log reconciliation
				workLogSchedulerJobService.createTimeZoneBasedDailyJobs();
			} catch (final SchedulerServiceException sse) {
				// A scheduling failure is only logged; the plugin stays enabled without the setup
				// job or the daily sync jobs if it failed first.
				logger.error("Unable to create scheduled job to initialize the app setup", sse);
			}
		}
	}

	/**
	 * On plugin uninstalled.
	 * 
	 * @param event
	 *            the event
	 */
	@EventListener
	public void onPluginUninstalled(PluginUninstallingEvent event) {
	}

	/**
	 * On plugin disabled.
	 * 
	 * @param event
	 *            the event
	 */
	@EventListener
	public void onPluginDisabled(PluginDisablingEvent event) {
		// Jobs are deleted on disabling, not only on uninstall; the uninstall handler does
		// nothing.
		if (event.getPlugin().getKey().equals(commonUtils.getPluginKey())) {
			startupService.deleteAllJobsOnUnInstalled(null);
		}
	}

	/**
	 * Register job runners.
	 */
	private void registerJobRunners() {
		// register the setup and sync jobs
		schedulerService.registerJobRunner(InitSetupJob.getJobRunnerKey(), initSetupJob);
		// Runners must be registered before any job that uses their keys is scheduled, or the
		// scheduler has no runner to call.
		schedulerService.registerJobRunner(HrmsSyncJob.getJobRunnerKey(), hrmsSyncJob);
	}

	/**
	 * Unregister job runners.
	 */
	private void unregisterJobRunners() {
		schedulerService.unregisterJobRunner(InitSetupJob.getJobRunnerKey());
		schedulerService.unregisterJobRunner(HrmsSyncJob.getJobRunnerKey());
	}
}
