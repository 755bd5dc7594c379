/*
 * Copies a permission option entity into a PermissionOptionVo; PermissionConverter calls it for a
 * permission's options.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.server.persistence.entity.permission.PermissionOptionEntity;
import com.lantetia.apps.vo.permission.PermissionOptionVo;

public class PermissionOptionConverter{

    private PermissionOptionConverter() {
    }

    /**
     * Always returns a new vo, empty for a null entity. For a non-null entity the config is read,
     * so it must not be null then; the module is converted only when the config has a module
     * sub-config and the entity has a module.
     */
    public static PermissionOptionVo permissionOptionEntityToVo(PermissionOptionEntity entity, PermissionOptionConverterConfig permissionOptionConverterConfig){
        PermissionOptionVo permissionOptionVo = new PermissionOptionVo();
        if(null != entity){
            if(entity.getId() != null)
                permissionOptionVo.setId(entity.getId());
            if(null != permissionOptionConverterConfig.getPermissionModuleConverterConfig() && null != entity.getPermModule())
                permissionOptionVo.setPermModule(PermissionModuleConverter.permissionModulesEntityToVo(entity.getPermModule()));
            if(entity.getOptionName() != null)
                permissionOptionVo.setOptionName(entity.getOptionName());
            permissionOptionVo.setSequence(entity.getSequence());
        }
        return permissionOptionVo;
    }
}
