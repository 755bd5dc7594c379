/*
 * Stores grants that link a role to a permission module, and optionally to one option of that
 * module, with a permission value, using ActiveObjects. A grant without an option has PERM_OPTS_ID
 * null, and both public lookups go through one private query builder that tells the two cases
 * apart. create and deleteAllByModuleId always invalidate the shared ConditionsCache, and update
 * and delete do so only when they find their row. update and delete address rows by their numeric
 * id; the bulk delete addresses them by module id.
 */
package com.lantetia.apps.server.persistence.dao.permission;

import com.lantetia.apps.persistence.dao.permission.PermissionsDao;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.server.jira.conditions.ConditionsCache;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.permission.PermissionOptionEntity;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.vo.permission.PermissionsVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class PermissionsDaoImpl implements PermissionsDao<Permissions> {
    private final ActiveObjects ao;
    private final ConditionsCache conditionsCache;

    @Inject
    public PermissionsDaoImpl(final ActiveObjects ao, final ConditionsCache conditionsCache) {
        this.ao = ao;
        this.conditionsCache = conditionsCache;
    }

    @Override
    public boolean checkDuplicateByName(Long companyId, Long id, String name) {
        return false;
    }

    @Override
    public Permissions create(Long companyId, PermissionsVo permissionsVo) {
        // Role, module and option are stored by id only, so getRole() and getPermModule() must be
        // non-null. A missing permOpts stores null in PERM_OPTS_ID.
        final PermissionsEntity entity = ao.create(PermissionsEntity.class,
                new DBParam("role_id".toUpperCase(), permissionsVo.getRole().getId()),
                new DBParam("permission".toUpperCase(), permissionsVo.getPermission()),
                new DBParam("perm_module_id".toUpperCase(), permissionsVo.getPermModule().getId()),
                new DBParam("perm_opts_id".toUpperCase(),
                        permissionsVo.getPermOpts() != null ? permissionsVo.getPermOpts().getId() : null));

        conditionsCache.invalidateCache();
        return TransformUtils.toPermissionsImpl(entity);
    }

    @Override
    public Optional<Permissions> findByRoleIdWithPermission(Long companyId, Long roleId, String permissionModuleId) {
        // Matches only the row for this role and module whose PERM_OPTS_ID is null.
        return findPermission(roleId, permissionModuleId, null, true);
    }

    @Override
    public Optional<Permissions> findPermission(Long companyId, Long roleId, String moduleId, String optionId) {
        return findPermission(roleId, moduleId, optionId, false);
    }

    /**
     * Builds one WHERE clause, adding parameters in placeholder order. With checkNull true it
     * gives ROLE_ID = ? AND PERM_MODULE_ID = ? AND PERM_OPTS_ID IS NULL with [roleId, moduleId].
     * With false it ends in PERM_OPTS_ID = ? and adds optionId as a third parameter. In SQL, =
     * never matches NULL, so a null optionId on that path finds no row.
     */
    private Optional<Permissions> findPermission(Long roleId, String moduleId, String optionId, boolean checkNull) {
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();

        qStr.append("role_id".toUpperCase()).append(" = ")
                .append("?");
        params.add(roleId);

        qStr.append(" AND ").append("perm_module_id".toUpperCase())
                .append(" = ").append("?");
        params.add(moduleId);

        qStr.append(" AND ").append("perm_opts_id".toUpperCase());

        if(checkNull) {
            qStr.append(" ").append("IS NULL");
        } else {
            qStr.append(" = ").append("?");
            params.add(optionId);
        }

        Query query = Query.select().where(qStr.toString(), params.toArray());
        PermissionsEntity[] entities = ao.find(PermissionsEntity.class, query);

        Permissions permissions = null;
        // Only the first match is returned. With none the result is an empty Optional.
        if (entities.length > 0) {
            PermissionsEntity entity = entities[0];
            permissions = TransformUtils.toPermissionsImpl(entity);
        }

        return Optional.ofNullable(permissions);
    }

    @Override
    public Permissions update(Long companyId, PermissionsVo permissionsVo) {

        // find the permission by the id
        PermissionsEntity entity = ao.get(PermissionsEntity.class, permissionsVo.getId());

        // When no row has this id, the method returns null and leaves the cache as it is.
        if(entity != null) {
            // Only the permission value and the option can change. Role and module stay as stored.
            entity.setPermission(permissionsVo.getPermission());
            // A null permOpts keeps the current option instead of clearing it. An option id that
            // matches no row also leaves it unchanged.
            if(permissionsVo.getPermOpts() != null) {
                Query query = Query.select().where("id".toUpperCase() + " = ?",
                                                            permissionsVo.getPermOpts().getId());
                PermissionOptionEntity[] optionEntities =  ao.find(PermissionOptionEntity.class, query);
                if(optionEntities.length > 0) {
                    entity.setPermOpts(optionEntities[0]);
                }

            }

            entity.save();
            conditionsCache.invalidateCache();
            return TransformUtils.toPermissionsImpl(entity);
        }

        return null;
    }

    @Override
    public void delete(Long companyId, Long id) {
        // find the permission by the id
        PermissionsEntity entity = ao.get(PermissionsEntity.class, id);

        // Deleting a missing id does nothing and leaves the cache untouched.
        if(entity != null) {
            ao.delete(entity);
            conditionsCache.invalidateCache();
        }
    }

    @Override
    public void deleteAllByModuleId(Long companyId, String moduleId) {
        PermissionsEntity[] entities = ao.find(PermissionsEntity.class,
                Query.select().where("perm_module_id".toUpperCase() +
                        " = ?", moduleId));

        // Removes the grants of every role and option for this module. The cache is cleared even
        // if no row matched.
        ao.delete(entities);
        conditionsCache.invalidateCache();
    }
}
