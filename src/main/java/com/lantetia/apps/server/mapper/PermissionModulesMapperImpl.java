/*
 * Builds a PermissionModulesVo from a module entity, returning an empty VO rather than null when
 * the entity is null. Reference fields are copied only when non-null, so a null in the entity
 * leaves the VO's default untouched.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.permission.PermissionModulesEntity;
import com.lantetia.apps.vo.permission.PermissionModulesVo;

public class PermissionModulesMapperImpl implements PermissionModulesMapper {

	@Override
	public PermissionModulesVo permissionModulesEntityToVo(PermissionModulesEntity entity) {
		PermissionModulesVo permissionModulesVo = new PermissionModulesVo();
		if (entity != null) {
			if (entity.getId() != null)
				permissionModulesVo.setId(entity.getId());
			if (entity.getModuleName() != null)
				permissionModulesVo.setModuleName(entity.getModuleName());
			if (entity.getSubModuleName() != null)
				permissionModulesVo.setSubModuleName(entity.getSubModuleName());
			if (entity.getPermName() != null)
				permissionModulesVo.setPermName(entity.getPermName());
			// Sequence and canEdit are copied unconditionally, unlike the guarded fields above.
			permissionModulesVo.setSequence(entity.getSequence());
			permissionModulesVo.setCanEdit(entity.getCanEdit());
		}

		return permissionModulesVo;
	}

}
