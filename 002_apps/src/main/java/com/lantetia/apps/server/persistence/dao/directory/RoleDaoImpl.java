/*
 * Reads and writes role rows through ActiveObjects and turns them into role value objects. Each
 * role finder skips rows whose DELETED flag is set, and delete only sets that flag, so a removed
 * role stays in the table but is no longer returned by the finders. Create can clone another
 * role's permission rows onto the new role. User counts come either from a query joined on user
 * status or from a plain count of user-role links.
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
 * ActiveObjects implementation of Role DAO.
 *
 *
 */
@Component
public class RoleDaoImpl implements RoleDao<Role> {

    /**
     * ActiveObjects handle used for every query, insert and save in this class.
     */
    private final ActiveObjects ao;
    /**
     * Supplies the current user for the audit fields that create writes.
     */
    private final AuthenticationContext authContext;

    /**
     * Constructor.
     *
     * @param ao
     *            {@link ActiveObjects}
     */
    @Inject
    public RoleDaoImpl(final ActiveObjects ao, final AuthenticationContext authContext) {
        this.ao = ao;
        this.authContext = authContext;
    }

    /**
     * Returns every non-deleted role in query order. Each RoleVo is built with null in the
     * permissions slot, unlike the TransformUtils conversion used by getRolesWithPermissions.
     */
    @Override
    public List<Role> findAll(final Long companyId) {
        Query query = Query.select().from(RoleEntity.class);
        query.where(new StringBuilder("deleted".toUpperCase()).append(" = ? ").toString(),false);
        RoleEntity[] entities = ao.find(RoleEntity.class, query);

        final List<Role> roles = new ArrayList<>();
        for(RoleEntity role: entities) {
        	RoleVo roleVo = new RoleVo(role.getName(), role.getLabel(), role.getIsDefault(), role.getDeleted(), null, role.getIsSystem());
        	roleVo.setId(role.getId());
        	roles.add(roleVo);
        }

        return roles;
    }

    /**
     * Older lookup that builds the value through TransformUtils and then copies the id across. An
     * unknown id and a soft-deleted row both give an empty Optional.
     */
    @Deprecated
    @Override
    public Optional<Role> findById(final Long companyId, final Long id) {
    	RoleEntity entity = ao.get(RoleEntity.class, id);
    	RoleVo roleVo = null;
    	if (entity != null && !entity.getDeleted()) {
    		roleVo = TransformUtils.toRoleFromEntity(entity);
    		roleVo.setId(entity.getId());
    	}
        return Optional.ofNullable(roleVo);
    }

    /**
     * Filters the same way as the deprecated overload, but hands the conversion to RoleConverter
     * with the caller's config.
     */
    @Override
    public Optional<Role> findById(final Long companyId, final Long id, RoleConverterConfig roleConverterConfig) {
        RoleEntity entity = ao.get(RoleEntity.class, id);
        RoleVo roleVo = null;

        if (entity != null && !entity.getDeleted()) {
            roleVo = RoleConverter.roleEnityToVo(entity, roleConverterConfig);
        }
        return Optional.ofNullable(roleVo);
    }


    /**
     * Matches NAME exactly as given among non-deleted rows. When several rows match, only the
     * first returned row is used.
     */
    @Override
    public Optional<Role> findByName(final Long companyId, final String name) {
    	RoleEntity[] entities = ao.find(RoleEntity.class,
                Query.select().where(new StringBuilder("name".toUpperCase()).append(" = ? ")
                                                              .append(" AND ")
                                                              .append("deleted".toUpperCase()).append(" = ? ").toString(),
                                    name, false));
    	RoleVo roleVo =  null;
    	if (entities.length > 0) {
    		RoleEntity role = entities[0];
    		roleVo = new RoleVo(role.getName(), role.getLabel(), role.getIsDefault(), role.getDeleted(), null, role.getIsSystem());
    		roleVo.setId(role.getId());
    	}

        return Optional.ofNullable(roleVo);
    }

