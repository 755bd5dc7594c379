/*
 * Spring component that implements NetworkLogService by passing each call unchanged to the
 * injected NetworkLogDao. Creation and deletion each run inside a Spring transaction. findByType
 * declares none of its own.
 */
package com.lantetia.apps.service.log.impl;

import com.lantetia.apps.persistence.dao.log.NetworkLogDao;
import com.lantetia.apps.persistence.entity.log.NetworkLog;
import com.lantetia.apps.service.log.NetworkLogService;
import com.lantetia.apps.vo.log.NetworkLogVo;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class NetworkLogServiceImpl implements NetworkLogService {

    /**
     * Supplied once through the constructor and final, so every call uses the same DAO.
     */
    private final NetworkLogDao dao;

    @Inject
    public NetworkLogServiceImpl(NetworkLogDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public void createLog(Long companyId, NetworkLogVo networkLogVo) {
        dao.createLog(companyId, networkLogVo);
    }


    @Override
    @Transactional
    public void deleteAllLogsByCompanyId(Long companyId, Integer networkLogType) {
        dao.deleteAllLogsByCompanyId(companyId, networkLogType);
    }


    @Override
    public List<NetworkLog> findByType(Long companyId, Integer searchCriteria) {
        return dao.findByType(companyId, searchCriteria);
    }

}
