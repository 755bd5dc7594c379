/*
 * Declares watcher operations: starting and stopping a watch described by a WatcherVo, and listing
 * the watchers of an entity and type, optionally narrowed to one user, with the lookups shaped by
 * a WatcherConverterConfig.
 */
package com.lantetia.apps.service.watcher;

import com.lantetia.apps.converter.config.WatcherConverterConfig;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.watcher.WatcherVo;

import java.util.List;

public interface WatcherService {
    ServiceResponse<Watcher> startWatching(Long companyId, WatcherVo watcherVo, WatcherConverterConfig watcherConverterConfig);

    ServiceResponse<Boolean> stopWatching(Long companyId, WatcherVo watcherVo);

    List<Watcher> findByEntityIdAndType(Long companyId, Long entityId, Integer type, WatcherConverterConfig watcherConverterConfig);

    List<Watcher> findWatcher(Long companyId, Long entityId, Integer type, Long userId, WatcherConverterConfig watcherConverterConfig);
}
