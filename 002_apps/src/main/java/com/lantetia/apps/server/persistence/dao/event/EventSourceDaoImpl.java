/*
 * Creates and reads event source records through ActiveObjects, mapping each EventSourceEntity to
 * an EventSource with TransformUtils. Creation writes the name, i18n key and component ID from the
 * vo; reads either list every record ordered by ID or pick one by component ID.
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
public class EventSourceDaoImpl implements EventSourceDao<EventSource> {

    private final ActiveObjects ao;

    @Inject
    public EventSourceDaoImpl(final ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public boolean checkDuplicateByName(Long companyId,Long id, String name) {
        return false;
    }

    @Override
    public EventSource create(final Long companyId,final EventSourceVo eventSourceVo) {
        // Columns are named in upper case, for example I18N_KEY and COMPONENT_ID, matching the
        // form used in the queries below.
        final EventSourceEntity entity = ao.create(EventSourceEntity.class,
                new DBParam("name".toUpperCase(), eventSourceVo.getName()),
                new DBParam("i18n_key".toUpperCase(), eventSourceVo.getI18nKey()),
                new DBParam("component_id".toUpperCase(), eventSourceVo.getComponentId()));
        return TransformUtils.toEventSourceEventImpl(entity);
    }

    @Override
    public List<EventSource> findAll(Long companyId) {
        // No filter is applied, so every event source is returned, in ascending ID order.
        Query query = Query.select().order("id".toUpperCase()+" ASC");
        final EventSourceEntity[] entities = ao.find(EventSourceEntity.class, query);
        return TransformUtils.toEventSourceImplCollection(entities);
    }

    @Override
    public Optional<EventSource> findByComponentId(Long companyId,String componentId) {
        // If several rows share the component ID, only the first one returned by the query is
        // used; no match gives an empty Optional.
        Query query = Query.select().where("component_id".toUpperCase()+" = ? ", componentId);
        final EventSourceEntity[] entities = ao.find(EventSourceEntity.class, query);
        EventSource eventSource = null;
        if(entities.length > 0){
            EventSourceEntity entity = entities[0];
            eventSource = TransformUtils.toEventSourceEventImpl(entity);
        }

        return Optional.ofNullable(eventSource);
    }
}
