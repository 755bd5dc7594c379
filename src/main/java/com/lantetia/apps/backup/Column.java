/*
 * Immutable description of one table column, built from JDBC metadata; DataExporter writes each as
 * a column definition, and DataImporter matches columns by name and binds values by their SQL
 * type.
 */
package com.lantetia.apps.backup;

/**
 * A column of a {@link Table}; sqlType is a java.sql.Types value.
 */
public class Column {

    private final String name;
    private final int sqlType;
    private final boolean primaryKey;
    private final boolean autoIncrement;
    /**
     * Precision and scale are boxed so they can be null; the StAX writer then leaves those
     * attributes out.
     */
    private final Integer precision;
    private final Integer scale;

    public Column(String name, int sqlType, boolean primaryKey, boolean autoIncrement, Integer precision, Integer scale) {
        this.name = name;
        this.sqlType = sqlType;
        this.primaryKey = primaryKey;
        this.autoIncrement = autoIncrement;
        this.precision = precision;
        this.scale = scale;
    }

    public String getName() {
        return name;
    }

    public int getSqlType() {
        return sqlType;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public Integer getPrecision() {
        return precision;
    }

    public Integer getScale() {
        return scale;
    }
}
