/*
 * Maps user entities to UserVo objects, singly or as sets, and turns user-role links into RoleVo
 * sets. The single-user method copies plain fields and, guided by UserConverterConfig, converts
 * the designation, manager, teams and roles. The manager recurses back into userEntityToVo, and
 * teams go through TeamConverter, which may call back here for leads and members, so the depth is
 * bounded by how the sub-configs nest. Roles are unwrapped from each link entity and handed to
 * RoleConverter.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserVo;

import java.util.HashSet;
import java.util.Set;

public class UserConverter {
	
	private UserConverter() {}
	
	/**
	 * convert user entity to user vo
	 * @param entity
	 * @param userConverterConfig
	 * @return UserVo
	 */
	public static UserVo userEntityToVo(UserEntity entity, UserConverterConfig userConverterConfig) {
		// Stays null for a null entity; a non-null entity requires a non-null config, which is
		// read for every nested part.
		UserVo userVo=null;
		if(entity!=null) {
			userVo=new UserVo();
			
			if (entity.getCreatedBy() != null) {
				userVo.setCreatedBy(entity.getCreatedBy());
			}
			if (entity.getCreated() != null) {
				userVo.setCreated(entity.getCreated());
			}

			if (entity.getModifiedBy() != null) {
				userVo.setModifiedBy(entity.getModifiedBy());
			}
			if (entity.getModified() != null) {
				userVo.setModified(entity.getModified());
			}
			
			if (entity.getId() != null) {
				userVo.setId(entity.getId());
			}
			
			// The key fills both key and accountId, so both get the same value when a key exists.
			if (entity.getKey() != null) {
				userVo.setKey(entity.getKey());
				userVo.setAccountId(entity.getKey());
			}
			
			if (entity.getUsername() != null) {
				userVo.setUsername(entity.getUsername());
			}
			
			if (entity.getDisplayName() != null) {
				userVo.setDisplayName(entity.getDisplayName());
			}
			
			// The designation sub-config only gates the call; DesignationConverter is given no
			// config.
			if (userConverterConfig.getDesignationConverterConfig() != null && entity.getDesignation() != null) {
				userVo.setDesignation(DesignationConverter.designationEntityToVo(entity.getDesignation()));
			}
			
			// The manager is converted recursively with the manager sub-config, so a chain of
			// managers stops where that config has no manager config of its own.
			if (userConverterConfig.getManagerConverterConfig() != null && entity.getManager() != null) {
				userVo.setManager(UserConverter.userEntityToVo(entity.getManager(),userConverterConfig.getManagerConverterConfig()));
			}
			
			if (entity.getStatus() != null) {
				userVo.setStatus(entity.getStatus());
			}
			
			
			// Teams here and roles below start as empty sets and are replaced only when the
			// sub-config is set and the conversion returns a set.
			userVo.setTeams(new HashSet<>());
			if(userConverterConfig.getTeamConverterConfig()!=null) {
				Set<? extends Team> teamSet = TeamConverter.teamEntitiesToVos(entity.getTeams(),userConverterConfig.getTeamConverterConfig());
				if(teamSet!=null) {
					userVo.setTeams(teamSet);
				}
			}
			
			userVo.setRoles(new HashSet<>());
			if(userConverterConfig.getRoleConverterConfig()!=null) {
				Set<? extends Role> roleSet = userRoleEntityArrayToRoleSet(entity.getRoles(),userConverterConfig.getRoleConverterConfig());
				if(roleSet!=null) {
					userVo.setRoles(roleSet);
				}
			}
			
			if (entity.getTimeZone() != null) {
				userVo.setTimeZone(entity.getTimeZone());
			}
			
			if(entity.getExternalId()!=null) {
				userVo.setExternalId(entity.getExternalId());
			}
			
		}
		return userVo;
	}
	
	/**
	 * convert user entities to user objects
	 * 
	 * @param userEntityArray
	 *     to convert
	 * @param userConverterConfig
	 *     custom user converter
	 * @return Set<User>
	 *     user set
	 */
	public static Set<User> userEntityArrayToUserSet(UserEntity[] userEntityArray, UserConverterConfig userConverterConfig) {
		if(userEntityArray == null)
			return new HashSet<>();
		Set<User> set = new HashSet<>(Math.max((int) (userEntityArray.length/.75F) + 1, 16));
		for (UserEntity userEntity : userEntityArray) {
			set.add(userEntityToVo(userEntity, userConverterConfig));
		}
		return set;
	}
	
	/**
	 * convert user role entities to role objects
	 * 
	 * @param userRoleEntityArray
	 *     to convert
	 * @param roleConverterConfig
	 *     custom role converter
	 * @return Set<RoleVo>
	 *     role set
	 */
	public static Set<? extends Role> userRoleEntityArrayToRoleSet(UserRoleEntity[] userRoleEntityArray, RoleConverterConfig roleConverterConfig) {
		if(userRoleEntityArray == null)
			return new HashSet<>();
		// Sized so the array fits under the default load factor: 9 links give 9/.75 + 1 = 13,
		// which is raised to 16.
		Set<RoleVo> set = new HashSet<>(Math.max((int) (userRoleEntityArray.length/.75F) + 1, 16));
		for (UserRoleEntity userRoleEntity : userRoleEntityArray) {
			set.add(userRoleEntityToRoleVo(userRoleEntity, roleConverterConfig));
		}
		return set;
	}
	
	/**
	 * Returns an empty RoleVo for a null link; a link with a null role also ends as an empty
	 * RoleVo, because roleEnityToVo does the same.
	 */
	public static RoleVo userRoleEntityToRoleVo(UserRoleEntity userRoleEntity, RoleConverterConfig roleConverterConfig) {
		RoleVo roleVo = new RoleVo();
		if(userRoleEntity != null) {
			roleVo = RoleConverter.roleEnityToVo(userRoleEntity.getRole(),roleConverterConfig);
		}
		return roleVo;
	}
}
