package com.lantetia.apps.backup;

/**
 * A failure while exporting or importing data.
 */
public class ImportExportException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so exporter code throws it without declaring it.
     */
    public ImportExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
