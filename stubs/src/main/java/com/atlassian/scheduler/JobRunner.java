// Stand-in for the scheduler's job runner: the code a scheduled job runs.
package com.atlassian.scheduler;

public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
