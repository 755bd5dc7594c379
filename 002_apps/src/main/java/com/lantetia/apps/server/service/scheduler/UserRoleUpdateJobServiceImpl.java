/*
 * Schedules two one-time jobs, a user-role update and a group-access update, through the Atlassian
 * scheduler. Each method registers its runner bean, then schedules a job with no explicit
 * schedule, so the job runs once as soon as possible on one cluster node. Both job IDs are fixed
 * per plugin, so a repeat call replaces a pending job of the same kind. The JobId itself travels
 * in the parameters under "upraiseJobId", and the role update also carries the setting value.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.UserGroupAccessUpdateJob;
import com.lantetia.apps.server.service.scheduler.job.UserRoleUpdateJob;
import com.lantetia.apps.service.scheduler.UserRoleUpdateJobService;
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

@Component
public class UserRoleUpdateJobServiceImpl implements UserRoleUpdateJobService {

    public static final Logger logger = LoggerFactory.getLogger(UserRoleUpdateJobServiceImpl.class);

    private final SchedulerService schedulerService;

    private final CommonUtils commonUtils;
    
    @Inject
    private UserRoleUpdateJob userRoleUpdateJob;
    
    @Inject
    private UserGroupAccessUpdateJob userGroupAccessUpdateJob;

    @Inject
    public UserRoleUpdateJobServiceImpl(@ComponentImport SchedulerService schedulerService,
    		CommonUtils commonUtils) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
    }
    
    @Override
	public void userRoleUpdateOneTimeJob(Long companyId, Boolean settingValue) {
    	
        // Despite its name, this variable holds the full ID string,
        // "<pluginKey>-user-role-update-onetime-job".
        final String jobIdSuffix = commonUtils.getPluginKey() + "-" + "user-role-update-onetime-job";
        JobId jobId = JobId.of(jobIdSuffix);
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        // ImmutableMap.of rejects null values, so a null settingValue throws NullPointerException
        // before the runner is registered or the job is scheduled.
        Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId,  "settingValue", settingValue);
        JobConfig jobConfig = JobConfig.forJobRunnerKey(UserRoleUpdateJob.getJobRunnerKey())
                .withRunMode(runMode).withParameters(parameters);

        try {
            // The runner is registered before scheduleJob, so a run that starts at once finds it.
            schedulerService.registerJobRunner(UserRoleUpdateJob.getJobRunnerKey(), userRoleUpdateJob);
            // If a role update is still pending, this call replaces it, so the latest settingValue
            // is the one the runner receives.
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId={}", jobId);
        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = {}", jobId, e);
        }
    	
    }
    
    @Override
	public void userGroupAccessUpdateJob(Long companyId) {
    	
        final String jobIdSuffix = commonUtils.getPluginKey() + "-" + "group-access-update-job";
        JobId jobId = JobId.of(jobIdSuffix);
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        // This job gets no input apart from its own JobId.
        Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId);
        JobConfig jobConfig = JobConfig.forJobRunnerKey(UserGroupAccessUpdateJob.getJobRunnerKey())
                .withRunMode(runMode).withParameters(parameters);

        try {
            // The runner is registered before scheduleJob, so a run that starts at once finds it.
            schedulerService.registerJobRunner(UserGroupAccessUpdateJob.getJobRunnerKey(), userGroupAccessUpdateJob);
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId={}", jobId);
        } catch (SchedulerServiceException e) {
            // String.format builds the message eagerly, for example "Failed to schedule job for id
            // =<id> ", and the exception is passed separately so its stack trace is logged.
            logger.error(String.format("Failed to schedule job for id =%1$s ",jobId), e);
        }
    	
    }

}
