/*
 * Restores table data from backup XML into the configured tables on one connection in one
 * transaction: it deletes from every configured table in reverse configuration order, streams the
 * data nodes through insertRows as one batched INSERT per table, then moves auto-increment
 * sequences past the imported values. Any SQL, XML or value-parsing failure rolls everything back,
 * deletes included.
 */
package com.lantetia.apps.backup.importer;

import com.lantetia.apps.backup.Column;
import com.lantetia.apps.backup.ImportExportConfiguration;
import com.lantetia.apps.backup.ImportExportException;
import com.lantetia.apps.backup.Table;
import com.lantetia.apps.backup.jdbc.JdbcUtils;
import com.lantetia.apps.backup.node.NodeBackup.TableDataNode;
import com.lantetia.apps.backup.progress.ProgressMonitor;

import com.google.common.collect.Lists;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads back what {@link com.lantetia.apps.backup.exporter.DataExporter} writes: the rows of each
 * data node go into the configured table of that name, in one transaction that first empties every
 * configured table. Tables and columns the configuration does not have are skipped. Afterwards the
 * auto-increment sequences are set past the imported ids (PostgreSQL).
 */
public class DataImporter {

    /**
     * Prepended unquoted by tableName to every DELETE, INSERT and setval target; null leaves names
     * unqualified.
     */
    private final String schema;

    public DataImporter(String schema) {
        this.schema = schema;
    }

