package com.lantetia.apps.backup;

/**
 * Rebuilds stored history JSON for one company, given a user id.
 */
public interface HistoryJsonUpdater
{
    /**
     * Updates the history JSON data for the given company id.
     */
    void updateJson(Long companyId, Long userId);
}
