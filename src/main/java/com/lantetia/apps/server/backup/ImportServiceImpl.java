/*
 * Restores a backup in two stages on the calling thread. First backup.restore loads the database,
 * then the file store restores the attachments for the same company and file name. Each stage
 * reports to the logging progress monitor with its own begin and end messages, nested inside an
 * outer begin/end pair.
 */
package com.lantetia.apps.server.backup;

import com.lantetia.apps.backup.Backup;
import com.lantetia.apps.backup.ImportService;
import com.lantetia.apps.backup.progress.ProgressMonitor;
import com.lantetia.apps.service.attachment.FileStoreService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Service used to restore a backup that ExportServiceImpl wrote: the database, then the attachments.
 */
@Component
public class ImportServiceImpl implements ImportService {

    private static final Logger logger = LoggerFactory.getLogger(ImportServiceImpl.class);

    private final Backup backup;

    private final ProgressMonitor progressMonitor;

    private final FileStoreService fileStoreService;

    @Inject
    public ImportServiceImpl(Backup backup, @Qualifier("loggingExporterProgressMonitor") ProgressMonitor progressMonitor, FileStoreService fileStoreService) {
        this.backup = backup;
        this.progressMonitor = progressMonitor;
        this.fileStoreService = fileStoreService;
    }

    @Override
    public void importData(Long companyId, String fileName) throws Exception {
        logger.info("In importData for {}", fileName);
        // Opens the outer progress span, which the finally block below closes.
        progressMonitor.begin();
        try {
            progressMonitor.begin("Start database import");
            // The null second argument is passed unchanged. If this call throws, the attachments
            // stage never starts.
            backup.restore(companyId, null, fileName, progressMonitor);
            progressMonitor.end("Completed database import");

            progressMonitor.begin("Start attachments import");
            // A null companyId becomes 0 here, while the database stage received it unchanged.
            fileStoreService.restoreAllAttachments(companyId == null ? 0L : companyId, fileName, 0L);
            progressMonitor.end("Completed attachments import");
        } finally {
            // Runs even when a stage throws, so the outer progress span always closes; the failed
            // stage's own end message is never sent.
            logger.info("Import done");
            progressMonitor.end();
        }
    }
}