    /**
     * Inserts the row with all seven columns from roleVo, then renames non-system roles to
     * CUSTOM_ROLE_ plus the generated id. The rename has to follow ao.create because the id exists
     * only after the insert. Example: a custom role that gets id 42 is stored as CUSTOM_ROLE_42,
     * whatever name was passed. A null isSystem keeps the supplied name.
     */
    @Override
    public Role create(final Long companyId, final RoleVo roleVo) {
        final RoleEntity entity = ao.create(RoleEntity.class, new DBParam("name".toUpperCase(), roleVo.getName()),
                            new DBParam("label".toUpperCase(), roleVo.getLabel()),
                            new DBParam("is_default".toUpperCase(), roleVo.getIsDefault()),
                            new DBParam("deleted".toUpperCase(), roleVo.getDeleted()),
                            new DBParam("is_system".toUpperCase(), roleVo.getIsSystem()),
                            new DBParam("can_edit_permissions".toUpperCase(), roleVo.getCanEditPermissions()),
                            new DBParam("description".toUpperCase(), roleVo.getDescription())
                );

        if(Boolean.FALSE.equals(roleVo.getIsSystem())) {
        	entity.setName("CUSTOM_ROLE_" + entity.getId());
        }

        // Audit fields are set before save, so they are written together with the rename.
        AOUtils.setAuditInfoOnCreate(entity, authContext);

        entity.save();
        Set<Permissions> permissions = new HashSet<>();

        // Without a source role id, no permission rows are created and the returned role carries
        // an empty permission set.
        if (roleVo.getCopyPermRoleId() != null) {
            copyPermissions(entity, roleVo.getCopyPermRoleId(), permissions);
        }

        // Converts with a default RoleConverterConfig, then attaches the permission set built
        // above.
        Role role = RoleConverter.roleEnityToVo(entity, new RoleConverterConfig());
        role.setPermissions(permissions);

        return role;
    }

    /**
     * Copies each PERMISSIONS row of the source role onto the new role, keeping the permission
     * value, module id and option id. Each copy is converted and added to the caller's set. Every
     * source row must have a module, because its id is read unconditionally; a missing option
     * becomes a null PERM_OPTS_ID. A source role with no rows adds nothing.
     */
    private void copyPermissions(RoleEntity entity, Long copyPermRoleId, Set<Permissions> permissions) {
        // select
        Query query = Query.select().from(PermissionsEntity.class);
        query.where("role_id".toUpperCase() + " = ? ", copyPermRoleId);
        PermissionsEntity[] permissionEntities = ao.find(PermissionsEntity.class, query);
        // create
        PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
        // Both nested configs are filled in once, before the loop, and shared by every conversion.
        permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
        permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());

