/*
 * Wraps the permission-module DAO and adds ordering and access checks for the role-permission
 * editor. Create, update, find and delete pass straight through to the DAO, with the created or
 * updated entity placed in a ServiceResponse. The two read methods first run validatePermission on
 * the logged-in user and return early with the error it adds. Otherwise getModuleNames sorts the
 * DAO's names by a fixed key list, and getModulesByName groups a module's entries into a map keyed
 * and ordered by submodule name.
 */
package com.lantetia.apps.service.permission.impl;

import com.lantetia.apps.persistence.dao.permission.PermissionModulesDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.vo.permission.PermissionModulesVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PermissionModulesServiceImpl implements PermissionModulesService {

  private final PermissionModulesDao<PermissionModules> dao;
  private final I18n i18n;

  @Inject
  public PermissionModulesServiceImpl(PermissionModulesDao<PermissionModules> dao, I18n i18n) {
    this.dao = dao;
    this.i18n = i18n;
  }

  @Override
  @Transactional
  public ServiceResponse<PermissionModules> create(PermissionModulesVo permissionModulesVo) {
    ServiceResponse<PermissionModules> response = ServiceResponse.createInstance();
    response.setInstance(dao.create(permissionModulesVo));
    return response;
  }

  @Override
  @Transactional
  public Optional<PermissionModules> findById(String id) {
    return dao.findById(id);
  }

  @Override
  @Transactional
  public void delete(String id) {
    dao.delete(id);
  }

  @Override
  @Transactional
  public ServiceResponse<PermissionModules> update(PermissionModulesVo vo) {
    ServiceResponse<PermissionModules> response = ServiceResponse.createInstance();
    response.setInstance(dao.update(vo));
    return response;
  }

  /**
   * Adds a localized error to the given response when the user lacks role-management rights.
   * Callers test hasAnyErrors afterwards, so it must run before any DAO read.
   */
  private void validatePermission(ServiceResponse<?> response, User loggedInUser) {
    if (!DirectoryPermission.hasManageRolesPermissions(loggedInUser)) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.manage.roles.permission.error"));
    }
  }

  @Override
  @Transactional
  public ServiceResponse<List<String>> getModuleNames(User loggedInUser) {
    ServiceResponse<List<String>> response = ServiceResponse.createInstance();
    validatePermission(response, loggedInUser);
    if (response.hasAnyErrors()) {
      return response;
    }
    List<String> modules = dao.getModuleNames();
    // Display order of modules, by message key; a name's position here is its sort rank.
    List<String> moduleOrder = Arrays.asList("com.lantetia.apps.core.permissions.module.leaves",
             "com.lantetia.apps.core.permissions.module.okr", "com.lantetia.apps.core.permissions.module.feedback",
             "com.lantetia.apps.core.permissions.module.form", "com.lantetia.apps.core.permissions.module.directory",
             "com.lantetia.apps.core.permissions.module.reportssettings");
    // Sorts by each name's index in moduleOrder, so the directory key (index 4) lands after the
    // form key (index 3). A name not in the list gets index -1 and so comes first; since
    // Collections.sort is stable, several such names keep the DAO's order among themselves.
    Collections.sort(modules, (module1, module2) -> Integer.valueOf(moduleOrder.indexOf(module1))
             .compareTo(Integer.valueOf(moduleOrder.indexOf(module2))));
    response.setInstance(modules);
    return response;

  }

  @Override
  public ServiceResponse<Map<String, List<PermissionModules>>> getModulesByName(String moduleName,
           User loggedInUser) {
    ServiceResponse<Map<String, List<PermissionModules>>> moduleNameResponse = ServiceResponse.createInstance();
    validatePermission(moduleNameResponse, loggedInUser);
    if (moduleNameResponse.hasAnyErrors()) {
      return moduleNameResponse;
    }
    List<PermissionModules> modules = dao.getModulesByName(moduleName);
    List<String> subModuleOrder = Arrays.asList("com.lantetia.apps.core.permissions.submodule.generic",
             "com.lantetia.apps.core.permissions.submodule.companylevel",
             "com.lantetia.apps.core.permissions.submodule.teamlevel",
             "com.lantetia.apps.core.permissions.submodule.indilevel",
             "com.lantetia.apps.core.permissions.submodule.feedback",
             "com.lantetia.apps.core.permissions.submodule.request",
             "com.lantetia.apps.core.permissions.submodule.template",
             "com.lantetia.apps.core.permissions.submodule.distribution",
             "com.lantetia.apps.core.permissions.submodule.usermgmt",
             "com.lantetia.apps.core.permissions.submodule.teammgmt",
             "com.lantetia.apps.core.permissions.submodule.leaverequests",
             "com.lantetia.apps.core.permissions.submodule.leavebalance",
             "com.lantetia.apps.core.permissions.submodule.leaveadjustments");
    // The TreeMap compares keys by their index in subModuleOrder, so iteration yields generic
    // before companylevel and so on, whatever order the DAO returned the rows in. A name absent
    // from the list ranks -1, ahead of all listed ones.
    Map<String, List<PermissionModules>> subModuleMap = new TreeMap<>((module1, module2) -> Integer
             .valueOf(subModuleOrder.indexOf(module1)).compareTo(Integer.valueOf(subModuleOrder.indexOf(module2))));
    // Groups each row under its submodule name, creating the list the first time that name
    // appears; within a group the rows keep the DAO's order.
    for (PermissionModules module : modules) {
      if (!subModuleMap.containsKey(module.getSubModuleName())) {
        subModuleMap.put(module.getSubModuleName(), new ArrayList<>());
      }
      subModuleMap.get(module.getSubModuleName()).add(module);
    }
    moduleNameResponse.setInstance(subModuleMap);
    return moduleNameResponse;
  }

}
