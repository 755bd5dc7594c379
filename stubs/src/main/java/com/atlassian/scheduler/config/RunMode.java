// Stand-in for the scheduler's run mode; in this single process both modes run the job once here.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_LOCALLY, RUN_ONCE_PER_CLUSTER
}
