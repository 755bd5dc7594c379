/*
 * Declares company-scoped storage of role permissions, addressed by role ID, String module ID and
 * String option ID. findByRoleIdWithPermission matches without an option, findPermission matches
 * with one, and deletion works either by role or by module.
 */
package com.lantetia.apps.persistence.dao.permission;

import com.lantetia.apps.persistence.dao.BaseDao;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.vo.permission.PermissionsVo;

import java.util.Optional;

public interface PermissionsDao<T extends Permissions> extends BaseDao {

    T create(Long companyId, PermissionsVo permissionsVo);

    Permissions update(Long companyId, PermissionsVo permissionsVo);

    Optional<Permissions> findByRoleIdWithPermission(Long companyId, Long roleId, String moduleId);

    Optional<Permissions> findPermission(Long companyId, Long roleId, String moduleId, String optionId);

    void delete(Long companyId, Long roleId);

    void deleteAllByModuleId(Long companyId, String moduleId);
}
