/*
 * Copies the Active Objects tables into a zip archive as XML and reads them back. Both save and
 * restore build the same chain from the Active Objects entity manager. That chain is a table
 * reader limited to tables matching the configured prefix, plus an import/export configuration
 * that bundles it with the connection provider, progress monitor and name processor. save writes a
 * "db_export.xml" entry and then passes the still-open archive to the Jira entities exporter.
 * restore reads that same entry from a zip file on disk.
 */
package com.lantetia.apps.server.backup;

import com.lantetia.apps.backup.Backup;
import com.lantetia.apps.backup.ConnectionProvider;
import com.lantetia.apps.backup.DbExporter;
import com.lantetia.apps.backup.EntityNameProcessor;
import com.lantetia.apps.backup.ImportExportConfiguration;
import com.lantetia.apps.backup.ImportExportException;
import com.lantetia.apps.backup.JiraMappingRetriever;
import com.lantetia.apps.backup.exporter.DataExporter;
import com.lantetia.apps.backup.exporter.Exporter;
import com.lantetia.apps.backup.exporter.FileExporter;
import com.lantetia.apps.backup.exporter.JiraEntitiesExporter;
import com.lantetia.apps.backup.exporter.TableReader;
import com.lantetia.apps.backup.importer.DataImporter;
import com.lantetia.apps.backup.node.NodeStreamWriter;
import com.lantetia.apps.backup.node.stax.StaxStreamWriter;
import com.lantetia.apps.backup.progress.ProgressMonitor;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;

import net.java.ao.EntityManager;
import net.java.ao.SchemaConfiguration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.springframework.stereotype.Component;

@Component
public class ActiveObjectsBackup implements Backup {
    /**
     * The same charset is given to the writer that encodes characters into the archive entry and
     * to the StAX writer, so the bytes match the charset the XML writer is configured with.
     */
    private final static Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Namespace handed to the StAX writer for the exported XML document.
     */
    private static final String NAMESPACE = "http://www.atlassian.com/ao";

    private final ActiveObjects ao;
    private final ConnectionProvider connectionProvider;
    private final EntityNameProcessor entityNameProcessor;

    @Inject
    public ActiveObjectsBackup(final ActiveObjects ao, final ConnectionProvider connectionProvider, final EntityNameProcessor entityNameProcessor) {
        this.ao = ao;
        this.connectionProvider = connectionProvider;
        this.entityNameProcessor = entityNameProcessor;
    }

    /**
     * The archive entry must be open before any XML is written, because the writer chain writes
     * straight into the zip stream.
     */
    @Override
    public void save(Long companyId, final ZipArchiveOutputStream stream, final ProgressMonitor monitor, final JiraMappingRetriever mappingRetriever) throws IOException {
        final EntityManager em = DaoHelper.getEntityManager(ao);
        final TableReader tableReader = new ActiveObjectsTableReader(em.getNameConverters(), em.getProvider(), schemaConfiguration());
        final ImportExportConfiguration configuration = new ActiveObjectsImportExportConfiguration(ao, connectionProvider, monitor, entityNameProcessor, tableReader);

        stream.putArchiveEntry(new ZipArchiveEntry("db_export.xml"));
        final DbExporter dbExporter = new DbExporter(new Exporter[]{new DataExporter(em.getProvider().getSchema())});
        try (NodeStreamWriter streamWriter = new StaxStreamWriter(new OutputStreamWriter(stream, CHARSET), CHARSET, NAMESPACE)) {
            dbExporter.exportData(streamWriter, configuration);
            // Pushes characters still buffered in the OutputStreamWriter into the entry while it
            // is open.
            streamWriter.flush();
        }
        // ZipArchiveOutputStream needs the current entry closed before another is put, and the
        // Jira exporter below writes into the same stream.
        stream.closeArchiveEntry();

        // Gets the whole archive stream and the same configuration, so its output lands after
        // db_export.xml in the same zip.
        final FileExporter jiraEntitiesExporter = new JiraEntitiesExporter(em.getProvider().getSchema(), mappingRetriever);
        jiraEntitiesExporter.export(stream, configuration);
    }

    /**
     * Reads back the "db_export.xml" entry that save writes; like save, it covers every company.
     */
    public void restore(Long companyId, Long migrationId, String zipFilePath, ProgressMonitor monitor) {
        final EntityManager em = DaoHelper.getEntityManager(ao);
        final TableReader tableReader = new ActiveObjectsTableReader(em.getNameConverters(), em.getProvider(), schemaConfiguration());
        final ImportExportConfiguration configuration = new ActiveObjectsImportExportConfiguration(ao, connectionProvider, monitor, entityNameProcessor, tableReader);
        try (ZipFile zip = new ZipFile(zipFilePath)) {
            final ZipEntry entry = zip.getEntry("db_export.xml");
            // A zip without the entry fails with an ImportExportException that has no cause,
            // rather than importing nothing.
            if (entry == null) {
                throw new ImportExportException("No db_export.xml in " + zipFilePath, null);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                new DataImporter(em.getProvider().getSchema()).importData(in, configuration);
            }
        } catch (IOException e) {
            // Failures opening or reading the zip surface as ImportExportException with the
            // IOException as cause.
            throw new ImportExportException("Failed to read " + zipFilePath, e);
        }
    }

    /**
     * The table reader only sees tables whose names start with this prefix, so other tables in the
     * database are left out of export and import.
     */
    private SchemaConfiguration schemaConfiguration() {
        final String prefix = DaoHelper.getUpRaiseTableNamePrefix(ao);
        return new PrefixedSchemaConfiguration(prefix);
    }
}
