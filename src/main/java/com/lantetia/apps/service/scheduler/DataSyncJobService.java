package com.lantetia.apps.service.scheduler;

import java.util.List;

/**
 * Schedules one-off user data sync runs.
 */
public interface DataSyncJobService {

    /**
     * This method creates job for data sync one time basis.
     * 
     * @param companyId
     * @param groups
     */
    void userDataSyncOneTimeJob(Long companyId, List<String> groups);

}
