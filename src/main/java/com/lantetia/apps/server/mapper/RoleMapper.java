/*
 * Declares the MapStruct contract for roles and their permissions. The abstract methods are
 * implemented in RoleMapperImpl, while the two default methods turn user-role links into role
 * value objects by calling roleEnityToVo.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionModulesEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionOptionEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;
import com.lantetia.apps.vo.permission.PermissionsVo;

import java.util.HashSet;
import java.util.Set;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.factory.Mappers;

@Mapper(nullValueMappingStrategy=NullValueMappingStrategy.RETURN_DEFAULT, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS)
public interface RoleMapper {
	
	RoleMapper INSTANCE = Mappers.getMapper( RoleMapper.class );
	
	/**
	 * Unwraps the role from a user-role link; a null link gives an empty RoleVo, so a null entry
	 * never becomes null in a result set.
	 */
	default RoleVo userRoleEntityToRoleVo(UserRoleEntity userRoleEntity) {

		RoleVo roleVo = new RoleVo();
		if (userRoleEntity != null) {
			roleVo = roleEnityToVo(userRoleEntity.getRole());
		}
		return roleVo;
	}
	
	default Set<? extends Role> userRoleEntityArrayToRoleSet(UserRoleEntity userRoleEntityArray[]) {

		if (userRoleEntityArray == null) {
			return new HashSet<>();
		}
		// Sized so the set need not rehash at the default load factor: for 12 links, 12 / 0.75 =
		// 16, plus 1 gives 17; for 3 links the floor of 16 applies. Roles that compare equal
		// collapse into one entry.
		Set<RoleVo> roleVos = new HashSet<>( Math.max( (int) ( userRoleEntityArray.length / .75f ) + 1, 16 ) );
		for(UserRoleEntity userRoleEntity : userRoleEntityArray) {
			roleVos.add(userRoleEntityToRoleVo(userRoleEntity));
		}
		return roleVos;
	}
	
	/**
	 * The role field on a permission is left unset, so converting a permission never reaches back
	 * into a role.
	 */
	@Mappings({@Mapping(target = "role", ignore = true)})
	PermissionsVo permissionsEntityToVo(PermissionsEntity permissionsEntity);
	
	PermissionModulesVo permissionModulesEntityToVo(PermissionModulesEntity permissionsEntity);
	
	PermissionOptionVo permissionOptionEntityToVo(PermissionOptionEntity permissionsEntity);
	
	Set<PermissionsVo> permissionsEntityToVos(PermissionsEntity permissionsEntityArray[]);
	
	RoleVo roleEnityToVo(RoleEntity role);
}
