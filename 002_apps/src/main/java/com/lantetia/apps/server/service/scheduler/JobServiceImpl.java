/*
 * Small helpers over the scheduler: one reports whether a job with a given id is known and
 * runnable, and the other builds plugin-scoped job names.
 */
package com.lantetia.apps.server.service.scheduler;

import com.lantetia.apps.service.scheduler.JobService;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.status.JobDetails;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings({"UnnecessaryLocalVariable", "Convert2Diamond"})
public class JobServiceImpl implements JobService {

    private static Logger logger = LoggerFactory.getLogger(JobServiceImpl.class);

    private final SchedulerService schedulerService;

    private final CommonUtils commonUtils;

    @Inject
    public JobServiceImpl(@ComponentImport SchedulerService schedulerService, CommonUtils commonUtils) {
        this.schedulerService = schedulerService;
        this.commonUtils = commonUtils;
    }

    @Override
    public boolean isJobRunning(String jobName, String groupName) {
        // groupName is unused. jobName becomes the JobId as it is, so callers pass the full name,
        // such as one built by getJobName.
        JobId jobId = JobId.of(jobName);
        boolean jobRunning = false;
        try {
            JobDetails jobDetails = schedulerService.getJobDetails(jobId);
            // isRunnable reports that the scheduler can run the job because its runner is
            // available, so a registered idle job also yields true. An unknown id yields false,
            // and so does any exception.
            if (jobDetails != null && jobDetails.isRunnable()) {
                jobRunning = true;
            }
        } catch (Exception ex) {
            logger.error("Exception in isJobRunning", ex);
        }
        return jobRunning;
    }

    @Override
    public String getJobName(Long companyId, final String name) {
        // companyId is ignored. For the name "x" the result is "<plugin key>-x", the same prefix
        // format the other services use for their job ids.
        return commonUtils.getPluginKey() + "-" + name;
    }

}
