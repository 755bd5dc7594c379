/*
 * Converts event-source entities into value objects, one at a time or from an array into a list.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.server.persistence.entity.event.EventSourceEntity;
import com.lantetia.apps.vo.EventSourceVo;

import java.util.ArrayList;
import java.util.List;

public class EventSourceMapperImpl implements EventSourceMapper {

    /**
     * Copies id, name, i18n key and component id, each only when non-null. A null entity yields an
     * empty EventSourceVo.
     */
    @Override
    public EventSourceVo eventSourceEntityToVo(EventSourceEntity eventSource) {
        EventSourceVo eventSourceVo = new EventSourceVo();
        if ( eventSource != null ) {
            if ( eventSource.getId() != null ) {
                eventSourceVo.setId( eventSource.getId() );
            }
            if ( eventSource.getName() != null ) {
                eventSourceVo.setName( eventSource.getName() );
            }
            if ( eventSource.getI18nKey() != null ) {
                eventSourceVo.setI18nKey( eventSource.getI18nKey() );
            }
            if ( eventSource.getComponentId() != null ) {
                eventSourceVo.setComponentId( eventSource.getComponentId() );
            }
        }

        return eventSourceVo;
    }

    /**
     * A null array gives an empty list. Otherwise, each entry, null included, becomes one element
     * in array order, so the list length always equals the array length.
     */
    @Override
    public List<EventSource> eventSourceEntitiesToVo(EventSourceEntity[] sourceEntities) {
        if ( sourceEntities == null ) {
            return new ArrayList<>();
        }

        List<EventSource> list = new ArrayList<EventSource>( sourceEntities.length );
        for ( EventSourceEntity eventSourceEntity : sourceEntities ) {
            list.add( eventSourceEntityToVo( eventSourceEntity ) );
        }

        return list;
    }
}
