package com.lantetia.apps.service.scheduler;

/**
 * Schedules one-off unit data updates; the arguments are passed through to the running job.
 */
public interface UnitJobService {

    /**
     * This method creates job for unit data update one time.
     * 
     * @param companyId
     * @param oldEnabled
     * @param supportMultiUnits
     * @param isSkip
     * @param unitName
     */
    void unitDataUpdateOneTimeJob(Long companyId, boolean oldEnabled, boolean supportMultiUnits, boolean isSkip,
            String unitName);

}
