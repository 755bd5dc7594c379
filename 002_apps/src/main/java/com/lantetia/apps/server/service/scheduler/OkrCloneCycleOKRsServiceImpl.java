/*
 * Starts a one-off, cluster-wide job that clones OKRs from one cycle into another. The loose
 * cloneOKRsMap is copied into typed, serializable scheduler parameters. The runner is then
 * registered, and the job is scheduled under an id tied to the target cycle.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.OkrCloneCycleOKRsOneTimeJob;
import com.lantetia.apps.service.scheduler.OkrCloneCycleOKRsService;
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
public class OkrCloneCycleOKRsServiceImpl implements OkrCloneCycleOKRsService {
    public static final Logger logger = LoggerFactory.getLogger(OkrCloneCycleOKRsServiceImpl.class);

    private final SchedulerService schedulerService;
    private final CommonUtils commonUtils;

    /**
     * Field-injected runner that is registered under the clone job's runner key on each call.
     */
    @Inject
    private OkrCloneCycleOKRsOneTimeJob okrCloneCycleOKRsOneTimeJob;

    @Inject
    public OkrCloneCycleOKRsServiceImpl(@ComponentImport SchedulerService schedulerService,
                                              CommonUtils commonUtils) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
    }

    @Override
    public void okrCloneCycleOKRsOneTimeJob(Long companyId, Long loggedInUserId, Map<String, Object> cloneOKRsMap) {
        // Example: with cloneIntoCycle 42 the id ends in "clone-cycle-okrs-one-time-job-42". Two
        // requests for the same target cycle therefore share one id, and the later one replaces
        // the earlier job.
        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "clone-cycle-okrs-one-time-job" + "-" + cloneOKRsMap.get("cloneIntoCycle"));
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        // Each value is cast to the type the job expects, so a map holding an Integer under
        // "cloneIntoCycle" throws ClassCastException here. A missing key or a null loggedInUserId
        // makes the builder throw, because Guava maps reject null values. Either failure happens
        // before anything reaches the scheduler.
        Map<String, Serializable> parameters = new ImmutableMap.Builder<String, java.io.Serializable>()
                .put("loggedInUserId", loggedInUserId)
                .put("cloneIntoCycle", (Long) cloneOKRsMap.get("cloneIntoCycle"))
                .put("cloneFromCycle", (Long) cloneOKRsMap.get("cloneFromCycle"))
                .put("alignments", (Boolean) cloneOKRsMap.get("alignments"))
                .put("comments", (Boolean) cloneOKRsMap.get("comments"))
                .put("keyResults", (Boolean) cloneOKRsMap.get("keyResults"))
                .put("keyResultActions", (Boolean) cloneOKRsMap.get("keyResultActions"))
                .put("keyResultCalculations", (Boolean) cloneOKRsMap.get("keyResultCalculations"))
                .build();
        // Without a schedule the job uses the default single run, starting as soon as the
        // scheduler can.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(OkrCloneCycleOKRsOneTimeJob.getJobRunnerKey())
                .withRunMode(runMode)
                .withParameters(parameters);

        try {
            // The runner is registered before scheduleJob, so a run that starts at once finds it.
            schedulerService.registerJobRunner(OkrCloneCycleOKRsOneTimeJob.getJobRunnerKey(), okrCloneCycleOKRsOneTimeJob);
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId = {}", jobId);

        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = {}", jobId, e);
        }
    }
}
