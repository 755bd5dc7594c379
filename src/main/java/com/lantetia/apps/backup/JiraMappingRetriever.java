package com.lantetia.apps.backup;

import java.util.Map;
import java.util.Set;

/**
 * Each method returns a map keyed by the given ids as strings. NoJiraMappingRetriever maps each id
 * to itself.
 */
public interface JiraMappingRetriever
{
    /** Jira user mapping retrieval. */
    Map<String, String> getUserKeyMappings(Set<String> userKeys);

    /** Jira issue mapping retrieval. */
    Map<String, String> getIssueIdMappings(Set<Long> ids);

    /** Jira project mapping retrieval. */
    Map<String, String> getProjectIdMappings(Set<Long> ids);

    /** Custom field mappings. */
    Map<String, String> getCustomFieldMappings(Set<Long> ids);

    /** Group mappings. */
    Map<String, String> getGroupMappings(Set<String> ids);
}
