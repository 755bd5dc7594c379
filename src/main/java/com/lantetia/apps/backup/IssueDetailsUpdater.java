package com.lantetia.apps.backup;

/**
 * Refreshes issue details for one company and project.
 */
public interface IssueDetailsUpdater
{
    /**
     * Updates all the issue details with the given company ID and the project ID.
     */
    void updateAllIssueDetails(Long companyId, Long projectId);
}
