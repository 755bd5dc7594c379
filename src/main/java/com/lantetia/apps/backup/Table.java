package com.lantetia.apps.backup;

import java.util.List;

/**
 * A database table as read from the JDBC metadata: its columns and foreign keys.
 */
public class Table {

    private final String name;
    private final List<Column> columns;
    private final List<ForeignKey> foreignKeys;

    /**
     * The lists are stored as passed, not copied. Later changes by the caller show through
     * getColumns and getForeignKeys.
     */
    public Table(String name, List<Column> columns, List<ForeignKey> foreignKeys) {
        this.name = name;
        this.columns = columns;
        this.foreignKeys = foreignKeys;
    }

    public String getName() {
        return name;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<ForeignKey> getForeignKeys() {
        return foreignKeys;
    }
}
