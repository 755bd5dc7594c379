// Stand-in for the scheduler's checked failure when a job cannot be scheduled.
package com.atlassian.scheduler;

public class SchedulerServiceException extends Exception {

    public SchedulerServiceException(String message) {
        super(message);
    }
}
