/*
 * Persists and reads event sources through ActiveObjects, turning each stored EventSourceEntity
 * into an EventSource with TransformUtils. create writes the name, i18n key and component id
 * columns in one insert. findAll lists every row, lowest ID first. findByComponentId looks a
 * single row up by its component id.
 */
package com.lantetia.apps.server.persistence.dao.event;

import com.lantetia.apps.persistence.dao.event.EventSourceDao;
import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.event.EventSourceEntity;
import com.lantetia.apps.vo.EventSourceVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class EventSourceDaoImpl implements EventSourceDao<EventSource>{

	private final ActiveObjects ao;
	
	@Inject
	public EventSourceDaoImpl(ActiveObjects ao) {
		this.ao = ao;
	}
	
	@Override
	public boolean checkDuplicateByName(Long companyId, Long id, String name) {
		return false;
	}
	
	@Override
	public EventSource create(Long companyId, EventSourceVo eventSourceVo) {
		// The DBParam names must match the entity's column names, and all three values go into the
		// one insert, so the returned entity already carries them.
		EventSourceEntity entity = ao.create(EventSourceEntity.class,
				new DBParam("NAME", eventSourceVo.getName()),
				new DBParam("I18N_KEY", eventSourceVo.getI18nKey()),
				new DBParam("COMPONENT_ID", eventSourceVo.getComponentId()));
		return TransformUtils.toEventSourceEventImpl(entity);
	}

	@Override
	public List<EventSource> findAll(Long companyId) {
		// Ordering by ID ascending gives callers a stable order, lowest generated key first.
		Query query = Query.select().order("ID" + " ASC");
		EventSourceEntity[] entities = ao.find(EventSourceEntity.class, query);
		return TransformUtils.toEventSourceImplCollection(entities);
	}

	@Override
	public Optional<EventSource> findByComponentId(Long companyId, String componentId) {
		Query query = Query.select().where("COMPONENT_ID" + " = ? ", componentId);
		EventSourceEntity[] entities = ao.find(EventSourceEntity.class, query);
		EventSource eventSource = null;
		// If several rows share the component id, only the first row the query returns is used; no
		// match gives an empty Optional.
		if (entities.length > 0) {
			EventSourceEntity entity = entities[0];
			eventSource = TransformUtils.toEventSourceEventImpl(entity);
		}
		return Optional.ofNullable(eventSource);
	}	
}
