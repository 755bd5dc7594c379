/*
 * Declares creation and String-ID lookup of permission options, plus bulk deletion of the options
 * under one module ID, as a BaseDao extension.
 */
package com.lantetia.apps.persistence.dao.permission;

import com.lantetia.apps.persistence.dao.BaseDao;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.vo.permission.PermissionOptionVo;

import java.util.Optional;

public interface PermissionOptionDao<T extends PermissionOption> extends BaseDao {

    T create(PermissionOptionVo permissionOptionVo);

    Optional<PermissionOption> findById(String id);

    void deleteAllByModuleId(String moduleId);
}
