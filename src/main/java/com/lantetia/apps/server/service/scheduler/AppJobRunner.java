package com.lantetia.apps.server.service.scheduler;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

/**
 * Interface to trigger the job run
 * 
 *
 */
public interface AppJobRunner extends JobRunner {
    
    /**
     * Parameter key under which each job carries its own JobId.
     */
    public static final String UPRAISE_JOB_ID = "upraiseJobId";

    /**
     * This method does the actual processing of the job
     * @param request
     * @return
     */
    JobRunnerResponse processJob(JobRunnerRequest request);
    

}
