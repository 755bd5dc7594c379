/*
 * Existence check by company, entity id and type; WatcherServiceImpl queries every bean.
 */
package com.lantetia.apps.service.watcher;

public interface WatcherEntityService {
    boolean isEntityExists(Long companyId, Long entityId, Integer type);
}
