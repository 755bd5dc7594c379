// Stand-in for the scheduler's run request: hands the job's config to its runner.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;

public class JobRunnerRequest {

    private final JobConfig jobConfig;

    public JobRunnerRequest(JobConfig jobConfig) {
        this.jobConfig = jobConfig;
    }

    public JobConfig getJobConfig() {
        return jobConfig;
    }
}
