/*
 * Per-company backup contract: save writes into a shared zip stream with progress and ID mappings,
 * and restore reads back from a named file.
 */
package com.lantetia.apps.backup;

import com.lantetia.apps.backup.progress.ProgressMonitor;

import java.io.IOException;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public interface Backup
{
    void save(Long companyId, ZipArchiveOutputStream zos, ProgressMonitor progress, JiraMappingRetriever mappingRetriever) throws IOException;

    void restore(Long companyId, Long userId, String file, ProgressMonitor progress);
}
