/*
 * Declares the MapStruct conversion of event-source entities into value objects, singly and as a
 * list.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.server.persistence.entity.event.EventSourceEntity;
import com.lantetia.apps.vo.EventSourceVo;

import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

/**
 * RETURN_DEFAULT makes a null source map to an empty value object or empty list, and ALWAYS makes
 * each property copy null-checked.
 */
@Mapper(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, uses = { ProjectMapper.class } )
public interface EventSourceMapper {
	
	EventSourceMapper INSTANCE = Mappers.getMapper( EventSourceMapper.class );
	
	EventSourceVo eventSourceEntityToVo(EventSourceEntity eventSource);
	
	// resultType makes each element of the EventSource-typed list an EventSourceVo.
	@BeanMapping( resultType = EventSourceVo.class )
	List<EventSource> eventSourceEntitiesToVo(EventSourceEntity[] sourceEntities);

}
