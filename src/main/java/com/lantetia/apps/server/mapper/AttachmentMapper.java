/*
 * Declares MapStruct conversions from attachment entities to AttachmentVo, one at a time or as a
 * list. RETURN_DEFAULT makes a null source map to an empty object or collection instead of null.
 * ALWAYS null-checks each source property before setting it.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.server.persistence.entity.attachment.AttachmentEntity;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.lantetia.apps.vo.calendar.CalendarVo;

import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, 
	nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS)
public interface AttachmentMapper {

	/**
	 * Mappers.getMapper loads the class named after this interface with an "Impl" suffix, which is
	 * AttachmentMapperImpl.
	 */
	AttachmentMapper INSTANCE = Mappers.getMapper(AttachmentMapper.class);
	
	AttachmentVo attachmentEntityToVo(AttachmentEntity entity);
	
	@BeanMapping(resultType=CalendarVo.class)
	List<Attachment> attachmentEntitiesToVo(AttachmentEntity[] entities);
	
}
