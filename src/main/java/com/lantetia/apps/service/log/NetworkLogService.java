/*
 * Declares per-company network log operations: create one entry, delete the entries of one log
 * type, and list the entries that match a type criterion.
 */
package com.lantetia.apps.service.log;

import com.lantetia.apps.persistence.entity.log.NetworkLog;
import com.lantetia.apps.vo.log.NetworkLogVo;

import java.util.List;

/**
 * Network Logs service
 * 
 * @see NetworkLog
 */
public interface NetworkLogService {

    void createLog(Long companyId, NetworkLogVo networkLogVo);

    void deleteAllLogsByCompanyId(Long companyId, Integer networkLogType);

    List<NetworkLog> findByType(Long companyId, Integer searchCriteria);
}
