package com.lantetia.apps.backup.exporter;

import com.lantetia.apps.backup.EntityNameProcessor;
import com.lantetia.apps.backup.Table;

/**
 * Supplies every table with its rows; names are passed through nameProcessor.
 */
public interface TableReader {

    /**
     * Read all tables and their data from the database.
     * @param nameProcessor processor for entity names.
     * @return the tables read.
     */
    Iterable<Table> read(EntityNameProcessor nameProcessor);
}
