/*
 * Spring component that answers EventParticipantService by passing the company, event and
 * participant types straight to the injected EventParticipantDao, inside a Spring transaction.
 */
package com.lantetia.apps.service.notification.impl;

import com.lantetia.apps.persistence.dao.notification.EventParticipantDao;
import com.lantetia.apps.persistence.entity.notification.EventParticipant;
import com.lantetia.apps.service.notification.EventParticipantService;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class EventParticipantServiceImpl implements EventParticipantService {

    private final EventParticipantDao<EventParticipant> dao;

    @Inject
    public EventParticipantServiceImpl(EventParticipantDao<EventParticipant> dao){
        this.dao = dao;
    }

    @Override
    @Transactional
    public List<EventParticipant> findDisabledByEventAndType(Long companyId, Long event, List<Integer> types) {
        return dao.findDisabledByEventIdAndParticipantTypes(companyId, event, types);
    }
}
