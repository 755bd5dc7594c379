/*
 * Identity mapping retriever: every ID maps to its own string form. Long IDs go through getLongMap
 * and string IDs through getStringMap, and each call builds a fresh HashMap.
 */
package com.lantetia.apps.backup;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NoJiraMappingRetriever implements JiraMappingRetriever
{
    /** {@inheritDoc} */
    @Override
    public Map<String, String> getUserKeyMappings(final Set<String> userKeys)
    {
        return getStringMap(userKeys);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getIssueIdMappings(final Set<Long> issueIds)
    {
        return getLongMap(issueIds);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getProjectIdMappings(final Set<Long> projectIds)
    {
        return getLongMap(projectIds);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getCustomFieldMappings(final Set<Long> customFieldIds)
    {
        return getLongMap(customFieldIds);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, String> getGroupMappings(final Set<String> groupNames)
    {
        return getStringMap(groupNames);
    }

    /**
     * Each key maps to itself, and a Set holds no duplicates, so the map has one entry per
     * element; a null set throws NullPointerException in the loop.
     */
    private Map<String, String> getStringMap(Set<String> ids)
    {
        final Map<String, String> results = new HashMap<>();

        for (String id : ids)
        {
            results.put(id, id);
        }

        return results;
    }

    private Map<String, String> getLongMap(Set<Long> ids)
    {
        final Map<String, String> results = new HashMap<>();

        for (Long id : ids)
        {
            // Example: 42L becomes both key and value "42"; a null element would throw here.
            String idStr = id.toString();
            results.put(idStr, idStr);
        }

        return results;
    }
}
