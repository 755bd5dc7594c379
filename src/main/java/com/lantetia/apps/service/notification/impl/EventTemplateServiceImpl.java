/*
 * Spring component backing EventTemplateService. Both lookups forward to EventTemplateDao. update
 * lets the DAO apply the value object, then wraps the returned entity in a new ServiceResponse.
 * Every method is @Transactional, so each call's DAO work runs in one transaction.
 */
package com.lantetia.apps.service.notification.impl;

import com.lantetia.apps.persistence.dao.notification.EventTemplateDao;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.notification.EventTemplateService;
import com.lantetia.apps.vo.notification.EventTemplateVo;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class EventTemplateServiceImpl implements EventTemplateService {

    private final EventTemplateDao<EventTemplate> dao;

    @Inject
    public EventTemplateServiceImpl(EventTemplateDao<EventTemplate> dao){
        this.dao = dao;
    }

    @Override
    @Transactional
    public List<EventTemplate> find(Long companyId, Long eventId, List<Integer> participantTypes, Integer notificationType) {
        return dao.findByEventIdAndParticipantTypes(companyId, eventId, participantTypes, notificationType);
    }
    
    @Override
    @Transactional
    public List<EventTemplate> findAll() {
        return dao.findAll();
    }
    
    @Override
    @Transactional
	public ServiceResponse<EventTemplate> update(EventTemplateVo eventTemplateVo) {
		// A new response is created on every call. Only its instance is set here, so its other
		// fields keep whatever createInstance gives them.
		ServiceResponse<EventTemplate> response = ServiceResponse.createInstance();
		EventTemplate et = dao.update(eventTemplateVo);
		response.setInstance(et);
		return response;
	}
    
}
