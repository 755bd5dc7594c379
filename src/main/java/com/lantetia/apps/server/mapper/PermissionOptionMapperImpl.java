/*
 * Converts a permission option entity into a VO, converting its nested module through this class's
 * own module method. Both methods return an empty VO for a null entity, and both copy reference
 * fields only when non-null. The module method matches PermissionModulesMapperImpl field for
 * field, so a change to one should be mirrored in the other.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.server.persistence.entity.permission.PermissionModulesEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionOptionEntity;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;

public class PermissionOptionMapperImpl implements PermissionOptionMapper {

	@Override
	public PermissionOptionVo permissionOptionEntityToVo(PermissionOptionEntity entity) {
		PermissionOptionVo permissionOptionVo = new PermissionOptionVo();
		if(entity!=null){
			if(entity.getId()!=null)
				permissionOptionVo.setId(entity.getId());
			// The nested module is converted, not assigned, so the VO holds a PermissionModulesVo;
			// a null module leaves the VO's module unset.
			if(entity.getPermModule()!=null)
				permissionOptionVo.setPermModule(permissionModulesEntityToVo(entity.getPermModule()));
			if(entity.getOptionName()!=null)
				permissionOptionVo.setOptionName(entity.getOptionName());
			// Sequence is copied without a null guard, as in the module mapping.
			permissionOptionVo.setSequence(entity.getSequence());
		}
		return permissionOptionVo;
	}

	@Override
	public PermissionModulesVo permissionModulesEntityToVo(PermissionModulesEntity entity) {
		PermissionModulesVo permissionModulesVo = new PermissionModulesVo();
		if(entity!=null){
			if(entity.getId()!=null)
				permissionModulesVo.setId(entity.getId());
			if(entity.getModuleName()!=null)
				permissionModulesVo.setModuleName(entity.getModuleName());
			if(entity.getSubModuleName()!=null)
				permissionModulesVo.setSubModuleName(entity.getSubModuleName());
			if(entity.getPermName()!=null)
				permissionModulesVo.setPermName(entity.getPermName());
			permissionModulesVo.setSequence(entity.getSequence());
			permissionModulesVo.setCanEdit(entity.getCanEdit());
		}
		return permissionModulesVo;
	}

}
