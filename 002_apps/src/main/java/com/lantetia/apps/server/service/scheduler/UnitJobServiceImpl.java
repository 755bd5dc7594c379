/*
 * Schedules the unit-data update as a one-time job that runs as soon as the scheduler can. The
 * three flags and the unit name reach the runner through the job parameters. The job ID is fixed
 * per plugin, so a second call while a job is pending replaces it with the newer parameters. In a
 * cluster, the job runs on one node only.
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

@Component
public class UnitJobServiceImpl implements UnitJobService {

    public static final Logger logger = LoggerFactory.getLogger(UnitJobServiceImpl.class);

    private final SchedulerService schedulerService;

    private final CommonUtils commonUtils;
    
    @Inject
    private UnitDataUpdateJob unitDataUpdateJob;

    @Inject
    public UnitJobServiceImpl(@ComponentImport SchedulerService schedulerService,
    		CommonUtils commonUtils) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
    }
    
    @Override
    public void unitDataUpdateOneTimeJob(Long companyId, boolean oldEnabled, boolean supportMultiUnits, boolean isSkip, String unitName) {
    	
        final String jobIdSuffix = "unit-data-update-one-time-job";
        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + jobIdSuffix);
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        // ImmutableMap.of rejects null values, so a null unitName is mapped to "" and the runner
        // sees an empty string instead; the boolean flags are primitives, are boxed, and are never
        // null.
        Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId, "oldEnabled",oldEnabled , "supportMultiUnits" , supportMultiUnits , "isSkip" , isSkip, "unitName" , unitName == null ? "" : unitName);
        // With no schedule set, the scheduler's default applies, which runs the job once as soon
        // as possible.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(UnitDataUpdateJob.getJobRunnerKey())
                .withRunMode(runMode).withParameters(parameters);

        try {
            // The runner is registered before scheduleJob, so a run that starts at once finds it.
            schedulerService.registerJobRunner(UnitDataUpdateJob.getJobRunnerKey(), unitDataUpdateJob);
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId={}", jobId);
        } catch (SchedulerServiceException e) {
            // A scheduling failure is logged and swallowed, so the caller returns normally either
            // way.
            logger.error("Failed to schedule job for id = {}", jobId, e);
        }
    	
    }

}
