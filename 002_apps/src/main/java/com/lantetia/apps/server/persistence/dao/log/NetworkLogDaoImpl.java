/*
 * Satisfies NetworkLogDao without any storage: creating a log and deleting a company's logs do
 * nothing, and findByType returns an empty list.
 */
package com.lantetia.apps.server.persistence.dao.log;

import com.lantetia.apps.persistence.dao.log.NetworkLogDao;
import com.lantetia.apps.persistence.entity.log.NetworkLog;
import com.lantetia.apps.vo.log.NetworkLogVo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NetworkLogDaoImpl implements NetworkLogDao {

    @Override
    public void createLog(Long companyId, NetworkLogVo vo) {
    }

    @Override
    public void deleteAllLogsByCompanyId(Long companyId, Integer type) {
    }

    @Override
    public List<NetworkLog> findByType(Long companyId, Integer type) {
        // Builds a new list on each call, so callers get a non-null result.
        return new ArrayList<>();
    }

}
