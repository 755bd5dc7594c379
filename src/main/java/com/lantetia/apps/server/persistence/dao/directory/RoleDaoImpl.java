/*
 * Reads and writes role rows through ActiveObjects and hands them back as RoleVo objects,
 * filtering out soft-deleted roles by their DELETED flag in most lookups. Several lookups build
 * RoleVo directly from entity getters, while other methods go through TransformUtils or
 * RoleConverter with a RoleConverterConfig. create writes a role row and can clone another role's
 * permission rows onto it. Deletion only sets the flag, so later finders skip the row while
 * permission and user-role rows still reference it. The injected AuthenticationContext is used
 * only to stamp audit information on newly created roles.
 */
package com.lantetia.apps.server.persistence.dao.directory;

import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.server.converter.PermissionConverter;
import com.lantetia.apps.server.converter.RoleConverter;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.RoleVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Implementation of Role data model.
 */

@Component
public class RoleDaoImpl implements RoleDao<Role> {
	
	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
	
	@Inject
	public RoleDaoImpl(ActiveObjects ao, AuthenticationContext authContext) {
		this.ao = ao;
		this.authContext = authContext;
	}

	/**
	 * Builds each RoleVo from the entity getters with a null fifth argument, so no permissions are
	 * loaded. Only rows with DELETED = false are returned.
	 */
	@Override
	public List<Role> findAll(Long companyId) {
		Query query = Query.select().from(RoleEntity.class);
		query.where(new StringBuilder("deleted".toUpperCase())
				.append(" = ? ").toString(), false);
		RoleEntity[] entities = ao.find(RoleEntity.class, query);
		List<Role> roles = new ArrayList<Role>();
		for(RoleEntity role : entities) {
			RoleVo roleVo = new RoleVo(role.getName(), role.getLabel(), role.getIsDefault(),
					role.getDeleted(), null,role.getIsSystem());
			roleVo.setId(role.getId());
			roles.add(roleVo);
		}
		return roles;
	}

	@Override
	@Deprecated
	public Optional<Role> findById(Long companyId, Long id) {
		RoleEntity entity = ao.get(RoleEntity.class, id);
		RoleVo roleVo = null;
		if (entity != null && !entity.getDeleted()) {
			roleVo = TransformUtils.toRoleFromEntity(entity);
			roleVo.setId(entity.getId());
		} 		
		return Optional.ofNullable(roleVo);

	}
	/**
	 * Same lookup as the deprecated overload, but conversion goes through RoleConverter, so the
	 * config decides what the result carries.
	 */
	public Optional<Role> findById(Long companyId, Long id, RoleConverterConfig roleConverterConfig) {
		RoleEntity entity = ao.get(RoleEntity.class, id);
		RoleVo roleVo = null;
		if (entity != null && !entity.getDeleted()) {

			roleVo = RoleConverter.roleEnityToVo(entity, roleConverterConfig);
		} 		
		return Optional.ofNullable(roleVo);

	}
	@Override
	public Optional<Role> findByName(Long companyId, String name) {
		RoleEntity[] entities = ao.find(RoleEntity.class,
				Query.select().where(new StringBuilder("name".toUpperCase()).append(" = ? ")
						.append(" AND ").append("deleted".toUpperCase()).append(" = ? ").toString(),
						name, false));
		RoleVo roleVo = null;
		if (entities.length > 0) {
			RoleEntity role = entities[0];
			roleVo = new RoleVo(role.getName(), role.getLabel(), role.getIsDefault(),
					role.getDeleted(), null,role.getIsSystem());
			roleVo.setId(role.getId());
		}
		return Optional.ofNullable(roleVo);
	}

	@Override
	public Role create(Long companyId, RoleVo roleVo) {
		RoleEntity entity = ao.create(RoleEntity.class, new DBParam("name".toUpperCase(), roleVo.getName()),
				new DBParam("label".toUpperCase(), roleVo.getLabel()),
				new DBParam("is_default".toUpperCase(), roleVo.getIsDefault()),
				new DBParam("deleted".toUpperCase(), roleVo.getDeleted()),
				new DBParam("is_system".toUpperCase(), roleVo.getIsSystem()),
				new DBParam("can_edit_permissions".toUpperCase(), roleVo.getCanEditPermissions()),
				new DBParam("description".toUpperCase(), roleVo.getDescription()));

		// The id only exists after ao.create has inserted the row, so a non-system role's name is
		// rewritten afterwards. For example, id 42 gives CUSTOM_ROLE_42. A null isSystem leaves
		// the submitted name in place.
		if (Boolean.FALSE.equals(roleVo.getIsSystem())) {
			entity.setName("CUSTOM_ROLE_" + entity.getId());
		}

		AOUtils.setAuditInfoOnCreate(entity, authContext);
		
		entity.save();

		// The returned role carries only the permissions copied here, which is an empty set when
		// no source role id was given.
		Set<Permissions> permissions = new HashSet<>();
		if(roleVo.getCopyPermRoleId()!=null){
			copyPermissions(entity, roleVo.getCopyPermRoleId(), permissions);
		}
		Role role = RoleConverter.roleEnityToVo(entity, new RoleConverterConfig());
		role.setPermissions(permissions);
		return role;
	}

