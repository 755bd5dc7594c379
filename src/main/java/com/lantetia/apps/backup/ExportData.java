/*
 * Mutable holder for an export file name, set by constructor or setter; it stays null until set
 * when built empty.
 */
package com.lantetia.apps.backup;

public class ExportData {

    private String exportFileName;

    public ExportData(String exportFileName) {
        this.exportFileName = exportFileName;
    }

    public ExportData() {

    }

    public String getExportFileName() {
        return exportFileName;
    }

    public void setExportFileName(String exportFileName) {
        this.exportFileName = exportFileName;
    }
}
