/*
 * Maps role entities to RoleVo objects, singly or into a set. Each role copies its audit,
 * identity, naming and flag fields. Its permissions go through PermissionConverter only when the
 * role config carries a permission sub-config; otherwise the role gets an empty permission set.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.permission.PermissionsVo;

import java.util.HashSet;
import java.util.Set;

public class RoleConverter {
	
	private RoleConverter() {}

	/**
	 * convert role entity to role vo
	 * @param role
	 * @param roleConverterConfig
	 * @return RoleVo
	 */
	public static RoleVo roleEnityToVo(RoleEntity role, RoleConverterConfig roleConverterConfig) {
		// Created before the null check, so a null role yields an empty RoleVo rather than null.
		RoleVo roleVo = new RoleVo();
		if (role != null) {
			if (role.getCreatedBy() != null) {
				roleVo.setCreatedBy(role.getCreatedBy());
			}
			if (role.getCreated() != null) {
				roleVo.setCreated(role.getCreated());
			}

			if (role.getModifiedBy() != null) {
				roleVo.setModifiedBy(role.getModifiedBy());
			}
			if (role.getModified() != null) {
				roleVo.setModified(role.getModified());
			}

			if (role.getId() != null) {
				roleVo.setId(role.getId());
			}

			if (role.getName() != null) {
				roleVo.setName(role.getName());
			}

			if (role.getLabel() != null) {
				roleVo.setLabel(role.getLabel());
			}

			if (role.getIsDefault() != null) {
				roleVo.setIsDefault(role.getIsDefault());
			}
			if (role.getDeleted() != null) {
				roleVo.setDeleted(role.getDeleted());
			}

			// Default empty set, replaced below only when permission conversion runs and returns a
			// set.
			roleVo.setPermissions(new HashSet<>());

			if (roleConverterConfig.getPermissionConverterConfig() != null) {

				Set<PermissionsVo> permissionsVos = PermissionConverter.permissionsEntityToVos(role.getPermissions(),roleConverterConfig.getPermissionConverterConfig());
				if (permissionsVos != null) {
					roleVo.setPermissions(permissionsVos);
				}
			}
			
			// These two are copied without a null check, so a null value on the entity is passed
			// straight to the setter.
			roleVo.setCanEditPermissions(role.getCanEditPermissions());
			roleVo.setIsSystem(role.getIsSystem());
			
		}
		return roleVo;

	}
	
	/**
	 * convert role element into Set
	 * 
	 * @param roleEntityArray
	 *     to convert
	 * @return Set<Role>
	 */
	public static Set<Role> roleEntityArrayToSet(RoleEntity[] roleEntityArray,RoleConverterConfig roleConverterConfig) {
		if(roleEntityArray == null)
			return new HashSet<>();
		// Capacity sized so the array fits under the default 0.75 load factor without rehashing,
		// never below 16: 30 roles give 30/.75 + 1 = 41, and 3 roles give max(5, 16) = 16.
		Set<Role> set = new HashSet<>(Math.max((int) (roleEntityArray.length/.75F) + 1, 16)); 
		for (RoleEntity roleEntity : roleEntityArray) {
			set.add(roleEnityToVo(roleEntity, roleConverterConfig));
		}
		return set;
	}

	

}
