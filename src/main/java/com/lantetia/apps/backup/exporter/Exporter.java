package com.lantetia.apps.backup.exporter;

import com.lantetia.apps.backup.ImportExportConfiguration;
import com.lantetia.apps.backup.node.NodeCreator;

/**
 * This knows how to export a node created with NodeCreator.
 */
public interface Exporter {
    /**
     * Implementations consume the node built by NodeCreator, using the given configuration.
     */
    void export(NodeCreator nodeCreator, ImportExportConfiguration config);
}
