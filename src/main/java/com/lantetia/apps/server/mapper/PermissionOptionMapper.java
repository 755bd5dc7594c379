/*
 * MapStruct contract for permission options that also declares the module conversion. The
 * generated option mapping can then call it for the nested module, and an option VO carries a
 * converted module, not the entity. INSTANCE resolves to PermissionOptionMapperImpl.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.permission.PermissionModulesEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionOptionEntity;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;

import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueMappingStrategy = NullValueMappingStrategy.RETURN_DEFAULT, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, uses = { ProjectMapper.class, })
public interface PermissionOptionMapper {
	public static PermissionOptionMapper INSTANCE = Mappers.getMapper(PermissionOptionMapper.class);

	public PermissionOptionVo permissionOptionEntityToVo(PermissionOptionEntity entity);
	
	// Repeats the same signature as PermissionModulesMapper so that this mapper converts modules
	// on its own.
	public PermissionModulesVo permissionModulesEntityToVo(PermissionModulesEntity entity);
}
