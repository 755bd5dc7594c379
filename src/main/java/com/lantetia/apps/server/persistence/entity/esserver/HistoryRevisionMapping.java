package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A revision that groups user history rows written together.
 */
@Preload
@Table("HISTORY_REVISION")
public interface HistoryRevisionMapping extends Entity {
}
