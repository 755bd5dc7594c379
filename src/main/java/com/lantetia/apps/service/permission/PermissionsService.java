/*
 * Declares the role-permission operations, each taking a leading company id: create, update, find
 * and delete, lookups by role and module or by role, module and option, and two higher-level calls
 * that apply a user's edit to a role's module permissions or grant a module to a role.
 */
package com.lantetia.apps.service.permission;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.permission.PermissionsVo;

import java.util.List;
import java.util.Optional;

public interface PermissionsService {

  ServiceResponse<Permissions> create(Long id, PermissionsVo permissionsVo);

  ServiceResponse<Permissions> update(Long id, PermissionsVo permissionsVo);

  /**
   * Unlike create and update, these two return nothing, and the implementation routes its own
   * per-option writes through them.
   */
  void createPermission(Long id, PermissionsVo vo);

  void updatePermission(Long id, PermissionsVo vo);

  Optional<Permissions> findByRoleIdWithPermission(Long id, Long roleId, String permissionModuleId);

  Optional<Permissions> findPermission(Long id, Long roleId, String moduleId, String optionId);

  void delete(Long id, Long permissionId);

  void deleteAllByModuleId(Long id, String moduleId);

  ServiceResponse<Boolean> updateRolePermission(Long companyId, User loggedInUser, Long roleId, String moduleId,
           boolean permission, List<String> optionIds);

  void createPermissionForRole(Long companyId, Role newRole, PermissionModules permissionModule);

}
