/*
 * MapStruct contract for permission module entities that returns an empty VO for null input and
 * copies only non-null properties. INSTANCE resolves to PermissionModulesMapperImpl.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.permission.PermissionModulesEntity;
import com.lantetia.apps.vo.permission.PermissionModulesVo;

import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

/**
 * The uses clause lets MapStruct delegate nested property types to ProjectMapper methods.
 */
@Mapper(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, uses = { ProjectMapper.class, })
public interface PermissionModulesMapper {
	public static PermissionModulesMapper INSTANCE = Mappers.getMapper(PermissionModulesMapper.class);

	public PermissionModulesVo permissionModulesEntityToVo(PermissionModulesEntity entity);
}
