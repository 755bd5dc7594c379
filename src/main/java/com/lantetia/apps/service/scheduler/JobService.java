package com.lantetia.apps.service.scheduler;

/**
 * Queries the state and naming of scheduled jobs.
 */
public interface JobService {

    /**
     * Check whether a job is running
     * 
     * @param jobName
     * @param jobGroup
     * @return true if job is running, false otherwise
     */
    boolean isJobRunning(String jobName, String jobGroup);

    /**
     * Returns job name for the given company and timezone combination
     * 
     * @param companyId
     * @param jobName
     * @return the job name
     */
    String getJobName(Long companyId, String jobName);

}
