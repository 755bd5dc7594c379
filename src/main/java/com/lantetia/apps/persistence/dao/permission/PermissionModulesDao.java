/*
 * Declares storage for permission modules keyed by String IDs, extending BaseDao. Creation returns
 * the DAO's type T, while lookup and update return the base PermissionModules type. getModuleNames
 * lists module names, and getModulesByName filters modules by a single string.
 */
package com.lantetia.apps.persistence.dao.permission;

import com.lantetia.apps.persistence.dao.BaseDao;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.vo.permission.PermissionModulesVo;

import java.util.List;
import java.util.Optional;

public interface PermissionModulesDao<T extends PermissionModules> extends BaseDao {
    
    T create(PermissionModulesVo permissionModulesVo);
    
    Optional<PermissionModules> findById(String id);
    
    void delete(String id);

    PermissionModules update(PermissionModulesVo permissionModulesVo);

    List<String> getModuleNames();

    List<PermissionModules> getModulesByName(String deliverables);
}
