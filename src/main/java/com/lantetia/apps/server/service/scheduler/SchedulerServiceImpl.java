/*
 * Implements the app's scheduler interface on top of the Atlassian SchedulerService. Only the team
 * group sync method has a body; every other operation returns without acting. The team id is part
 * of that job's id, so separate teams get separate jobs, while a repeat request for the same team
 * replaces the earlier job under its id. The runner is registered before scheduling, and failures
 * are logged.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.TeamGroupSyncOneTimeJob;
import com.lantetia.apps.service.scheduler.SchedulerService;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 *
 * Service layer implementation to configure the Schedulers
 *
 */
@Component
public class SchedulerServiceImpl implements SchedulerService {

	private static Logger logger = LoggerFactory.getLogger(SchedulerServiceImpl.class);
	/**
	 * Fully qualified because this class's own interface is also named SchedulerService.
	 */
	private final com.atlassian.scheduler.SchedulerService atlsSchedulerService;

	private final CommonUtils commonUtils;

	/**
	 * One time job objects
	 */

	@Inject
	private TeamGroupSyncOneTimeJob teamGruoupSyncOneTimeJob;

	@Inject
	public SchedulerServiceImpl(
			@ComponentImport com.atlassian.scheduler.SchedulerService atlsSchedulerService,
			final CommonUtils commonUtils) {
		super();
		this.atlsSchedulerService = atlsSchedulerService;
		this.commonUtils = commonUtils;
	}

	@Override
	public void createTimeZoneUpdateJob() {
	}

	@Override
	public void createGroupSyncTimeZoneBasedDailyJobs() {
	}

	@Override
	public void createGroupAccessSyncDailyJobs() {
	}

	@Override
	public void teamGroupSyncOneTimeJob(Long companyId, Long teamId) {

		// unique id for the schedule job for non recurring jobs
		JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "team-group-sync-one-time-job" + "-" + teamId);

		// Only run the job on one cluster node.
		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

		// ImmutableMap.of rejects null values, so a null teamId throws NullPointerException before
		// the try is reached.
		final Map<String, Serializable> params = ImmutableMap.of(AppJobRunner.UPRAISE_JOB_ID, jobId, "teamId", teamId);

		// With no schedule set, the job runs once, as soon as the scheduler can start it.
		JobConfig jobConfig = JobConfig.forJobRunnerKey(TeamGroupSyncOneTimeJob.getJobRunnerKey()).withRunMode(runMode)
				.withParameters(params);

		try {
			// The runner is registered before scheduleJob, so a run that starts at once finds it.
			atlsSchedulerService.registerJobRunner(TeamGroupSyncOneTimeJob.getJobRunnerKey(),
					teamGruoupSyncOneTimeJob);
			// A job already stored under this team's id is replaced, not duplicated.
			atlsSchedulerService.scheduleJob(jobId, jobConfig);
			logger.info("Successfully scheduled jobId = {}", jobId);
		} catch (SchedulerServiceException e) {
			logger.error("Failed to schedule job for id = {}", jobId, e);
		}

	}

	@Override
	public void createPersonalDataReportingJob() {
	}

	@Override
	public void deleteJob(String jobName, String jobGroup) {
	}

	@Override
	public void deleteTrigger(String triggerName) {
	}

	@Override
	public void addTriggers(Long companyId, String timeZone) {

	}

}
