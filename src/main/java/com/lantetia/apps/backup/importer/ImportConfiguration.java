package com.lantetia.apps.backup.importer;

import com.lantetia.apps.backup.ConnectionProvider;
import com.lantetia.apps.backup.progress.ProgressMonitor;

/**
 * What an import works with: the database connection and the progress monitor.
 */
public interface ImportConfiguration {

    /**
     * The import runs its statements on connections from this provider.
     */
    ConnectionProvider getConnectionProvider();

    ProgressMonitor getProgressMonitor();
}