    public void importData(InputStream xmlStream, ImportExportConfiguration config) {
        ProgressMonitor monitor = config.getProgressMonitor();
        // Insertion order is kept so the delete pass can reverse it; a repeated name replaces the
        // Table but keeps its first position.
        Map<String, Table> tables = new LinkedHashMap<>();
        for (Table table : config.getTables()) {
            tables.put(table.getName(), table);
        }
        monitor.begin(ProgressMonitor.Task.TABLES_DATA);
        JdbcUtils.withConnection(config.getConnectionProvider(), connection -> JdbcUtils.withNoAutoCommit(connection, conn -> {
            // Children first, so that foreign keys never point at a deleted row.
            for (Table table : Lists.reverse(new ArrayList<>(tables.values()))) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.executeUpdate("DELETE FROM " + tableName(conn, table.getName()));
                }
            }
            try {
                XMLInputFactory factory = XMLInputFactory.newInstance();
                // With DTD support off, the reader does not process a DOCTYPE declaration or the
                // entities it defines.
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                insertRows(factory.createXMLStreamReader(xmlStream), tables, conn, monitor);
            } catch (XMLStreamException e) {
                throw new ImportExportException("Failed to read the backup data", e);
            }
            // Runs only after every batch has executed, so MAX sees the imported values.
            for (Table table : tables.values()) {
                resetSequences(conn, table);
            }
            return null;
        }));
        monitor.end(ProgressMonitor.Task.TABLES_DATA);
    }

    /**
     * Works as a state machine over StAX events: dataTable is non-null only inside a data node,
     * table is its configured Table or null, columns holds one Column or null per column node, and
     * values holds the current row's texts in order. Rows of an unknown table are read but never
     * inserted.
     */
    private void insertRows(XMLStreamReader xml, Map<String, Table> tables, Connection conn, ProgressMonitor monitor)
            throws XMLStreamException, SQLException {
        Table table = null;
        String dataTable = null;
        List<Column> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        // Prepared at the first row of a data node, once all its column nodes have been read; a
        // data node without rows prepares nothing.
        PreparedStatement insert = null;
        while (xml.hasNext()) {
            int event = xml.next();
            // getLocalName may only be called on element events, so other events get an empty name
            // that matches no node name.
            String name = event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_ELEMENT ? xml.getLocalName() : "";
            // Outside a data node only a data start counts; table definition nodes and their
            // children fall through here.
            if (event == XMLStreamConstants.START_ELEMENT && dataTable == null) {
                if (TableDataNode.NAME.equals(name)) {
                    dataTable = xml.getAttributeValue(null, TableDataNode.TABLE_NAME);
                    table = tables.get(dataTable);
                    columns.clear();
                    monitor.begin(ProgressMonitor.Task.TABLE_DATA, dataTable);
                }
            } else if (event == XMLStreamConstants.START_ELEMENT) {
                if (TableDataNode.COLUMN.equals(name)) {
                    // An unknown column is added as null so column positions stay aligned with
                    // value positions.
                    columns.add(column(table, xml.getAttributeValue(null, "name")));
                } else if (TableDataNode.ROW.equals(name)) {
                    values.clear();
                } else if (TableDataNode.VALUE.equals(name)) {
                    // getElementText consumes the value's end tag, and an empty value element
                    // reads as an empty string rather than null.
                    values.add("true".equals(xml.getAttributeValue(null, TableDataNode.NULL)) ? null : xml.getElementText());
                }
            } else if (event == XMLStreamConstants.END_ELEMENT && dataTable != null) {
                // Parameters are numbered over known columns only, matching insertSql; for example
                // columns [id, null, title] with values [7, x, t] bind 7 to parameter 1 and t to
                // parameter 2.
                if (TableDataNode.ROW.equals(name) && table != null) {
                    if (insert == null) {
                        insert = conn.prepareStatement(insertSql(conn, table, columns));
                    }
                    int index = 1;
                    for (int i = 0; i < columns.size(); i++) {
                        if (columns.get(i) != null) {
                            setValue(insert, index++, columns.get(i), values.get(i));
                        }
                    }
                    insert.addBatch();
                } else if (TableDataNode.NAME.equals(name)) {
                    // Ending a data node sends its whole batch and clears the statement, so the
                    // next table prepares its own INSERT.
                    if (insert != null) {
                        insert.executeBatch();
                        insert.close();
                        insert = null;
                    }
                    monitor.end(ProgressMonitor.Task.TABLE_DATA, dataTable);
                    dataTable = null;
                }
            }
        }
    }

    /** The table's column of that name, or null when the table or the column is not there. */
    private static Column column(Table table, String name) {
        if (table != null) {
            for (Column column : table.getColumns()) {
                if (column.getName().equals(name)) {
                    return column;
                }
            }
        }
        return null;
    }

    /**
     * Emits one quoted name and one placeholder per known column, in column-node order; for
     * columns [id, null, title] of table issue, with double-quote quoting and no schema, the
     * result is INSERT INTO "issue" ("id", "title") VALUES (?, ?).
     */
    private String insertSql(Connection conn, Table table, List<Column> columns) {
        List<String> names = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        for (Column column : columns) {
            if (column != null) {
                names.add(JdbcUtils.quote(table.getName(), conn, column.getName()));
                marks.add("?");
            }
        }
        return "INSERT INTO " + tableName(conn, table.getName()) + " (" + String.join(", ", names) + ") VALUES ("
                + String.join(", ", marks) + ")";
    }

    /** The reverse of DataExporter's text form: dates as ISO instants, binary data as Base64. */
    private static void setValue(PreparedStatement ps, int index, Column column, String value) throws SQLException {
        int type = column.getSqlType();
        if (value == null) {
            ps.setNull(index, type);
        } else if (type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE) {
            ps.setTimestamp(index, Timestamp.from(Instant.parse(value)));
        } else if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB) {
            ps.setBytes(index, Base64.getDecoder().decode(value));
        } else {
            ps.setObject(index, value, type);
        }
    }

    /**
     * Uses PostgreSQL's setval with is_called false, so the next generated value is MAX plus one;
     * ids up to 41 give 42 next, and an empty table gives 1.
     */
    private void resetSequences(Connection conn, Table table) throws SQLException {
        for (Column column : table.getColumns()) {
            if (column.isAutoIncrement()) {
                String sql = "SELECT setval(pg_get_serial_sequence(?, ?), COALESCE(MAX("
                        + JdbcUtils.quote(table.getName(), conn, column.getName()) + "), 0) + 1, false) FROM "
                        + tableName(conn, table.getName());
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    ps.setString(1, tableName(conn, table.getName()));
                    ps.setString(2, column.getName());
                    ps.executeQuery().close();
                }
            }
        }
    }

    private String tableName(Connection conn, String table) {
        String quoted = JdbcUtils.quote(table, conn, table);
        return schema != null ? schema + "." + quoted : quoted;
    }
}
