package com.lantetia.apps.backup.importer;

import java.util.Map;

/**
 * Imports the Jira entity mappings of a backup (old value to new value, per kind).
 */
public interface EntitiesImporter {

    /**
     * entitiesMap is keyed by kind, such as users or issueIds; each value maps old to new.
     */
    void importEntities(Map<String, Map<String, String>> entitiesMap, ImportConfiguration configuration);
}