        for (PermissionsEntity permission: permissionEntities) {
            PermissionsEntity perm = ao.create(PermissionsEntity.class, new DBParam("role_id".toUpperCase(), entity.getId()),
                    new DBParam("permission".toUpperCase(), permission.getPermission()),
                    new DBParam("perm_module_id".toUpperCase(), permission.getPermModule().getId()),
                                               new DBParam("perm_opts_id".toUpperCase(), permission.getPermOpts() != null ? permission.getPermOpts().getId() : null)
                );
            permissions.add(PermissionConverter.permissionsEntityToVo(perm, permissionConverterConfig));
        }
    }

    /**
     * Returns the first non-deleted row flagged IS_DEFAULT. If several rows carry the flag, the
     * first one returned by the database wins.
     */
    @Override
    public Optional<Role> findDefault(final Long companyId) {
    	RoleEntity role = null;
    	RoleVo roleVo = null;
        RoleEntity[] defaultRoles = ao.find(RoleEntity.class, new StringBuilder("is_default".toUpperCase()).append(" = ? ")
        														.append(" AND ")
        														.append("deleted".toUpperCase()).append(" = ? ").toString(), Boolean.TRUE, Boolean.FALSE);
        if (defaultRoles != null && defaultRoles.length > 0) {
        	role = defaultRoles[0];
        	roleVo = new RoleVo(role.getName(), role.getLabel(), role.getIsDefault(), role.getDeleted(), null, role.getIsSystem());
        	roleVo.setId(role.getId());
        }

        return Optional.ofNullable(roleVo);
    }

    /**
     * Counts, per role, the user-role links whose user has one of the given statuses, by streaming
     * joined rows and grouping them by role id. Each streamed row adds one RoleVo to its role's
     * list, so the list size is the user count. Example: three matching users on role 5 give a
     * list of three and a userCount of 3. Roles with no matching users never appear in the result.
     */
    @Override
    public List<Role> findAllWithUserCount(Long companyId, Set<Integer> userStatuses) {
        String querySelect = String.join(", ", "ROLE_ID", "ID");
        // Produces one ? per status, so statuses {1, 2} give u.STATUS IN (?, ?), and the array
        // supplies the values in the same iteration order.
        String placeholderCommaList = String.join(", ", Iterables.transform(userStatuses, Functions.constant("?")));
        Object[] userStatusesArray = Iterables.toArray(userStatuses, Object.class);

        Query query = Query.select(querySelect)
                               .alias(UserRoleEntity.class, "urm")
                               .alias(UserEntity.class, "u")
                               .join(UserEntity.class, "u.ID = urm.USER_ID")
                               .where("u.STATUS IN (" + placeholderCommaList + ")", userStatusesArray);

        // group user roles by role id
        final Map<Long, List<RoleVo>> userRoleMap = new HashMap<>();
        ao.stream(com.lantetia.apps.server.persistence.entity.directory.UserRoleEntity.class, query, roleEntity -> {
        	// A missing key returns null, which CollectionUtils.isEmpty treats as empty. A fresh
        	// list is then created and put into the map below.
        	List<RoleVo> list = userRoleMap.get(roleEntity.getRole().getId());
        	if (CollectionUtils.isEmpty(list)) {
        		list = new ArrayList<>();
        	}

        	list.add(new RoleVo(roleEntity.getRole().getName(), roleEntity.getRole().getLabel(),
						    	roleEntity.getRole().getIsDefault(), roleEntity.getRole().getDeleted(), null, roleEntity.getRole().getIsSystem()));
        			userRoleMap.put(roleEntity.getRole().getId(), list);
        });

        // now transform this user role map to list of role vos with user count
        List<Role> roles = new ArrayList<>();
        for (Map.Entry<Long, List<RoleVo>> entry : userRoleMap.entrySet()) {
    	  	 // Every entry under a key is built from the same role, so the first entry is kept and
    	  	 // receives the id and the count.
    	  	 RoleVo role = entry.getValue().get(0);
    	  	 // Skip deleted roles from the list
    	  	 if(Boolean.FALSE.equals(role.getDeleted()))
    	  	 {
				 role.setId(entry.getKey());
				 role.setUserCount(entry.getValue().size());
	    	  	 roles.add(role);
    	  	 }
    	}

        return roles;
    }

    /**
     * Scans all role rows, including deleted ones. The row with the role's id becomes the default,
     * and the flag is cleared on every other row. Rows already in the wanted state are not saved
     * again. A null role changes nothing, an id that matches no row clears every default, and a
     * matching row whose flag is null is left as it is.
     */
    @Override
    public void setDefault(final Long comanyId, final Role role) {
        if(role == null) {
            return;
        }

        RoleEntity[] entities = ao.find(RoleEntity.class); 
        for(RoleEntity dbRole: entities) {
            if(dbRole.getId().equals(role.getId())) {
                if(Boolean.FALSE.equals(dbRole.getIsDefault())) {
                    dbRole.setIsDefault(true);
                    dbRole.save();
                }
            } else {
                if(Boolean.TRUE.equals(dbRole.getIsDefault())) {
                    dbRole.setIsDefault(false);
                    dbRole.save();
                }
            }
        }
    }

    /**
     * Copies label, canEditPermissions, isSystem and description onto the stored row. Name,
     * IS_DEFAULT and DELETED are left unchanged, and a deleted row is still updated. The result
     * comes from passing the fetched entity to TransformUtils, and that entity is null when the id
     * matches no row.
     */
    @Override
    public Role update(final Long companyId, final Role role) {
        final RoleEntity entity = ao.get(RoleEntity.class, role.getId());
        if(entity != null) {
        	entity.setLabel(role.getLabel());
        	entity.setCanEditPermissions(role.getCanEditPermissions());
        	entity.setIsSystem(role.getIsSystem());
        	entity.setDescription(role.getDescription());
        	entity.save();
        }

        return TransformUtils.toRoleFromEntity(entity);
    }

    /**
     * Soft delete that sets DELETED and saves. Returns true for any existing row, including one
     * already deleted, and false only when the id matches no row.
     */
    @Override
    public boolean delete(final Long companyId, final Long roleId) {
        final RoleEntity entity = ao.get(RoleEntity.class, roleId);
        if(entity != null) {
            entity.setDeleted(true);
            entity.save();
            return true;
        }
        return false;
    }


    /**
     * Returns the non-deleted roles, converted through TransformUtils as in the deprecated
     * findById.
     */
    @Override
    public List<Role> getRolesWithPermissions(final Long companyId) {
        Query query = Query.select().from(RoleEntity.class);
        query.where(new StringBuilder("deleted".toUpperCase()).append(" = ? ").toString(), false);
        final RoleEntity[] entities = ao.find(RoleEntity.class, query);

        final List<Role> roles = new ArrayList<>();
        for(RoleEntity entity: entities) {
            roles.add(TransformUtils.toRoleFromEntity(entity));
        }

        return roles;
    }

    /**
     * Case-insensitive label check that lower-cases both sides and ignores the role's own row and
     * deleted rows. A null id becomes 0 so the ID != ? parameter is never null. The label must be
     * non-null, because toLowerCase is called on it. Example: label Admin on role 3 matches
     * another live row labelled ADMIN, but not role 3 itself.
     */
    @Override
    public boolean checkDuplicateByLabel(Long companyId, RoleVo roleVo) {
        Long id = roleVo.getId() == null ? 0 : roleVo.getId();
        String labelColumn = DaoHelper.quote("label".toUpperCase(), ao);

        final StringBuilder qStr = new StringBuilder();
        qStr.append(" LOWER( ")
            .append(labelColumn)
            .append(")")
            .append(" = ? ");
        qStr.append(" AND ");
        qStr.append("id".toUpperCase()).append(" != ? ");
        qStr.append(" AND ");
        qStr.append("deleted".toUpperCase()).append(" = ? ");

        Query q = Query.select().where(qStr.toString(), roleVo.getLabel().toLowerCase(), id, false);

        int total = ao.count(RoleEntity.class, q);
        return total > 0;
    }

    /**
     * Counts every user-role link for the role, with no filter on user status or on the role's
     * DELETED flag. The result can therefore differ from the userCount that findAllWithUserCount
     * sets.
     */
    @Override
    public long getUserCount(Long companyId, Long roleId) {
        Query query = Query.select().from(UserRoleEntity.class);
        query.where(new StringBuilder("role_id".toUpperCase()).append(" = ? ").toString(), roleId);

        return ao.count(UserRoleEntity.class, query);
    }

    /**
     * A null or empty id list returns an empty list without running a query. Otherwise the WHERE
     * clause gets one ? per id after the DELETED parameter; for ids [4, 9] it reads DELETED = ?
     * AND ID IN ( ?, ?) with parameters false, 4, 9. Deleted or unknown ids are simply absent from
     * the result.
     */
    @Override
    public List<Role> findByIds(final Long companyId, final List<Long> roleIds, RoleConverterConfig roleConverterConfig) {
        if (CollectionUtils.isEmpty(roleIds)) {
            return Collections.emptyList();
        }

        final List<Object> params = new ArrayList<>();
        final StringBuilder qStr = new StringBuilder();
        qStr.append("deleted".toUpperCase()).append(" = ? ");
        params.add(false);
        qStr.append(" AND ");
        qStr.append("id".toUpperCase()).append(" IN ( ");
        qStr.append(String.join(", ", Iterables.transform(roleIds, Functions.constant("?")))).append(")");
        params.addAll(roleIds);

        Query q = Query.select().from(RoleEntity.class).where(qStr.toString(), params.toArray());

        RoleEntity[] entities = ao.find(RoleEntity.class, q);


        // The converter returns a set, so the list order does not follow the order of roleIds.
        return new ArrayList<Role>(RoleConverter.roleEntityArrayToSet(entities, roleConverterConfig));
    }
}
