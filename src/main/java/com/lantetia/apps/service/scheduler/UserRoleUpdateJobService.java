package com.lantetia.apps.service.scheduler;

/**
 * Schedules user role and group access update jobs.
 */
public interface UserRoleUpdateJobService {

    /** Job Name of User Role Update */
    String JOB_NAME = "user-role-update-onetime-job";
    
    /** Job Name for Group Access Update */
    String GROUP_ACCESS_UPDATE_JOB = "group-access-update-job";
    /**
     * This method creates job for user role update one time.
     * 
     * @param companyId
     * @param settingValue
     */
    void userRoleUpdateOneTimeJob(Long companyId, Boolean settingValue);
    
    /**
     * Schedules a group access update for one company.
     */
    void userGroupAccessUpdateJob(Long companyId);
    

}
