/*
 * Schedules a single run of the unit data update job and passes the three flags and the unit name
 * as job parameters. The job id is fixed per plugin key, so every call shares one id, and a new
 * call replaces any job already stored under it. The runner is registered before scheduling, so a
 * run that starts at once can find it. Scheduling failures are logged, not thrown.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.UnitDataUpdateJob;
import com.lantetia.apps.service.scheduler.UnitJobService;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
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
 * Service to trigger the scheduler job to update unit data
 *
 */
@Component
public class UnitJobServiceImpl implements UnitJobService {

	public static final Logger logger = LoggerFactory.getLogger(UnitJobServiceImpl.class);

	private final SchedulerService schedulerService;
	
	private final CommonUtils commonUtils;
	
	@Inject
	private UnitDataUpdateJob unitDataUpdateJob;

	@Inject
	public UnitJobServiceImpl(@ComponentImport SchedulerService schedulerService, final CommonUtils commonUtils) {
		this.schedulerService = schedulerService;
		this.commonUtils = commonUtils;
	}

	@Override
	public void unitDataUpdateOneTimeJob(Long companyId, boolean oldEnabled, boolean supportMultiUnits, boolean isSkip, String unitName) {
		// unique id for the schedule job for non recurring jobs
		JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "unit-data-update-one-time-job");

		// Only run the job on one cluster node.
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
      
		// A null unitName becomes "" because ImmutableMap.of rejects null values; the boolean
		// flags are autoboxed and cannot be null.
		final Map<String,Serializable> params = ImmutableMap.of(AppJobRunner.UPRAISE_JOB_ID, jobId, "oldEnabled", oldEnabled, "supportMultiUnits", supportMultiUnits, "isSkip", isSkip, "unitName", unitName == null ? "" : unitName);
		// With no schedule set, the job runs once, as soon as the scheduler can start it.
		JobConfig jobConfig = JobConfig.forJobRunnerKey(UnitDataUpdateJob.getJobRunnerKey())
                .withRunMode(runMode)
                .withParameters(params);

		try {
			// The runner is registered before scheduleJob, so a run that starts at once finds it.
			schedulerService.registerJobRunner(UnitDataUpdateJob.getJobRunnerKey(), unitDataUpdateJob);
			// Because the id is fixed, this replaces any job already stored under it.
			schedulerService.scheduleJob(jobId, jobConfig);
			logger.info("Successfully scheduled jobId={}", jobId);
		} catch (SchedulerServiceException e) {
			logger.error("Failed to schedule job for id = {}", jobId, e);
		}
	}
}
