package com.lantetia.apps.service.scheduler;

/**
 * Schedules daily worklog reconciliation per timezone.
 */
public interface WorkLogSchedulerJobService {

    /** Job Name of Reconcile User Worklog Data */
    String JOB_NAME = "user-worklog-reconcilation-job";

    /**
     * This method will create Time Zone Based Daily Jobs for Reconcile User Worklog Data
     */
    void createTimeZoneBasedDailyJobs();

}
