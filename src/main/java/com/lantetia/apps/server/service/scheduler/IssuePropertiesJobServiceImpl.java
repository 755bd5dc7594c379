/*
 * Schedules one unscheduled run of the issue-properties update job through the Atlassian
 * scheduler, passing the caller's account id to the runner as a job parameter. The job id is the
 * plugin key plus a fixed suffix, so every call targets the same id. The runner bean is registered
 * on each call just before scheduling, and a scheduling failure is logged, not thrown to the
 * caller.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.server.service.scheduler.job.IssuePropertiesUpdateJob;
import com.lantetia.apps.service.scheduler.IssuePropertiesJobService;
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
public class IssuePropertiesJobServiceImpl implements IssuePropertiesJobService {

    public static final Logger logger = LoggerFactory.getLogger(IssuePropertiesJobServiceImpl.class);

    private final SchedulerService schedulerService;


    private final CommonUtils commonUtils;

    /**
     * Field-injected, so the container fills it in after the constructor runs, unlike the two
     * constructor-injected fields.
     */
    @Inject
    private IssuePropertiesUpdateJob issuePropertiesUpdateJob;


    @Inject
    public IssuePropertiesJobServiceImpl(@ComponentImport SchedulerService schedulerService, CommonUtils commonUtils) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
    }


    /**
     * companyId is not read; the caller gets no signal when scheduling fails, only a log entry.
     */
    public void               issuePropertiesUpdateOneTimeJob(Long companyId, String loggedInUserAccountId)    {
        JobId                      jobId         = JobId.of(commonUtils.getPluginKey() + "-" + "issue-properties-update-one-time-job");
        RunMode runMode       = RunMode.RUN_ONCE_PER_CLUSTER;
        // ImmutableMap.of rejects null values, so a null loggedInUserAccountId throws
        // NullPointerException here, before the try block.
        Map<String, Serializable> parameters    = ImmutableMap.of("upraiseJobId",jobId,
                "loggedInUserAccountId",loggedInUserAccountId);

        // With no withSchedule call the config keeps the library's default schedule, a single run
        // as soon as possible.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(IssuePropertiesUpdateJob.getJobRunnerKey())
                .withRunMode(runMode)
                .withParameters(parameters);


        try {
            // The runner is registered before scheduleJob, so a run that starts at once finds it.
            schedulerService.registerJobRunner(IssuePropertiesUpdateJob.getJobRunnerKey(), issuePropertiesUpdateJob);
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId={}", jobId);
        } catch (SchedulerServiceException e) {
            // The exception is the last argument after the placeholder value, so SLF4J logs its
            // stack trace.
            logger.error("Failed to schedule job for id = {}", jobId, e);
        }
    }
}
