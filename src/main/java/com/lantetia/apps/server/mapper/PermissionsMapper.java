/*
 * MapStruct contract that turns a permission entity, which links a role to a module and an option,
 * into a PermissionsVo. INSTANCE resolves to PermissionsMapperImpl.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.vo.permission.PermissionsVo;

import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

/**
 * Nested team, designation and role types are delegated to the listed mappers.
 */
@Mapper(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, uses = { TeamMapper.class,
		DesignationMapper.class, RoleMapper.class })
public interface PermissionsMapper {
	public static PermissionsMapper INSTANCE = Mappers.getMapper(PermissionsMapper.class);

	public PermissionsVo permissionsEntityToVo1(PermissionsEntity entity);
}
