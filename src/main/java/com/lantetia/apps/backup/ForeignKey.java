/*
 * Immutable link from a column of one table to a column of another, held by name only;
 * DataExporter writes each as a foreignKey node with its four names as attributes inside the table
 * definition.
 */
package com.lantetia.apps.backup;

/**
 * A foreign key from a column of one table to a column of another.
 */
public class ForeignKey {

    private final String fromTable;
    private final String fromField;
    private final String toTable;
    private final String toField;

    public ForeignKey(String fromTable, String fromField, String toTable, String toField) {
        this.fromTable = fromTable;
        this.fromField = fromField;
        this.toTable = toTable;
        this.toField = toField;
    }

    public String getFromTable() {
        return fromTable;
    }

    public String getFromField() {
        return fromField;
    }

    public String getToTable() {
        return toTable;
    }

    public String getToField() {
        return toField;
    }
}
