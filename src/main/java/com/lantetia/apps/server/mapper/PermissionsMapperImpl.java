/*
 * Builds a PermissionsVo field by field, returning an empty VO when the entity is null. Scalar and
 * audit fields are copied only when non-null. The nested role, module and option are converted
 * through a single RoleMapper instance, so their VOs come from RoleMapper's rules, not from the
 * other permission mappers.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.vo.permission.PermissionsVo;

import org.mapstruct.factory.Mappers;

public class PermissionsMapperImpl implements PermissionsMapper{
	 /**
	  * Looked up once per mapper instance through MapStruct and shared by all three nested
	  * conversions below.
	  */
	 private final RoleMapper roleMapper = Mappers.getMapper( RoleMapper.class );
	@Override
	public PermissionsVo permissionsEntityToVo1(PermissionsEntity entity) {
		PermissionsVo permissionsVo = new PermissionsVo();
		if(entity!=null){
			if(entity.getCreatedBy()!=null)
				permissionsVo.setCreatedBy(entity.getCreatedBy());
			if(entity.getCreated()!=null)
				permissionsVo.setCreated(entity.getCreated());
			if(entity.getModifiedBy()!=null)
				permissionsVo.setModifiedBy(entity.getModifiedBy());
			if(entity.getModified()!=null)
				permissionsVo.setModified(entity.getModified());
			if(entity.getId()!=null)
				permissionsVo.setId(entity.getId());
			// Each nested object is converted only when present; otherwise the VO keeps its
			// default for that field.
			if(entity.getRole()!=null)
				permissionsVo.setRole(roleMapper.roleEnityToVo(entity.getRole()));
			if(entity.getPermission()!=null)
				permissionsVo.setPermission(entity.getPermission());
			if(entity.getPermModule()!=null)
				permissionsVo.setPermModule(roleMapper.permissionModulesEntityToVo(entity.getPermModule()));
			if(entity.getPermOpts()!=null)
				permissionsVo.setPermOpts(roleMapper.permissionOptionEntityToVo(entity.getPermOpts()));
		}
		return permissionsVo;
	}

}
