/*
 * Declares conversions for notification events, event participants and event templates, plus list
 * forms of the last two. The mapper-level settings make a null source map to an empty value object
 * or empty collection, and make generated code check each property for null before setting it.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.notification.EventParticipant;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.server.persistence.entity.notification.EventEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventTemplateEntity;
import com.lantetia.apps.vo.notification.EventParticipantVo;
import com.lantetia.apps.vo.notification.EventTemplateVo;
import com.lantetia.apps.vo.notification.EventVo;

import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS)
public interface EventMapper {
	
	EventMapper INSTANCE = Mappers.getMapper( EventMapper.class );
	
	EventVo eventEntityToVo(EventEntity event);
	
	EventParticipantVo eventParticipantEntityToVo(EventParticipantEntity eventParticipant);
	
	EventTemplateVo eventTemplateEntityToVo(EventTemplateEntity eventTemplate);
	
	/**
	 * resultType makes MapStruct build an EventTemplateVo for each element of a list declared with
	 * the broader EventTemplate element type.
	 */
	@BeanMapping( resultType = EventTemplateVo.class )
	List<EventTemplate> eventTemplateEntitiesToVo(EventTemplateEntity[] eventTemplateEntities);
	
	/**
	 * Same resultType rule as the template list: each element is built as an EventParticipantVo.
	 */
	@BeanMapping( resultType = EventParticipantVo.class )
	List<EventParticipant> eventParticipantEntitiesToVo(EventParticipantEntity[] eventParticipantEntities);

}