	/**
	 * Re-creates every permission row of the source role under the new role's id, keeping
	 * permission, module and option ids. Options may be absent and are then copied as null. Each
	 * copy is converted and added to the caller's set.
	 */
	private void copyPermissions(RoleEntity entity, Long copyPermRoleId, Set<Permissions> permissions) {
		
		Query query = Query.select().from(PermissionsEntity.class);
		query.where("role_id".toUpperCase() + " = ? ", copyPermRoleId);
		PermissionsEntity[] permissionEntities = ao.find(PermissionsEntity.class, query);
		PermissionConverterConfig permissionConverterConfig=new PermissionConverterConfig();
		permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
		permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
		for(PermissionsEntity permission : permissionEntities) {
			PermissionsEntity perm = ao.create(PermissionsEntity.class, new DBParam("role_id".toUpperCase(), entity.getId()),
					new DBParam("permission".toUpperCase(), permission.getPermission()),
					new DBParam("perm_module_id".toUpperCase(), permission.getPermModule().getId()),
					new DBParam("perm_opts_id".toUpperCase(), permission.getPermOpts() != null ? permission.getPermOpts().getId() : null));
			permissions.add(PermissionConverter.permissionsEntityToVo(perm, permissionConverterConfig));
		}
	}

	/**
	 * Returns the first live role flagged as default, or empty if there is none.
	 */
	@Override
	public Optional<Role> findDefault(Long companyId) {
		RoleEntity role = null;
		RoleVo roleVo = null;
		RoleEntity[] defaultRoles = ao.find(RoleEntity.class,
				new StringBuilder("is_default".toUpperCase()).append(" = ? ").append(" AND ")
						.append("deleted".toUpperCase()).append(" = ? ").toString(), true, false);
		if (defaultRoles != null && defaultRoles.length > 0) {
			role = defaultRoles[0];
			roleVo = new RoleVo(role.getName(), role.getLabel(), role.getIsDefault(), role.getDeleted(), null,role.getIsSystem());
			roleVo.setId(role.getId());
		}
		return Optional.ofNullable(roleVo);
	}

	@Override
	public List<Role> findAllWithUserCount(Long companyId,Set<Integer> userStatuses) {
		String querySelect = String.join(", ",
				"ROLE_ID", "ID"
						);
       
		// One "?" per status; the array below supplies the values in the same iteration order.
		String placeholderCommaList=	String.join(", ", Iterables.transform(userStatuses, Functions.constant("?")));
		Object[] userStatusesArray=Iterables.toArray(userStatuses, Object.class);
		Query query=Query.select(querySelect).alias(UserRoleEntity.class, "urm")
				.alias(UserEntity.class, "u")
				.join(UserEntity.class,"u.ID = urm.USER_ID")
				.where("u.STATUS IN ("+placeholderCommaList+")", userStatusesArray);
		Map<Long, List<RoleVo>> userRoleMap=new HashMap<>();
		ao.stream(UserRoleEntity.class, query, roleEntity->{
			
		List<RoleVo> list = userRoleMap.get(roleEntity.getRole().getId());
		if (CollectionUtils.isEmpty(list)) {
		list = new ArrayList<>();
		}
		list.add(new RoleVo(roleEntity.getRole().getName(), roleEntity.getRole().getLabel(),
				roleEntity.getRole().getIsDefault(), roleEntity.getRole().getDeleted(), null,
				roleEntity.getRole().getIsSystem()));
		userRoleMap.put(roleEntity.getRole().getId(), list);
		});
				List<Role> roles =new ArrayList<>();
                for(Map.Entry<Long, List<RoleVo>> entry:userRoleMap.entrySet()){
                	RoleVo role=entry.getValue().get(0);

					// Deleted roles are dropped only here, after grouping, because the query
					// itself does not filter on DELETED.
					if(Boolean.FALSE.equals(role.getDeleted())){
                	role.setId(entry.getKey());
                	role.setUserCount(entry.getValue().size());
                	roles.add(role);}
                }
              return roles;
	}

