package com.lantetia.apps.persistence.dao.watcher;

import com.lantetia.apps.converter.config.WatcherConverterConfig;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.vo.watcher.WatcherVo;

import java.util.List;

/**
 * Watcher DAO; startWatching and stopWatching take a value object, while the finders return
 * entities.
 */
public interface WatcherDao <T extends Watcher> {

  /**
   * start watching
   *
   * @param companyId
   * @param watcher
   * @param config
   * @return
   */
  Watcher startWatching(Long companyId, WatcherVo watcher, WatcherConverterConfig config);

  /**
   * Stop watching
   *
   * @param companyId
   * @param watcher
   */
  void stopWatching(Long companyId, WatcherVo watcher);

  /**
   * Find watcher by entity and type and entity name
   *
   *
   * @param userId
   * @param entityId
   * @param type
   * @param config
   * @return
   */
  List<Watcher> findByEntityIdAndType(Long userId, Long entityId, Integer type, WatcherConverterConfig config);

  /**
   * Finds watchers for one entity, filtered by company, user and type; config controls how results
   * are converted.
   */
  List<Watcher> findWatcher(Long companyId, Long userId , Integer type, Long entityId, WatcherConverterConfig config);


}
