/*
 * Schedules a single cluster-wide run of the issue-properties update job on behalf of one user,
 * passing the user's account id and the job's own id as parameters. The runner is registered with
 * the scheduler and then the job is scheduled under a fixed id, and both steps share one error
 * handler that only logs.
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

    @Inject
    private IssuePropertiesUpdateJob issuePropertiesUpdateJob;

    @Inject
    public IssuePropertiesJobServiceImpl(@ComponentImport SchedulerService schedulerService,
                                              CommonUtils commonUtils) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
    }


    @Override
    public void issuePropertiesUpdateOneTimeJob(Long companyId, String loggedInUserAccountId) {
        // The id has no per-call part and companyId is unused. A second request made before the
        // first job is gone therefore replaces it, because scheduleJob overwrites a job with the
        // same id.
        JobId jobId = JobId.of(commonUtils.getPluginKey() + "-" + "issue-properties-update-one-time-job");
        RunMode runMode = RunMode.RUN_ONCE_PER_CLUSTER;
        // loggedInUserAccountId must not be null, since ImmutableMap.of rejects null values.
        Map<String, Serializable> parameters = ImmutableMap.of("upraiseJobId", jobId, "loggedInUserAccountId", loggedInUserAccountId);
        // No schedule is set, so the config keeps the library default of a single run as soon as
        // possible.
        JobConfig jobConfig = JobConfig.forJobRunnerKey(IssuePropertiesUpdateJob.getJobRunnerKey())
                .withRunMode(runMode)
                .withParameters(parameters);

        try {
            // The runner is registered before scheduleJob, so a run that starts at once finds it.
            schedulerService.registerJobRunner(IssuePropertiesUpdateJob.getJobRunnerKey(), issuePropertiesUpdateJob);
            schedulerService.scheduleJob(jobId, jobConfig);
            logger.info("Successfully scheduled jobId={}", jobId);

        } catch (SchedulerServiceException e) {
            logger.error("Failed to schedule job for id = {}", jobId, e);
        }
    }

}
