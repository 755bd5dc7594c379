/*
 * Declares network log storage: lookup by user and type, creation from a NetworkLogVo, and bulk
 * deletion by entity type.
 */
package com.lantetia.apps.persistence.dao.log;

import com.lantetia.apps.persistence.entity.log.NetworkLog;
import com.lantetia.apps.vo.log.NetworkLogVo;

import java.util.List;

public interface NetworkLogDao {

    List<NetworkLog> findByType(Long userId, Integer type);

    void createLog(Long userId, NetworkLogVo networkLogVo);

    void deleteAllLogsByCompanyId(Long userId, Integer entityType);
}
