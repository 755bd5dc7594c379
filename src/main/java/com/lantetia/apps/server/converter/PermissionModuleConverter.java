/*
 * Copies a permission module entity into a PermissionModulesVo; PermissionConverter and
 * PermissionOptionConverter call it for nested modules.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.server.persistence.entity.permission.PermissionModulesEntity;
import com.lantetia.apps.vo.permission.PermissionModulesVo;

public class PermissionModuleConverter{

    private PermissionModuleConverter() {
    }

    /**
     * Always returns a new vo, empty for a null entity; id and the three names are copied only
     * when non-null, while sequence and canEdit are copied as returned, with no null check.
     */
    public static PermissionModulesVo permissionModulesEntityToVo(PermissionModulesEntity entity){
        PermissionModulesVo permissionModulesVo = new PermissionModulesVo();
        if(null != entity){
            if(entity.getId() != null)
                permissionModulesVo.setId(entity.getId());
            if(entity.getModuleName() != null)
                permissionModulesVo.setModuleName(entity.getModuleName());
            if(entity.getSubModuleName() != null)
                permissionModulesVo.setSubModuleName(entity.getSubModuleName());
            if(entity.getPermName() != null)
                permissionModulesVo.setPermName(entity.getPermName());
            permissionModulesVo.setSequence(entity.getSequence());
            permissionModulesVo.setCanEdit(entity.getCanEdit());
        }
        return permissionModulesVo;
    }
}
