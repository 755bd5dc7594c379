/*
 * Implements the network log DAO without any storage: createLog and deleteAllLogsByCompanyId do
 * nothing, and findByType returns a new empty list on each call.
 */
package com.lantetia.apps.server.persistence.dao.log;

import com.lantetia.apps.persistence.dao.log.NetworkLogDao;
import com.lantetia.apps.persistence.entity.log.NetworkLog;
import com.lantetia.apps.vo.log.NetworkLogVo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class NetworkLogDaoImpl implements NetworkLogDao{

    @Override
    public void createLog(Long companyId, NetworkLogVo networkLog) {
    }

    @Override
    public List<NetworkLog> findByType(Long companyId, Integer type) {
    	return new ArrayList<NetworkLog>();
    }

    @Override
    public void deleteAllLogsByCompanyId(Long companyId, Integer type) {

    }
}
