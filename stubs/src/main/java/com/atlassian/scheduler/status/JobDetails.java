// Stand-in for the scheduler's job status: id, runner key, and whether its runner is registered.
package com.atlassian.scheduler.status;

import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

public class JobDetails {

    private final JobId jobId;
    private final JobRunnerKey jobRunnerKey;
    private final boolean runnable;

    public JobDetails(JobId jobId, JobRunnerKey jobRunnerKey, boolean runnable) {
        this.jobId = jobId;
        this.jobRunnerKey = jobRunnerKey;
        this.runnable = runnable;
    }

    public JobId getJobId() {
        return jobId;
    }

    public boolean isRunnable() {
        return runnable;
    }

    @Override
    public String toString() {
        return "JobDetails[" + jobId + ", " + jobRunnerKey + ", runnable=" + runnable + "]";
    }
}
