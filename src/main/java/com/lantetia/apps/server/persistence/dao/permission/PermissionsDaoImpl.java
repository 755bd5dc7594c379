/*
 * Stores role permissions through Active Objects. Each row links a ROLE_ID to a module and,
 * optionally, to one option, with a PERMISSION value. No query here uses companyId. create and
 * deleteAllByModuleId always invalidate ConditionsCache, while update and delete do so only when
 * the row exists. Both public lookups go through a private findPermission that builds one WHERE
 * clause: the module-level lookup matches rows with no option, and the option-level lookup matches
 * a given option.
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
    public PermissionsDaoImpl(ActiveObjects ao, ConditionsCache conditionsCache) {
        super();
        this.ao = ao;
        this.conditionsCache = conditionsCache;
    }

    @Override
    public boolean checkDuplicateByName(Long companyId, Long id, String name) {
        return false;
    }

    @Override
    public Permissions create(Long companyId, PermissionsVo permissionsVo) {
        // PERM_OPTS_ID is null when the vo has no option. Such a row is a module-level permission,
        // which findByRoleIdWithPermission matches.
        PermissionsEntity entity = ao.create(PermissionsEntity.class,
                new DBParam("role_id".toUpperCase(), permissionsVo.getRole().getId()),
                new DBParam("permission".toUpperCase(), permissionsVo.getPermission()),
                new DBParam("perm_module_id".toUpperCase(), permissionsVo.getPermModule().getId()),
                new DBParam("perm_opts_id".toUpperCase(), permissionsVo.getPermOpts() != null ? permissionsVo.getPermOpts().getId() : null)
        );
        conditionsCache.invalidateCache();
        return TransformUtils.toPermissionsImpl(entity);
    }

    @Override
    public Optional<Permissions> findByRoleIdWithPermission(Long companyId, Long roleId, String permissionModuleId) {
        // Passing true makes the query require PERM_OPTS_ID IS NULL, so only module-level rows
        // match.
        return findPermission(roleId, permissionModuleId, null, true);
    }

    @Override
    public Optional<Permissions> findPermission(Long companyId, Long roleId, String moduleId, String optionId) {
        return findPermission(roleId, moduleId, optionId, false);
    }

    /**
     * Builds the WHERE text and its parameters in step, one parameter per "?". With checkNull true
     * the text is "ROLE_ID = ? AND PERM_MODULE_ID = ? AND PERM_OPTS_ID IS NULL" with params
     * [roleId, moduleId]. With false, the last part is "= ?" and optionId is added as a third
     * parameter.
     */
    private Optional<Permissions> findPermission(Long roleId, String moduleId, String optionId, boolean checkNull) {
        StringBuilder qStr = new StringBuilder();
        List<Object> params = new ArrayList<>();

        qStr.append("role_id".toUpperCase()).append(" = ").append("?");
        params.add(roleId);
        qStr.append(" AND ");
        qStr.append("perm_module_id".toUpperCase()).append(" = ").append("?");
        params.add(moduleId);
        qStr.append(" AND ");
        qStr.append("perm_opts_id".toUpperCase());
        // IS NULL is needed because an SQL comparison with NULL is never true, so "= ?" bound to
        // null would match nothing.
        if (checkNull) {
            qStr.append(" ").append("IS NULL");
        } else {
            qStr.append(" = ").append("?");
            params.add(optionId);
        }

        Query query = Query.select().where(qStr.toString(), params.toArray());
        PermissionsEntity[] entities = ao.find(PermissionsEntity.class, query);
        Permissions permissions = null;
        // Only the first match is returned.
        if (entities.length > 0) {
            PermissionsEntity entity = entities[0];
            permissions = TransformUtils.toPermissionsImpl(entity);
        }
        return Optional.ofNullable(permissions);
    }

    @Override
    public Permissions update(Long companyId, PermissionsVo permissionsVo) {
        // Looks up the row by primary key. When it is missing, the method returns null and the
        // cache is left alone.
        PermissionsEntity entity = ao.get(PermissionsEntity.class, permissionsVo.getId());
        if (entity != null) {
            entity.setPermission(permissionsVo.getPermission());
            // The option link changes only when the vo carries an option whose ID exists. A null
            // option leaves the current link in place, and role and module are never changed here.
            if (permissionsVo.getPermOpts() != null) {
                Query query = Query.select().where("id".toUpperCase() + " = ?", permissionsVo.getPermOpts().getId());
                PermissionOptionEntity[] optionEntities = ao.find(PermissionOptionEntity.class, query);
                if (optionEntities.length > 0) {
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
        // An unknown id is ignored without error.
        PermissionsEntity entity = ao.get(PermissionsEntity.class, id);
        if (entity != null) {
            ao.delete(entity);
            conditionsCache.invalidateCache();
        }
    }

    @Override
    public void deleteAllByModuleId(Long companyId, String moduleId) {
        // Removes the module's permissions for every role, and invalidates the cache even if
        // nothing was deleted.
        PermissionsEntity[] entities = ao.find(PermissionsEntity.class, Query.select().where("perm_module_id".toUpperCase() + " = ?", moduleId));
        ao.delete(entities);
        conditionsCache.invalidateCache();
    }
}