	@Override
	public void setDefault(Long comanyId, Role role) {
		if (role == null) {
			return;
		}
		RoleEntity[] entities = ao.find(RoleEntity.class);
		for (RoleEntity dbRole : entities) {
			if (dbRole.getId().equals(role.getId())) {
				if (Boolean.FALSE.equals(dbRole.getIsDefault())) {
					dbRole.setIsDefault(true);
					dbRole.save();
				}
			} else if (Boolean.TRUE.equals(dbRole.getIsDefault())) {
				dbRole.setIsDefault(false);
				dbRole.save();
			}
		}
	}

	@Override
	public Role update(Long companyId, Role role) {
		
		// The role must have an id. Only label, edit-permission flag, system flag and description
		// are written; name, default flag and deleted state stay as stored.
		RoleEntity entity = ao.get(RoleEntity.class, role.getId());
                
		if (entity != null) {
			entity.setLabel(role.getLabel());			
			entity.setCanEditPermissions(role.getCanEditPermissions());
			entity.setIsSystem(role.getIsSystem());
			entity.setDescription(role.getDescription());
			entity.save();
		} 
		

		return TransformUtils.toRoleFromEntity(entity);
	}

	@Override
	public boolean delete(Long companyId, Long roleId) {
		RoleEntity entity = ao.get(RoleEntity.class, roleId);
		if (entity != null) {
			entity.setDeleted(true);
			entity.save();
		
			return true;
		}
		return false;
	}

	/**********
	 * Returns all non-deleted roles, converted with TransformUtils.
	 */
	@Override
	public List<Role> getRolesWithPermissions(Long companyId) {
		Query query = Query.select().from(RoleEntity.class);
		query.where(new StringBuilder("deleted".toUpperCase())
				.append(" = ? ").toString(), false);
		RoleEntity[] entities = ao.find(RoleEntity.class, query);
		List<Role> roles = new ArrayList<Role>();
		for (RoleEntity entity : entities) {
			roles.add(TransformUtils.toRoleFromEntity(entity));
		}
		return roles;
	}

	@Override
	public boolean checkDuplicateByLabel(Long companyId, RoleVo roleVo) {
		Long id  = (roleVo.getId() == null) ? 0 : roleVo.getId();
		String labelColumn = DaoHelper.quote("label".toUpperCase(), ao); 
		StringBuilder qStr = new StringBuilder();
		qStr.append(" LOWER( ").append(labelColumn).append(")").append(" = ? ");
		qStr.append(" AND ");
		qStr.append("id".toUpperCase()).append(" != ? ");
		qStr.append(" AND ");
		qStr.append("deleted".toUpperCase()).append(" = ? ");
		Query q = Query.select().where(qStr.toString(), roleVo.getLabel().toLowerCase(), id, false);
		int total = ao.count(RoleEntity.class, q);
		return total > 0;
	}

	@Override
	public long getUserCount(Long companyId, Long roleId) {
		Query query = Query.select().from(UserRoleEntity.class);
		query.where(new StringBuilder("role_id".toUpperCase())
				.append(" = ? ").toString(), roleId);
		return ao.count(UserRoleEntity.class, query);
	}

	@Override
	public List<Role> findByIds(Long companyId, List<Long> roleIds, RoleConverterConfig roleConverterConfig) {
		if (CollectionUtils.isEmpty(roleIds)) {
			return Collections.emptyList();
		}
		List<Object> params = new ArrayList<Object>();
		StringBuilder qStr = new StringBuilder();
		qStr.append("deleted".toUpperCase()).append(" = ? ");
		params.add(false);
		qStr.append(" AND ");
		qStr.append("id".toUpperCase()).append(" IN ( ");
		qStr.append(String.join(", ", Iterables.transform(roleIds, Functions.constant("?")))).append(")");
		params.addAll(roleIds);
		Query q = Query.select().from(RoleEntity.class).where(qStr.toString(), params.toArray());
		RoleEntity[] entities = ao.find(RoleEntity.class, q);

		return new ArrayList<>(RoleConverter.roleEntityArrayToSet(entities, roleConverterConfig));
	}
}
