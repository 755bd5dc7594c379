/*
 * Schedules two one-off jobs, a user role update and a group access update, with the Atlassian
 * scheduler, each run once per cluster. Both methods follow the same order: build a job id from
 * the plugin key, put that JobId into the parameters under "upraiseJobId", register the injected
 * runner under its job class's runner key, then schedule. The "upraiseJobId" value is what
 * BaseAppJobRunner reads and logs when the job runs. A SchedulerServiceException is logged and not
 * rethrown, so callers are not told when scheduling fails.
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

/**
 * Schedules the user role update and group access update jobs.
 *
 */
@Component
public class UserRoleUpdateJobServiceImpl implements UserRoleUpdateJobService {

    public static final Logger logger = LoggerFactory.getLogger(UserRoleUpdateJobServiceImpl.class);

    private final SchedulerService schedulerService;

    private final CommonUtils commonUtils;

    /**
     * Runner instance registered with the scheduler for the role update job; it is injected by
     * field, so it is only set after construction.
     */
    @Inject
    private UserRoleUpdateJob userRoleUpdateJob;

    @Inject
    private UserGroupAccessUpdateJob userGroupAccessUpdateJob;

    @Inject
    public UserRoleUpdateJobServiceImpl(@ComponentImport SchedulerService schedulerService, CommonUtils commonUtils) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
    }

    /**
     * The job id is the same on every call, for example plugin key "k" gives
     * "k-user-role-update-onetime-job".
     */
    public void userRoleUpdateOneTimeJob(Long companyId, Boolean settingValue) {
        String jobIdSuffix = new StringBuilder().append(commonUtils.getPluginKey()).append("-").append("user-role-update-onetime-job").toString();
        JobId jobId = JobId.of(jobIdSuffix);
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        // Guava's ImmutableMap.of rejects null values, so a null settingValue throws
        // NullPointerException here, before the try block. UserRoleUpdateJob reads the flag back
        // under the same "settingValue" key.
        Map<String,Serializable> parameters =  ImmutableMap.of("upraiseJobId", jobId, "settingValue", settingValue);
        // The runner key given here must equal the key used in registerJobRunner below, or the
        // scheduler finds no runner for this config.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(UserRoleUpdateJob.getJobRunnerKey())
                .withRunMode(runMode)
                .withParameters(parameters);

        try {
            // The runner is registered before scheduleJob, so a run that starts at once finds it.
            schedulerService.registerJobRunner(UserRoleUpdateJob.getJobRunnerKey(), userRoleUpdateJob);
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId={}", jobId);

        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = {}", jobId, e);
        }
    }

    @Override
    public void userGroupAccessUpdateJob(Long companyId) {
        // The id is fixed per plugin key, for example "k-group-access-update-job", so every call
        // reuses one job id.
        String jobIdSuffix = new StringBuilder().append(commonUtils.getPluginKey()).append("-").append("group-access-update-job").toString();
        JobId jobId = JobId.of(jobIdSuffix);
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        Map<String,Serializable> parameters =  ImmutableMap.of("upraiseJobId", jobId);
        JobConfig jobConfig = JobConfig.forJobRunnerKey(UserGroupAccessUpdateJob.getJobRunnerKey())
                .withRunMode(runMode)
                .withParameters(parameters);

        try {
            // Registered just before scheduling, in the same order and for the same reason as in
            // the role update method.
            schedulerService.registerJobRunner(UserGroupAccessUpdateJob.getJobRunnerKey(), userGroupAccessUpdateJob);
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId={}", jobId);

        } catch (SchedulerServiceException e) {
            logger.error(String.format("Failed to schedule job for id =%1$s ", jobId), e);
        }
    }

}
