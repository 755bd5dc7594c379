/*
 * Runs an export with a mapping retriever and returns the file name holder.
 */
package com.lantetia.apps.backup;

public interface ExportService
{
    ExportData exportData(JiraMappingRetriever mappingRetriever);
}
