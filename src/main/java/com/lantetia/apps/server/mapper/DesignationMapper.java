/*
 * Declares the MapStruct conversion of a designation entity into its value object, exposed through
 * a shared INSTANCE.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.directory.DesignationEntity;
import com.lantetia.apps.vo.DesignationVo;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface DesignationMapper {
	
	DesignationMapper INSTANCE = Mappers.getMapper( DesignationMapper.class );
	
	DesignationVo designationEntityToDesignationVo(DesignationEntity designation);

}
