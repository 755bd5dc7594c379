/*
 * Translates server-side ids into cloud ids for one migration transfer by querying the migration
 * gateway in batches of 100. Users and groups are sent with a fixed prefix, and results are keyed
 * back by the original key. Every input key then appears in the result, with a null value where
 * the gateway had no mapping. Issues, projects and custom fields are sent as decimal strings.
 * Their results are merged as the gateway returns them, so unmapped ids are simply absent and keys
 * are the gateway's keys.
 */
package com.lantetia.apps.server.backup;

import com.lantetia.apps.backup.JiraMappingRetriever;
import com.atlassian.migration.app.tracker.CloudMigrationAccessor;
import com.google.common.collect.Iterables;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JiraMappingRetrieverImpl implements JiraMappingRetriever {

    private final CloudMigrationAccessor accessor;

    /**
     * Every gateway request is scoped to this transfer.
     */
    private final String transferId;

    public JiraMappingRetrieverImpl(CloudMigrationAccessor accessor, String transferId) {
        this.accessor = accessor;
        this.transferId = transferId;
    }

    public Map<String, String> getUserKeyMappings(Set<String> userKeySet) {
        Map<String, String> userMappings = new HashMap();
        // Example: 250 keys give batches of 100, 100 and 50, so three gateway calls. An empty set
        // makes no calls and returns an empty map.
        Iterable<List<String>> userKeyPartitions = Iterables.partition(userKeySet, 100);
        String prefix = "jira.userkey/";

        for (List<String> userKeyPartition : userKeyPartitions) {
            Set<String> userMappingIds = new HashSet<>();
            for (String key : userKeyPartition) {
                // The gateway is queried with prefixed ids, so lookups in its response must use
                // the same prefix.
                userMappingIds.add(prefix + key);
            }

            Map<String, String> userResponse = accessor.getCloudMigrationGateway().getMappingById(transferId, "identity:user", userMappingIds);
            for (String key: userKeyPartition) {
                String mapped = userResponse.get(prefix + key);
                // HashMap accepts null values, so a key with no mapping is still stored, mapped to
                // null.
                userMappings.put(key, mapped);
            }
        }

        return userMappings;
    }

    public Map<String, String> getIssueIdMappings(Set<Long> issueIdSet) {
        Map<String, String> mappings = new HashMap();
        Iterable<List<Long>> issueIdPartitions = Iterables.partition(issueIdSet, 100);

        for (List<Long> issuePartition: issueIdPartitions) {
            Set<String> issueIds = new HashSet<>();
            for (Long id: issuePartition) {
                // Ids go over as Long.toString, so 42 is sent as "42".
                issueIds.add(id.toString());
            }

            Map<String, String> partitionMappings = accessor.getCloudMigrationGateway().getMappingById(transferId, "jira:issue", issueIds);
            // Unlike the user lookup, only the entries the gateway returned are added.
            mappings.putAll(partitionMappings);
        }
        return mappings;
    }

    public Map<String, String> getProjectIdMappings(Set<Long> projectSet) {
        Map<String, String> mappings = new HashMap();
        Iterable<List<Long>> projectIdPartitions = Iterables.partition(projectSet, 100);

        for (List<Long> projectIdPartition: projectIdPartitions) {
            Set<String> projectIds = new HashSet<>();
            for (Long id: projectIdPartition) {
                projectIds.add(id.toString());
            }

            // Same batching as issues; only the entity type string differs.
            Map<String, String> partitionMappings = accessor.getCloudMigrationGateway().getMappingById(transferId, "jira/classic:project", projectIds);
            mappings.putAll(partitionMappings);
        }
        return mappings;
    }

    public Map<String, String> getCustomFieldMappings(Set<Long> customFieldSet) {
        Map<String, String> mappings = new HashMap();
        Iterable<List<Long>> customFieldPartitions = Iterables.partition(customFieldSet, 100);

        for (List<Long> customFieldPartition: customFieldPartitions) {
            Set<String> customFieldIds = new HashSet<>();
            for (Long id: customFieldPartition) {
                customFieldIds.add(id.toString());
            }

            // Same batching as issues; only the entity type string differs.
            Map<String, String> partitionMappings = accessor.getCloudMigrationGateway().getMappingById(transferId, "jira/classic:customField", customFieldIds);
            mappings.putAll(partitionMappings);
        }
        return mappings;
    }

    public Map<String, String> getGroupMappings(Set<String> groupSet) {
        Map<String, String> groupMappings = new HashMap();
        Iterable<List<String>> groupPartitions = Iterables.partition(groupSet, 100);
        // Group names get this prefix on the way out and are stripped back to the plain name in
        // the result.
        String prefix = "identity:group:name/";

        for (List<String> groupPartition: groupPartitions) {
            Set<String> groupMappingIds = new HashSet<>();
            for (String key : groupPartition) {
                groupMappingIds.add(prefix + key);
            }

            Map<String, String> groupResponse = accessor.getCloudMigrationGateway().getMappingById(transferId, "identity:group", groupMappingIds);
            for (String key: groupPartition) {
                String mapped = groupResponse.get(prefix + key);
                // As with users, a group with no mapping is kept with a null value.
                groupMappings.put(key, mapped);
            }
        }
        return groupMappings;
    }
}
