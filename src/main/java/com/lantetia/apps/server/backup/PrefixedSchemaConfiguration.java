/*
 * Tells Active Objects to manage only tables whose names start with the given prefix.
 */
package com.lantetia.apps.server.backup;

import net.java.ao.SchemaConfiguration;

public class PrefixedSchemaConfiguration implements SchemaConfiguration {

    private String prefix;

    public PrefixedSchemaConfiguration(final String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean shouldManageTable(final String tableName, final boolean caseSensitive) {
        // Example: prefix "AO_X", table "ao_x_task": case-insensitive matches, case-sensitive does
        // not.
        return caseSensitive ? tableName.startsWith(prefix) : tableName.toUpperCase().startsWith(prefix.toUpperCase());
    }
}
