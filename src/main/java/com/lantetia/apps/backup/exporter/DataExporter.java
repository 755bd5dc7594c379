/*
 * Writes the configured tables into the node tree in two passes: first a definition node per table
 * from the Table metadata, then a data node per table filled from SELECT * over one JDBC
 * connection. Both passes walk the same copied list, and each pass and each table are bracketed by
 * begin and end calls on the progress monitor. Every node opened here is closed here, so the
 * caller's position in the tree is unchanged afterwards.
 */
package com.lantetia.apps.backup.exporter;

import com.lantetia.apps.backup.Column;
import com.lantetia.apps.backup.ForeignKey;
import com.lantetia.apps.backup.ImportExportConfiguration;
import com.lantetia.apps.backup.Table;
import com.lantetia.apps.backup.jdbc.JdbcUtils;
import com.lantetia.apps.backup.node.NodeBackup.TableDataNode;
import com.lantetia.apps.backup.node.NodeBackup.TableDefinitionNode;
import com.lantetia.apps.backup.node.NodeCreator;
import com.lantetia.apps.backup.progress.ProgressMonitor;

import com.google.common.collect.Lists;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.List;

/**
 * Exports the configured tables: first every table's definition, then every table's rows, each
 * value as text (dates as ISO instants, binary data as Base64).
 */
public class DataExporter implements Exporter {

    /**
     * Prepended as-is before the quoted table name; null leaves the name unqualified.
     */
    private final String schema;

    public DataExporter(String schema) {
        this.schema = schema;
    }

    @Override
    public void export(NodeCreator node, ImportExportConfiguration config) {
        ProgressMonitor monitor = config.getProgressMonitor();
        List<Table> tables = Lists.newArrayList(config.getTables());

        monitor.begin(ProgressMonitor.Task.TABLE_DEFINITIONS);
        for (Table table : tables) {
            writeDefinition(node, table);
        }
        monitor.end(ProgressMonitor.Task.TABLE_DEFINITIONS);

        monitor.begin(ProgressMonitor.Task.TABLES_DATA);
        // One connection serves every table and is closed at the end; an SQLException from any
        // table aborts the rest as ImportExportException.
        JdbcUtils.withConnection(config.getConnectionProvider(), connection -> {
            for (Table table : tables) {
                monitor.begin(ProgressMonitor.Task.TABLE_DATA, table.getName());
                // The quoted name only goes into the SQL; the data node keeps the plain name,
                // which DataImporter looks up in its configured tables.
                String tableName = JdbcUtils.quote(table.getName(), connection, table.getName());
                String sql = "SELECT * FROM " + (schema != null ? schema + "." + tableName : tableName);
                node.addNode(TableDataNode.NAME).addAttribute(TableDataNode.TABLE_NAME, table.getName());
                try (PreparedStatement stmt = connection.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
                    int count = rs.getMetaData().getColumnCount();
                    // Column nodes come from the result set, in JDBC's 1-based order, so they
                    // record the order of the values in every row below.
                    for (int i = 1; i <= count; i++) {
                        node.addNode(TableDataNode.COLUMN).addAttribute("name", rs.getMetaData().getColumnName(i)).closeEntity();
                    }
                    while (rs.next()) {
                        node.addNode(TableDataNode.ROW);
                        for (int i = 1; i <= count; i++) {
                            Object value = rs.getObject(i);
                            node.addNode(TableDataNode.VALUE);
                            // NULL gets a null="true" attribute and no text, so it stays distinct
                            // from an empty string.
                            if (value == null) {
                                node.addAttribute(TableDataNode.NULL, "true");
                            } else {
                                node.setContentAsString(asText(value));
                            }
                            node.closeEntity();
                        }
                        node.closeEntity();
                    }
                }
                node.closeEntity();
                monitor.end(ProgressMonitor.Task.TABLE_DATA, table.getName());
            }
            return null;
        });
        monitor.end(ProgressMonitor.Task.TABLES_DATA);
    }

    /**
     * Writes one table node holding a column node per Column and a foreignKey node per ForeignKey.
     */
    private static void writeDefinition(NodeCreator node, Table table) {
        node.addNode(TableDefinitionNode.NAME).addAttribute("name", table.getName());
        for (Column column : table.getColumns()) {
            node.addNode(TableDefinitionNode.COLUMN)
                    .addAttribute("name", column.getName())
                    .addAttribute("sqlType", String.valueOf(column.getSqlType()))
                    .addAttribute("primaryKey", String.valueOf(column.isPrimaryKey()))
                    .addAttribute("autoIncrement", String.valueOf(column.isAutoIncrement()))
                    .addAttribute("precision", column.getPrecision() == null ? null : column.getPrecision().toString())
                    .addAttribute("scale", column.getScale() == null ? null : column.getScale().toString())
                    .closeEntity();
        }
        for (ForeignKey fk : table.getForeignKeys()) {
            node.addNode(TableDefinitionNode.FOREIGN_KEY)
                    .addAttribute("fromTable", fk.getFromTable())
                    .addAttribute("fromField", fk.getFromField())
                    .addAttribute("toTable", fk.getToTable())
                    .addAttribute("toField", fk.getToField())
                    .closeEntity();
        }
        node.closeEntity();
    }

    private static String asText(Object value) {
        // Timestamp is tested first since it extends java.util.Date; it becomes an ISO-8601 UTC
        // instant ending in Z, which DataImporter parses back with Instant.parse.
        if (value instanceof java.sql.Timestamp) {
            return ((java.sql.Timestamp) value).toInstant().toString();
        }
        // java.sql.Date and java.sql.Time are left out because their toInstant throws
        // UnsupportedOperationException; they fall through to toString.
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time)) {
            return ((java.util.Date) value).toInstant().toString();
        }
        // Base64 keeps any bytes valid as XML text; for example the bytes 1, 2, 3 become AQID.
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        return value.toString();
    }
}
