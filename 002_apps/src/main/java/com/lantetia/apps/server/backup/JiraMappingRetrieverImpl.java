/*
 * Translates server-side identifiers into their migrated counterparts by querying the cloud
 * migration gateway for one transfer. Each lookup splits the requested ids into batches of at most
 * 100 and makes one getMappingById call per batch, with a namespace string. So 250 ids cost three
 * calls of 100, 100 and 50, and an empty set makes no call and returns an empty map. User and
 * group lookups add a prefix to each key and return results under the original key, while issue,
 * project and custom field lookups send decimal id strings and copy the gateway's map as it comes.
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
    /**
     * The gateway is fetched through the accessor again for every batch rather than held here.
     */
    private final CloudMigrationAccessor accessor;
    private final String transferId;

    public JiraMappingRetrieverImpl(CloudMigrationAccessor accessor, String transferId) {
        this.accessor = accessor;
        this.transferId = transferId;
    }

    // Export Data Mappings
    @Override
    public Map<String, String> getUserKeyMappings(Set<String> ids) {
        Map<String, String> results = new HashMap<>();
        Iterable<List<String>> lists = Iterables.partition(ids, 100);
        String prefix = "jira.userkey/";

        for (List<String> batch : lists) {
            Set<String> idStrings = new HashSet<>();
            for (String key : batch) {
                idStrings.add(prefix + key);
            }
            Map<String, String> mappings = accessor
                    .getCloudMigrationGateway()
                    .getMappingById(transferId, "identity:user", idStrings);
            // Every key of the batch goes into the result under its bare form, with null when the
            // gateway returned no entry for it. For example, key abc is sent as jira.userkey/abc
            // and stored back under abc, so the result has one entry per requested key.
            for (String key : batch) {
                String newVal = mappings.get(prefix + key);
                results.put(key, newVal);
            }
        }

        return results;
    }

    @Override
    public Map<String, String> getIssueIdMappings(Set<Long> ids) {
        Map<String, String> results = new HashMap<>();
        Iterable<List<Long>> lists = Iterables.partition(ids, 100);

        for (List<Long> batch : lists) {
            Set<String> idStrings = new HashSet<>();
            for (Long key : batch) {
                idStrings.add(key.toString());
            }
            Map<String, String> mappings = accessor
                    .getCloudMigrationGateway()
                    .getMappingById(transferId, "jira:issue", idStrings);
            // Unlike user keys, the result here is keyed by the id strings, and only ids the
            // gateway answered appear. Id 42 is looked up and returned under the String "42", not
            // under the Long.
            results.putAll(mappings);
        }

        return results;
    }

    @Override
    public Map<String, String> getProjectIdMappings(Set<Long> ids) {
        // Same batching and result shape as getIssueIdMappings; only the namespace differs.
        Map<String, String> results = new HashMap<>();
        Iterable<List<Long>> lists = Iterables.partition(ids, 100);

        for (List<Long> batch : lists) {
            Set<String> idStrings = new HashSet<>();
            for (Long key : batch) {
                idStrings.add(key.toString());
            }
            Map<String, String> mappings = accessor
                    .getCloudMigrationGateway()
                    .getMappingById(transferId, "jira/classic:project", idStrings);
            results.putAll(mappings);
        }

        return results;
    }

    @Override
    public Map<String, String> getCustomFieldMappings(Set<Long> ids) {
        // Same batching and result shape as getIssueIdMappings, with the custom field namespace.
        Map<String, String> results = new HashMap<>();
        Iterable<List<Long>> lists = Iterables.partition(ids, 100);

        for (List<Long> batch : lists) {
            Set<String> idStrings = new HashSet<>();
            for (Long key : batch) {
                idStrings.add(key.toString());
            }
            Map<String, String> mappings = accessor
                    .getCloudMigrationGateway()
                    .getMappingById(transferId, "jira/classic:customField", idStrings);
            results.putAll(mappings);
        }

        return results;
    }

    @Override
    public Map<String, String> getGroupMappings(Set<String> names) {
        Map<String, String> results = new HashMap<>();
        Iterable<List<String>> lists = Iterables.partition(names, 100);
        String prefix = "identity:group:name/";

        for (List<String> batch : lists) {
            Set<String> idStrings = new HashSet<>();
            for (String key : batch) {
                idStrings.add(prefix + key);
            }
            Map<String, String> mappings = accessor
                    .getCloudMigrationGateway()
                    .getMappingById(transferId, "identity:group", idStrings);
            // As with user keys, results are stored under the bare group name, with null for names
            // that have no mapping.
            for (String key : batch) {
                String newVal = mappings.get(prefix + key);
                results.put(key, newVal);
            }
        }

        return results;
    }
}
