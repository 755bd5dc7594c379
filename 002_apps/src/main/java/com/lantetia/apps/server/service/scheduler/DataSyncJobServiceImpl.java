/*
 * Schedules a single user data sync run across the cluster for a list of groups. The job id is
 * built only from the plugin key, so each call uses the same id. The group list travels to the
 * UserDataSyncJob runner as one comma-separated string parameter. Scheduler failures are logged,
 * not thrown.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.UserDataSyncJob;
import com.lantetia.apps.service.scheduler.DataSyncJobService;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This service class is for initiating asynchronous jobs for data sync 
 *
 */
@Component
public class DataSyncJobServiceImpl implements DataSyncJobService {

	public static final Logger logger = LoggerFactory.getLogger(DataSyncJobServiceImpl.class);

	/**
	 * Injected Dependencies
	 */

	private final SchedulerService schedulerService;
	private final UserDataSyncJob userDataSyncJob;
	private final CommonUtils commonUtils;

	@Inject
	public DataSyncJobServiceImpl(@ComponentImport SchedulerService schedulerService,
			UserDataSyncJob userDataSyncJob, CommonUtils commonUtils){
		this.schedulerService = schedulerService;
		this.userDataSyncJob = userDataSyncJob;
		this.commonUtils = commonUtils;
	}

	@Override
	public void userDataSyncOneTimeJob(Long companyId, List<String> groups) {
		// companyId does not enter the id; for example, key "p" gives
		// "p-user-data-sync-one-time-job" for every company.
		JobId jobId = 
				JobId.of(commonUtils.getPluginKey() + "-" + "user-data-sync-one-time-job");

		// RUN_ONCE_PER_CLUSTER has one node run the job rather than each node.
		RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;

		// groups must not be null, because String.join would then throw outside the caught
		// exception; ["dev", "qa"] becomes "dev, qa". ImmutableMap.of also rejects null values.
		Map<String, Serializable> parameters = ImmutableMap.of(
				"upraiseJobId",   jobId,
				"groupList",   String.join(", ", groups)
				);
		
		JobConfig jobConfig = JobConfig.forJobRunnerKey(UserDataSyncJob.getJobRunnerKey())
				.withRunMode(runMode)
				.withParameters(parameters);

		try {
			// The runner is registered before scheduleJob, so a run that starts at once finds it.
			schedulerService.registerJobRunner(UserDataSyncJob.getJobRunnerKey(), userDataSyncJob);
			schedulerService.scheduleJob(jobId, jobConfig);
			logger.info("Successfully scheduled jobId = {}", jobId);
		} catch (SchedulerServiceException e) {
			logger.error("Failed to schedule job for id = {}", jobId, e);
		}
	}
}
