package com.lantetia.apps.service.scheduler;

public interface HrmsSyncService {

    /**
     * Name of the recurring HRMS sync job; the one-time job uses a separate name so the two stay
     * distinct.
     */
    String JOB_NAME = "hrms-sync-job";

    String HRMS_SYNC_ONE_TIME_JOB_NAME = "hrms-sync-onetime-job";

    /**
     * This method will create Time Zone Based Daily Jobs for HRMS Sync
     */
    void createTimeZoneBasedDailyJobs();

    /**
     * This method will create Trigger for HRMS Sync Job to be run on timeZone based.
     * 
     * @param companyId
     * @param timeZone
     */
    void addTriggers(Long companyId, String timeZone);

    /**
     * This method creates job for HRMS Sync one time basis.
     * 
     * @param companyId
     * @param fileName
     * @param hrmsSyncType
     */
    void hrmsSyncOneTimeJob(Long companyId, String fileName, Integer hrmsSyncType);

    /**
     * This method will create a Time Zone Based Daily Job for HRMS Sync
     * 
     * @param companyId
     * @param timeZone
     */
    void createTimeZoneBasedDailyJob(Long companyId, String timeZone);
}
