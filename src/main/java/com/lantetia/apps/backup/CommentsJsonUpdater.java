package com.lantetia.apps.backup;

/**
 * Rebuilds stored comment JSON for one company, given a user id.
 */
public interface CommentsJsonUpdater
{
    /**
     * Updates the comments JSON data for the given company id.
     */
    void updateJson(Long companyId, Long userId);
}
