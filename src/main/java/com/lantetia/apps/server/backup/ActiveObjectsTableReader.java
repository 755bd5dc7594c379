/*
 * Builds the table definitions for the backup exporter from JDBC metadata. read opens one
 * connection from the provider and lists the base tables of the provider's schema, keeping those
 * the schema configuration accepts. For each kept table it calls readColumns and readForeignKeys
 * on the same metadata object. The tables are passed through TableOrder.sortTables before they are
 * returned. The connection is closed on return, and any SQLException reaches the caller as an
 * ImportExportException.
 */
package com.lantetia.apps.server.backup;

import com.lantetia.apps.backup.Column;
import com.lantetia.apps.backup.EntityNameProcessor;
import com.lantetia.apps.backup.ForeignKey;
import com.lantetia.apps.backup.ImportExportException;
import com.lantetia.apps.backup.Table;
import com.lantetia.apps.backup.TableOrder;
import com.lantetia.apps.backup.exporter.TableReader;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.DatabaseProvider;
import net.java.ao.SchemaConfiguration;
import net.java.ao.schema.NameConverters;

/**
 * Reads the plug-in's tables (those the schema configuration manages) with their columns and
 * foreign keys from the database metadata, in the order of table_names.txt.
 */
public class ActiveObjectsTableReader implements TableReader {

    /**
     * Set once in the constructor; the provider supplies both the connection and the schema name
     * used in every metadata query below.
     */
    private final NameConverters nameConverters;
    private final DatabaseProvider provider;
    private final SchemaConfiguration schemaConfiguration;

    public ActiveObjectsTableReader(NameConverters nameConverters, DatabaseProvider provider,
                                    SchemaConfiguration schemaConfiguration) {
        this.nameConverters = nameConverters;
        this.provider = provider;
        this.schemaConfiguration = schemaConfiguration;
    }

    @Override
    public Iterable<Table> read(EntityNameProcessor nameProcessor) {
        List<Table> tables = new ArrayList<>();
        try (Connection connection = provider.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            // Names are collected and the table result set is closed before the per-table queries
            // run, so at most one metadata result set is open at a time.
            List<String> names = new ArrayList<>();
            try (ResultSet rs = metaData.getTables(null, provider.getSchema(), "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    String name = rs.getString("TABLE_NAME");
                    // The false argument is passed unchanged; a table is exported only if this
                    // call returns true for it.
                    if (schemaConfiguration.shouldManageTable(name, false)) {
                        names.add(name);
                    }
                }
            }
            for (String name : names) {
                tables.add(new Table(name, readColumns(metaData, name), readForeignKeys(metaData, name)));
            }
        } catch (SQLException e) {
            // Wraps every metadata failure, including one raised while closing the connection.
            // read declares no checked exception, so callers see only this unchecked export
            // exception.
            throw new ImportExportException("Failed to read the table definitions", e);
        }
        return TableOrder.sortTables(tables);
    }

    private List<Column> readColumns(DatabaseMetaData metaData, String table) throws SQLException {
        Set<String> primaryKeys = new HashSet<>();
        try (ResultSet rs = metaData.getPrimaryKeys(null, provider.getSchema(), table)) {
            while (rs.next()) {
                primaryKeys.add(rs.getString("COLUMN_NAME"));
            }
        }
        List<Column> columns = new ArrayList<>();
        try (ResultSet rs = metaData.getColumns(null, provider.getSchema(), table, "%")) {
            while (rs.next()) {
                String name = rs.getString("COLUMN_NAME");
                // getInt returns 0 for SQL NULL, so wasNull, checked right after the read,
                // separates a missing size from a real 0. Example: a column with no COLUMN_SIZE
                // gives size 0 and precision null.
                int size = rs.getInt("COLUMN_SIZE");
                Integer precision = rs.wasNull() ? null : size;
                // The same check is applied to scale: an integer column with no DECIMAL_DIGITS
                // gets scale null rather than 0.
                int digits = rs.getInt("DECIMAL_DIGITS");
                Integer scale = rs.wasNull() ? null : digits;
                // A column is a key member when its name is in the primary-key set read above.
                // Auto-increment is true only for "YES" in any letter case; any other value,
                // including null, gives false.
                columns.add(new Column(name, rs.getInt("DATA_TYPE"), primaryKeys.contains(name),
                        "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")), precision, scale));
            }
        }
        return columns;
    }

    private List<ForeignKey> readForeignKeys(DatabaseMetaData metaData, String table) throws SQLException {
        List<ForeignKey> keys = new ArrayList<>();
        // JDBC returns one imported-key row per column pair, so a foreign key over two columns
        // becomes two ForeignKey entries.
        try (ResultSet rs = metaData.getImportedKeys(null, provider.getSchema(), table)) {
            while (rs.next()) {
                keys.add(new ForeignKey(rs.getString("FKTABLE_NAME"), rs.getString("FKCOLUMN_NAME"),
                        rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME")));
            }
        }
        return keys;
    }
}
