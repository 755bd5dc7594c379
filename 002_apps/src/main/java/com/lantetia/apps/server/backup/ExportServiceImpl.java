/*
 * Produces a full export archive. It creates a zip file, named by date and time, under the app
 * data directory. It then writes the database backup through Backup and the attachments through
 * FileStoreService into that same archive, and returns ExportData naming the file. The injected
 * progress monitor brackets the whole run and each of the two phases, and any failure is logged
 * and rethrown unchecked.
 */
package com.lantetia.apps.server.backup;

import com.lantetia.apps.backup.Backup;
import com.lantetia.apps.backup.ExportData;
import com.lantetia.apps.backup.ExportService;
import com.lantetia.apps.backup.JiraMappingRetriever;
import com.lantetia.apps.backup.progress.ProgressMonitor;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.atlassian.core.util.DataUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;

import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ExportServiceImpl implements ExportService {
    private static final Logger logger = LoggerFactory.getLogger(ExportServiceImpl.class);

    private final Backup backup;
    private final ProgressMonitor progressMonitor;
    private final FileStoreService fileStoreService;

    @Inject
    public ExportServiceImpl(Backup backup,
                             @Qualifier("loggingExporterProgressMonitor") ProgressMonitor progressMonitor,
                                FileStoreService fileStoreService) {
        this.backup = backup;
        this.progressMonitor = progressMonitor;
        this.fileStoreService = fileStoreService;
    }

    @Override
    public ExportData exportData(JiraMappingRetriever mappingRetriver) {
        logger.info("In exportData");
        progressMonitor.begin();
        final ExportData exportData = new ExportData();

        // Try-with-resources closes the zip, which finishes the archive, before the catch or
        // finally block runs. An error thrown while closing is therefore wrapped below as well.
        try (final ZipArchiveOutputStream zip = getZipOutputStream(exportData)) {
            logger.info("getting xml output stream");
            // Zip64 extensions are used only when sizes or entry counts go past the classic zip
            // limits, so small exports stay in the plain format.
            zip.setUseZip64(Zip64Mode.AsNeeded);

            progressMonitor.begin("Start database export");
            // The database export runs first and the attachments second, and both write entries
            // into the same open zip. companyId is null here, and ActiveObjectsBackup.save does
            // not read it.
            backup.save(null, zip, progressMonitor, mappingRetriver);
            progressMonitor.end("Completed database export");

            progressMonitor.begin("Start attachments export");
            fileStoreService.backupAllAttachments(zip);
            progressMonitor.end("Completed attachments export");
        } catch (Exception e) {
            logger.error("Failed to export active objects table data", e);
            throw new RuntimeException("Failed to export active objects table data", e);
        } finally {
            logger.info("Export done");
            // Runs on success and on failure alike, so the outer begin() is always matched by
            // end().
            progressMonitor.end();
        }

        return exportData;
    }


    protected ZipArchiveOutputStream getZipOutputStream(ExportData exportData) throws IOException {
        String dateStr = new SimpleDateFormat("yyyy-MMM-dd").format(new Date());
        // The path is the app data directory, then export, then the date formatted as year,
        // abbreviated month and day in the default locale, then a dash and the epoch milliseconds.
        // Two exports on the same day therefore get different names.
        String fileName = fileStoreService.getAppDataDirectory() + File.separator + "export" + File.separator + dateStr + "-" + System.currentTimeMillis();
        String zipFileName = DataUtils.getZipFilename(fileName);
        // Recorded on the ExportData so the caller learns the archive path from the returned
        // object.
        exportData.setExportFileName(zipFileName);
        File zipFile = new File(zipFileName);
        FileUtils.openOutputStream(zipFile).close(); // creates the file and its missing parent directories
        return new ZipArchiveOutputStream(zipFile);
    }


}
