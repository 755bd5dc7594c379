/*
 * Copies permission entities into PermissionsVo objects, singly or from an array into a HashSet.
 * The config decides how deep the copy goes: a module is converted through
 * PermissionModuleConverter and options through PermissionOptionConverter only when the matching
 * sub-config is set.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.server.persistence.entity.permission.PermissionsEntity;
import com.lantetia.apps.vo.permission.PermissionsVo;

import java.util.HashSet;
import java.util.Set;

public class PermissionConverter{

    /**
     * Always returns a new PermissionsVo, empty for a null entity. When the entity is non-null the
     * config is read, so it must not be null then; scalar fields are copied only when non-null,
     * and nested parts only when both the sub-config and the entity's value exist.
     */
    public static PermissionsVo permissionsEntityToVo(PermissionsEntity entity, PermissionConverterConfig permissionConverterConfig){
        PermissionsVo permissionsVo = new PermissionsVo();
        if(null != entity){
            if(entity.getCreatedBy() != null)
                permissionsVo.setCreatedBy(entity.getCreatedBy());
            if(entity.getCreated() != null)
                permissionsVo.setCreated(entity.getCreated());
            if(entity.getModifiedBy() != null)
                permissionsVo.setModifiedBy(entity.getModifiedBy());
            if(entity.getModified() != null)
                permissionsVo.setModified(entity.getModified());
            if(entity.getId() != null)
                permissionsVo.setId(entity.getId());
            if(entity.getPermission() != null)
                permissionsVo.setPermission(entity.getPermission());
            if(null != permissionConverterConfig.getPermissionModuleConverterConfig() && null != entity.getPermModule())
                permissionsVo.setPermModule(PermissionModuleConverter.permissionModulesEntityToVo(entity.getPermModule()));
            if(null != permissionConverterConfig.getPermissionOptionConverterConfig() && null != entity.getPermOpts())
                permissionsVo.setPermOpts(PermissionOptionConverter.permissionOptionEntityToVo(entity.getPermOpts(), permissionConverterConfig.getPermissionOptionConverterConfig()));
        }
        return permissionsVo;
    }
    public static Set<PermissionsVo> permissionsEntityToVos(PermissionsEntity[] entities, PermissionConverterConfig permissionConverterConfig) {

        if (null == entities) {
            return new HashSet<>();
        }

        // Capacity is length/0.75 plus one, at least 16; a null element still adds an empty vo.
        Set<PermissionsVo> set = new HashSet<PermissionsVo>(Math.max((int) (entities.length / .75f) + 1, 16));
        for (PermissionsEntity entity : entities) {
            set.add(permissionsEntityToVo(entity, permissionConverterConfig));
        }
        return  set;
    }
}
