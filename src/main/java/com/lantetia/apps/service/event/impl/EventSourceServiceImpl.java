/*
 * Spring component that serves a company's event sources from the DAO. Creation runs in a
 * transaction and wraps the DAO's new entity in a ServiceResponse. Listing also runs in a
 * transaction and passes the DAO's list through populate before returning it. Lookup by component
 * id goes straight to the DAO.
 */
package com.lantetia.apps.service.event.impl;

import com.lantetia.apps.persistence.dao.event.EventSourceDao;
import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.event.EventSourceService;
import com.lantetia.apps.vo.EventSourceVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class EventSourceServiceImpl implements EventSourceService {
	private final EventSourceDao<EventSource> dao;
	private final I18n i18n;

	@Inject
	public EventSourceServiceImpl(EventSourceDao<EventSource> dao, I18n i18n) {
		this.dao = dao;
		this.i18n = i18n;
	}

	@Override
	@Transactional
	public ServiceResponse<EventSource> create(Long companyId, EventSourceVo eventSourceVo) {
		// The response instance holds whatever the DAO returns for the new source.
		ServiceResponse<EventSource> response = ServiceResponse.createInstance();
		response.setInstance(dao.create(companyId, eventSourceVo));
		return response;
	}

	@Override
	@Transactional
	public List<EventSource> findAll(Long companyId) {
		List<EventSource> events = dao.findAll(companyId);
		return populate(events, companyId);
	}

	/**
	 * Builds a new list in DAO order holding only sources whose componentId is non-null. For each
	 * kept source with an i18n key, the name is overwritten with the translated text, so the
	 * entities themselves are changed. For example, three sources where one has a null componentId
	 * give a two-element list.
	 */
	private List<EventSource> populate(List<EventSource> events, Long companyId) {
		List<EventSource> newEvents = new ArrayList<>();
		for (EventSource eventSource : events) {
			if (eventSource.getComponentId() != null) {
				if (eventSource.getI18nKey() != null) {
					eventSource.setName(i18n.getText(eventSource.getI18nKey()));
				}
				newEvents.add(eventSource);
			}
		}
		return newEvents;
	}

	/**
	 * Returns the DAO's result as is, so this result is not filtered by componentId and its name
	 * is not translated as in findAll.
	 */
	@Override
	public Optional<EventSource> findByComponentId(Long companyId, String componentId) {
		return dao.findByComponentId(companyId, componentId);
	}

}
