/*
 * Runs a full export into one zip file under the app data directory and returns an ExportData
 * holding that file's name. The database tables are saved first through the injected Backup, then
 * all attachments are written into the same archive. Progress is reported in nested begin/end
 * pairs around each stage. Any failure is logged and rethrown as IllegalStateException. The outer
 * monitor end and the "Export done" log still run in the finally block.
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

/**
 * Service used to trigger a backup of the database and attachments.
 */
@Component
public class ExportServiceImpl implements ExportService {

    private static final Logger logger = LoggerFactory.getLogger(ExportServiceImpl.class);

    private final Backup backup;

    private final ProgressMonitor progressMonitor;

    private final FileStoreService fileStoreService;

    @Inject
    public ExportServiceImpl(Backup backup, @Qualifier("loggingExporterProgressMonitor") ProgressMonitor progressMonitor, FileStoreService fileStoreService) {
        this.backup = backup;
        this.progressMonitor = progressMonitor;
        this.fileStoreService = fileStoreService;
    }

    @Override
    public ExportData exportData(JiraMappingRetriever mappingRetriver) {
        logger.info("In exportData");
        progressMonitor.begin();
        ExportData exportData = new ExportData();
        try (ZipArchiveOutputStream zip = getZipOutputStream(exportData)) {
            logger.info("getting xml output stream");
            // AsNeeded keeps the classic zip format and switches to Zip64 records only for entries
            // or archives that pass classic zip size or count limits.
            zip.setUseZip64(Zip64Mode.AsNeeded);
            progressMonitor.begin("Start database export");
            // A null company id is passed, so the save is not narrowed to one company.
            backup.save(null, zip, progressMonitor, mappingRetriver);
            progressMonitor.end("Completed database export");

            // export attachments
            progressMonitor.begin("Start attachments export");
            fileStoreService.backupAllAttachments(zip);
            progressMonitor.end("Completed attachments export");
        } catch (Exception e) {
            logger.error("Failed to export active objects table data", e);
            throw new IllegalStateException("Failed to export active objects table data", e);
        } finally {
            logger.info("Export done");
            // Pairs with the begin() call above even when an export stage throws.
            progressMonitor.end();
        }

        return exportData;
    }

    protected ZipArchiveOutputStream getZipOutputStream(ExportData exportData) throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd");
        String dateStr = dateFormat.format(new Date());
        // Path shape is <app data dir>/export/<formatted date>-<current millis>; the millis suffix
        // keeps two exports on the same day apart.
        String fileName = fileStoreService.getAppDataDirectory() + File.separator + "export" + File.separator
                + dateStr + "-" + System.currentTimeMillis();
        fileName = DataUtils.getZipFilename(fileName);
        // The name recorded for the caller is the one after getZipFilename, which is also the file
        // actually opened.
        exportData.setExportFileName(fileName);
        File zipFile = new File(fileName);
        // openOutputStream creates the export directory if it is missing and leaves an empty file;
        // that stream is closed at once and the zip stream reopens the file.
        FileUtils.openOutputStream(zipFile).close();
        return new ZipArchiveOutputStream(zipFile);
    }
}
