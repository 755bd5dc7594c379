/*
 * Declares the permission-module operations: create, update, lookup and delete by string id, plus
 * two read methods that take the logged-in user, one listing module names and one grouping a
 * module's entries by submodule name.
 */
package com.lantetia.apps.service.permission;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.permission.PermissionModulesVo;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface PermissionModulesService {

  ServiceResponse<PermissionModules> create(PermissionModulesVo permissionModulesVo);

  Optional<PermissionModules> findById(String id);

  void delete(String id);

  ServiceResponse<PermissionModules> update(PermissionModulesVo permissionModulesVo);

  ServiceResponse<List<String>> getModuleNames(User loggedInUser);

  ServiceResponse<Map<String, List<PermissionModules>>> getModulesByName(String moduleName, User loggedInUser);

}
