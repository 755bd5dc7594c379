/*
 * Reads a table's description, its columns and its foreign keys by table name from JDBC metadata;
 * each call may throw SQLException.
 */
package com.lantetia.apps.backup;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

public interface DatabaseMetaDataReader
{
    Table getTable(DatabaseMetaData metaData, String tableName) throws SQLException;

    List<Column> getColumns(DatabaseMetaData metaData, String tableName) throws SQLException;

    List<ForeignKey> getForeignKeys(DatabaseMetaData metaData, String tableName) throws SQLException;
}
