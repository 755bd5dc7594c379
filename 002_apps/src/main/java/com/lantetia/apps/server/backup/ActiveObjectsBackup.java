/*
 * Writes an ActiveObjects database backup into a zip stream supplied by the caller. save builds a
 * TableReader from the entity manager's name converters, its database provider and a prefixed
 * schema configuration. It combines that reader with the connection provider, progress monitor and
 * entity name processor into an ActiveObjectsImportExportConfiguration. All table data is then
 * exported as UTF-8 XML into one archive entry, after which the same configuration and stream go
 * to JiraEntitiesExporter together with the mapping retriever. save does not read companyId.
 */
package com.lantetia.apps.server.backup;

import com.lantetia.apps.backup.Backup;
import com.lantetia.apps.backup.ConnectionProvider;
import com.lantetia.apps.backup.DbExporter;
import com.lantetia.apps.backup.EntityNameProcessor;
import com.lantetia.apps.backup.ImportExportConfiguration;
import com.lantetia.apps.backup.JiraMappingRetriever;
import com.lantetia.apps.backup.exporter.DataExporter;
import com.lantetia.apps.backup.exporter.FileExporter;
import com.lantetia.apps.backup.exporter.JiraEntitiesExporter;
import com.lantetia.apps.backup.exporter.TableReader;
import com.lantetia.apps.backup.node.NodeStreamWriter;
import com.lantetia.apps.backup.node.stax.StaxStreamWriter;
import com.lantetia.apps.backup.progress.ProgressMonitor;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import net.java.ao.EntityManager;
import net.java.ao.SchemaConfiguration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.springframework.stereotype.Component;

@Component
public class ActiveObjectsBackup implements Backup {

    /**
     * Passed to both the OutputStreamWriter and StaxStreamWriter, so the bytes and the writer use
     * one encoding.
     */
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * Namespace handed to the StAX writer for the exported XML document.
     */
    private static final String NAMESPACE = "http://www.atlassian.com/ao";
    private final ActiveObjects ao;
    private final ConnectionProvider connectionProvider;
    private final EntityNameProcessor entityNameProcessor;

    @Inject
    public ActiveObjectsBackup(final ActiveObjects ao, final ConnectionProvider connectionProvider,
            EntityNameProcessor entityNameProcessor) {
        this.ao = ao;
        this.connectionProvider = connectionProvider;
        this.entityNameProcessor = entityNameProcessor;
    }

    @Override
    public void save(final Long companyId, final ZipArchiveOutputStream stream,
            final ProgressMonitor monitor, JiraMappingRetriever mappingRetriever)
            throws IOException {
        final EntityManager em = DaoHelper.getEntityManager(ao);
        final TableReader tableReader = new ActiveObjectsTableReader(
                em.getNameConverters(),
                em.getProvider(),
                schemaConfiguration());
        final ImportExportConfiguration configuration = new ActiveObjectsImportExportConfiguration(
                ao,
                connectionProvider,
                monitor,
                entityNameProcessor,
                tableReader);

        // The entry must be opened before any XML is written and closed only after the flush
        // below. Otherwise the data would land outside db_export.xml or stay buffered in the
        // writer.
        stream.putArchiveEntry(new ZipArchiveEntry("db_export.xml"));
        final DbExporter dbExporter = new DbExporter(new DataExporter(em.getProvider().getSchema()));
        try (final NodeStreamWriter streamWriter = new StaxStreamWriter(
                new OutputStreamWriter(stream, CHARSET),
                CHARSET,
                NAMESPACE)) {
            dbExporter.exportData(streamWriter, configuration);
            streamWriter.flush();
        }
        stream.closeArchiveEntry();

        // Runs after the XML entry is closed, so nothing it writes to the stream ends up inside
        // db_export.xml.
        FileExporter jiraEntitiesExporter = new JiraEntitiesExporter(em.getProvider().getSchema(), mappingRetriever);
        jiraEntitiesExporter.export(stream, configuration);
    }

    /**
     * Builds the schema configuration from the table-name prefix that
     * DaoHelper.getUpRaiseTableNamePrefix returns for this ActiveObjects instance. The table
     * reader uses it when it lists tables.
     */
    private SchemaConfiguration schemaConfiguration() {
        String prefix = DaoHelper.getUpRaiseTableNamePrefix(this.ao);
        return new PrefixedSchemaConfiguration(prefix);
    }

    @Override
    public void restore(final Long companyId, final Long migrationId, final String zipFilePath,
            final ProgressMonitor monitor) {

    }

}
