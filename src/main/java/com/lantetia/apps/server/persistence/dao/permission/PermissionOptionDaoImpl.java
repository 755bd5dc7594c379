/*
 * Creates, reads and deletes permission option rows through Active Objects, tying each option to a
 * module through its PERM_MODULE_ID column. Unlike the module and permission DAOs, none of these
 * methods invalidates ConditionsCache.
 */
package com.lantetia.apps.server.persistence.dao.permission;

import com.lantetia.apps.persistence.dao.permission.PermissionOptionDao;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.permission.PermissionOptionEntity;
import com.lantetia.apps.vo.permission.PermissionOptionVo;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class PermissionOptionDaoImpl implements
        PermissionOptionDao<PermissionOption> {

    private final ActiveObjects ao;

    @Inject
    public PermissionOptionDaoImpl(ActiveObjects ao) {
        super();
        this.ao = ao;
    }

    @Override
    public boolean checkDuplicateByName(Long companyId, Long id, String name) {
        return false;
    }

    @Override
    public PermissionOption create(PermissionOptionVo permissionOptionVo) {
        // PERM_MODULE_ID is read from getPermModule().getId(), so the vo must carry its module.
        // The ID is supplied by the caller.
        PermissionOptionEntity entity = ao.create(PermissionOptionEntity.class,
                new DBParam("id".toUpperCase(), permissionOptionVo.getId()),
                new DBParam("perm_module_id".toUpperCase(), permissionOptionVo.getPermModule().getId()),
                new DBParam("option_name".toUpperCase(), permissionOptionVo.getOptionName()),
                new DBParam("sequence".toUpperCase(), permissionOptionVo.getSequence())
        );
        return TransformUtils.toPermissionOptionImpl(entity);
    }

    @Override
    public Optional<PermissionOption> findById(String id) {
        // Only the first matching row is used; the Optional is empty when none matches.
        Query query = Query.select().where("id".toUpperCase() + " = ?", id);
        PermissionOptionEntity[] entities = ao.find(PermissionOptionEntity.class, query);
        PermissionOption permissionOption = null;
        if (entities.length > 0) {
            PermissionOptionEntity entity = entities[0];
            permissionOption = TransformUtils.toPermissionOptionImpl(entity);
        }
        return Optional.ofNullable(permissionOption);
    }

    @Override
    public void deleteAllByModuleId(String moduleId) {
        // Removes every option of the module; when none match, the array is empty.
        PermissionOptionEntity[] entities = ao.find(PermissionOptionEntity.class, Query.select().where("perm_module_id".toUpperCase() + " = ?", moduleId));
        ao.delete(entities);
    }
}
