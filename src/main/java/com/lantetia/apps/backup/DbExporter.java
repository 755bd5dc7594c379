/*
 * Runs a fixed, non-empty list of exporters in order, each writing under one root node created on
 * the given stream writer. The configuration's progress monitor is begun before the first exporter
 * runs and ended after the last one finishes.
 */
package com.lantetia.apps.backup;

import com.lantetia.apps.backup.exporter.Exporter;
import com.lantetia.apps.backup.node.NodeBackup;
import com.lantetia.apps.backup.node.NodeCreator;
import com.lantetia.apps.backup.node.NodeStreamWriter;
import com.lantetia.apps.backup.progress.ProgressMonitor;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

public final class DbExporter
{
    private final List<Exporter> exporters;

    public DbExporter(Exporter... exporters)
    {
        this(Lists.newArrayList(Preconditions.checkNotNull(exporters)));
    }

    public DbExporter(List<Exporter> exporters)
    {
        // The varargs constructor funnels here, so both constructors reject a null or empty list.
        Preconditions.checkArgument(!Preconditions.checkNotNull(exporters).isEmpty(), "DbExporter must be created with at least one Exporter!");
        this.exporters = exporters;
    }

    public void exportData(NodeStreamWriter streamWriter, ImportExportConfiguration configuration)
    {
        final ProgressMonitor monitor = configuration.getProgressMonitor();
        monitor.begin();
        final NodeCreator node = NodeBackup.RootNode.add(streamWriter);
        for (final Exporter exporter : exporters)
        {
            exporter.export(node, configuration);
        }
        // Not reached if an exporter throws, since nothing wraps the loop in a finally.
        monitor.end();
    }
}
