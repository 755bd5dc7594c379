/*
 * Schedules one run of the cycle-cloning job and hands it the source cycle, the target cycle, the
 * requesting user and five Boolean flags taken from the caller's loose cloneOKRsMap. Each value is
 * cast to its expected type and packed into the job parameters. The target cycle also ends the job
 * id, so calls for different target cycles get distinct ids while a repeat call for the same
 * target reuses one. The runner is registered right before scheduling, and scheduling failures are
 * only logged.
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

    @Inject
    private OkrCloneCycleOKRsOneTimeJob okrCloneCycleOKRsOneTimeJob;


    @Inject
    public OkrCloneCycleOKRsServiceImpl(@ComponentImport SchedulerService schedulerService, CommonUtils commonUtils) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
    }

    /**
     * companyId is not read. cloneOKRsMap must hold cloneIntoCycle and cloneFromCycle as Long and
     * the five flags as Boolean: a value of another type fails with ClassCastException, and a
     * missing one gives null, which the Guava builder rejects with NullPointerException; both
     * happen outside the try, so they reach the caller.
     */
    public void             okrCloneCycleOKRsOneTimeJob(Long companyId, Long loggedInUserId, Map<String, Object> cloneOKRsMap)   {
        // For example, cloneIntoCycle 42 gives "<pluginKey>-clone-cycle-okrs-one-time-job-42";
        // string concatenation would render a missing value as "null".
        JobId  jobId    = JobId.of(commonUtils.getPluginKey() + "-" +
                "clone-cycle-okrs-one-time-job" + "-" + cloneOKRsMap.get("cloneIntoCycle") );

        RunMode runMode      = RunMode.RUN_ONCE_PER_CLUSTER;

        // The raw Builder leaves the assignment unchecked. The keys here are all distinct, and
        // Guava's build() throws on a repeated key, so any key added later must be new.
        Map<String, Serializable> parameters = new ImmutableMap.Builder()
                .put("loggedInUserId",loggedInUserId)
                .put("cloneIntoCycle", (Long) cloneOKRsMap.get("cloneIntoCycle"))
                .put("cloneFromCycle", (Long) cloneOKRsMap.get("cloneFromCycle"))
                .put("alignments", (Boolean)  cloneOKRsMap.get("alignments"))
                .put("comments", (Boolean)  cloneOKRsMap.get("comments"))
                .put("keyResults",(Boolean) cloneOKRsMap.get("keyResults") )
                .put("keyResultActions", (Boolean) cloneOKRsMap.get("keyResultActions"))
                .put("keyResultCalculations",(Boolean)  cloneOKRsMap.get("keyResultCalculations"))
                .build();

        // No schedule is set, so this is a single run as soon as possible.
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
