// Stand-in for the scheduler's job status: id, runner key, parameters, and whether its runner is registered.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.io.Serializable;
import java.util.Map;

/**
 * Lacks the host's schedule, run mode and next run time.
 */
public class JobDetails {

    private final JobId jobId;
    private final JobRunnerKey jobRunnerKey;
    private final boolean runnable;
    private final Map<String, Serializable> parameters;

    public JobDetails(JobId jobId, JobRunnerKey jobRunnerKey, boolean runnable, Map<String, Serializable> parameters) {
        this.jobId = jobId;
        this.jobRunnerKey = jobRunnerKey;
        this.runnable = runnable;
        this.parameters = parameters;
    }

    public JobId getJobId() {
        return jobId;
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Map<String, Serializable> getParameters() {
        return parameters;
    }

    public boolean isRunnable() {
        return runnable;
    }

    @Override
    public String toString() {
        return "JobDetails[" + jobId + ", " + jobRunnerKey + ", runnable=" + runnable + "]";
    }
}
