/*
 * Declares one export step that writes into an open zip archive stream using the shared
 * import/export configuration.
 */
package com.lantetia.apps.backup.exporter;

import com.lantetia.apps.backup.ImportExportConfiguration;

import java.io.IOException;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public interface FileExporter {

    void export(ZipArchiveOutputStream zipOut, ImportExportConfiguration config) throws IOException;
}
