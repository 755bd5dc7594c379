package com.lantetia.apps.service.scheduler;

/**
 * Creates and removes scheduled jobs; the constants below are the job and trigger names it uses.
 */
public interface SchedulerService {

	
    static final String TIMEZONE_UPDATE_JOB_NAME = "timezone-update-job";

    /**
     * Trigger name is distinct from the job name so the trigger can be deleted on its own.
     */
    static final String TIMEZONE_UPDATE_JOB_WEEKLY_TRIGGER = "timezone-update-job-weekly";
    
    static final String JIRA_GROUP_SYNC_JOB_NAME = "jira-group-sync-job";
    
    static final String JIRA_GROUP_ACCESS_SYNC_JOB_NAME ="jira-group-access-sync-job";
    
    /**
     * The name mixes an underscore and hyphens; lookups must match it exactly.
     */
    static final String PERSONAL_DATA_REPORTING_JOB_NAME = "personal_data-reporting-job";
    
    static final String PERSONAL_DATA_REPORTING_JOB_WEEKLY_TRIGGER = "personal_data-reporting-job-weekly";
    
    /**
     * This method will create the timezone update job
     */
    void createTimeZoneUpdateJob();
    
    /**
     * This method will create Time Zone Based Daily Jobs
     */
    void createGroupSyncTimeZoneBasedDailyJobs();
 
    /**
     * This method creates Jira Group Access Sync  jobs on daily basis 
     */
    void createGroupAccessSyncDailyJobs();
    
    /**
     * This method creates a one-time job syncing team members with Jira groups
     * 
     * @param companyId
     * @param teamId 
     */
    void teamGroupSyncOneTimeJob(Long companyId,Long teamId);
    
    /**
     * This method creates the personal data reporting job
     */
    void createPersonalDataReportingJob();

    /**
     * Deletes job from given job name and group
     * 
     * @param jobName
     * @param jobGroup
     */
    void deleteJob(String jobName, String jobGroup);

    /**
     * Deletes trigger from given trigger name
     * 
     * @param triggerName
     */
    void deleteTrigger(String triggerName);

    /**
     * Notifications related interface
     * 
     * @param companyId
     * @param timeZone
     */
    void addTriggers(Long companyId, String timeZone);
	
}
