/*
 * Manages per-role permission rows for a company, each row linking a role to a permission module
 * and, for modules with options, to one option. The DAO-level methods pass straight through.
 * updateRolePermission validates the caller, the role, the module and the option selection in
 * turn. createUpdatePermission then writes one row per option, or one row for an option-less
 * module, updating rows that exist and creating missing ones. createPermissionForRole grants a
 * whole module to a role by upserting a single row with permission true.
 */
package com.lantetia.apps.service.permission.impl;

import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.dao.permission.PermissionModulesDao;
import com.lantetia.apps.persistence.dao.permission.PermissionsDao;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;
import com.lantetia.apps.vo.permission.PermissionsVo;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PermissionsServiceImpl implements PermissionsService {

  private final PermissionsDao<Permissions> dao;
  private final PermissionModulesDao<PermissionModules> moduleDao;
  private final I18n i18n;
  private final RoleDao<Role> roleDao;

  @Inject
  public PermissionsServiceImpl(PermissionsDao<Permissions> dao, PermissionModulesDao<PermissionModules> moduleDao,
           I18n i18n, RoleDao<Role> roleDao) {
    this.dao = dao;
    this.moduleDao = moduleDao;
    this.i18n = i18n;
    this.roleDao = roleDao;
  }

  @Override
  @Transactional
  public ServiceResponse<Permissions> create(Long id, PermissionsVo permissionsVo) {
    ServiceResponse<Permissions> response = ServiceResponse.createInstance();
    response.setInstance(dao.create(id, permissionsVo));
    return response;
  }

  @Override
  @Transactional
  public Optional<Permissions> findByRoleIdWithPermission(Long id, Long roleId, String permissionModuleId) {
    return dao.findByRoleIdWithPermission(id, roleId, permissionModuleId);
  }

  @Override
  public Optional<Permissions> findPermission(Long id, Long roleId, String moduleId, String optionId) {
    return dao.findPermission(id, roleId, moduleId, optionId);
  }

  @Override
  @Transactional
  public ServiceResponse<Permissions> update(Long id, PermissionsVo permissionsVo) {
    ServiceResponse<Permissions> response = ServiceResponse.createInstance();
    response.setInstance(dao.update(id, permissionsVo));
    return response;
  }

  @Override
  @Transactional
  public void delete(Long id, Long permissionId) {
    dao.delete(id, permissionId);
  }

  @Override
  @Transactional
  public void deleteAllByModuleId(Long id, String moduleId) {
    dao.deleteAllByModuleId(id, moduleId);
  }

  @Override
  public ServiceResponse<Boolean> updateRolePermission(Long companyId, User loggedInUser, Long roleId, String moduleId,
           boolean permission, List<String> optionIds) {
    ServiceResponse<Boolean> response = ServiceResponse.createInstance();
    // Checks stop at the first failure, in this order: caller rights, then role existence and
    // editability, then module existence and editability. Each refusal therefore carries exactly
    // one message.
    if (!DirectoryPermission.hasManageRolesPermissions(loggedInUser)) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.manage.roles.permission.error"));
      return response;
    }
    Optional<Role> roleOpt = roleDao.findById(companyId, roleId, new RoleConverterConfig());
    if (!roleOpt.isPresent()) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.permissions.role.error"));
      return response;
    }
    Role role = roleOpt.get();
    if (!role.getCanEditPermissions()) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.permissions.role.editable.error"));
      return response;
    }
    Optional<PermissionModules> moduleOpt = moduleDao.findById(moduleId);
    if (!moduleOpt.isPresent()) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.permissions.module.error"));
      return response;
    }
    PermissionModules module = moduleOpt.get();
    if (!module.getCanEdit()) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.permissions.module.editable.error"));
      return response;
    }
    // Granting access to a module that has options requires at least one selected option; revoking
    // needs none. The error is added under the optionError key rather than as a plain message.
    if (permission && CollectionUtils.isNotEmpty(module.getOptions()) && CollectionUtils.isEmpty(optionIds)) {
      response.addError("optionError",
               i18n.getText("com.lantetia.apps.core.permissions.module.option.error"));
      return response;
    }
    // The earlier check lets permission=false reach this call with null optionIds. A null list is
    // treated as no selected options.
    createUpdatePermission(companyId, roleId, moduleId, module, permission, optionIds, role);
    response.setInstance(Boolean.TRUE);
    return response;
  }

  /**
   * Walks the module's options, not optionIds, so an id in optionIds that the module does not own
   * is ignored.
   */
  private void createUpdatePermission(Long companyId, Long roleId, String moduleId, PermissionModules module,
           boolean permission, List<String> optionIds, Role role) {
    // Writes go through the PermissionsService bean rather than this instance, so each
    // createPermission or updatePermission call passes through the bean's @Transactional handling,
    // which a direct self-call on a Spring proxy would bypass.
    PermissionsService permissionsService = BeanCreator.getBean(PermissionsService.class);
    if (CollectionUtils.isNotEmpty(module.getOptions())) {
      for (PermissionOption option : module.getOptions()) {
        Optional<Permissions> permOpt = dao.findPermission(companyId, roleId, moduleId, option.getId());
        if (permOpt.isPresent()) {
          Permissions perm = permOpt.get();
          // An existing row stays true only when granting and its option is selected. Example:
          // with options A and B and optionIds [A], permission true gives A true and B false.
          // Permission false sets both false, and the short-circuit skips contains, so a null
          // optionIds is never touched.
          perm.setPermission(permission && optionIds.contains(option.getId()));
          permissionsService.updatePermission(companyId, PermissionsVo.populate(perm));
        } else {
          // Missing rows are created only for selected options, so an unselected option without a
          // row stays without one. The null test covers the revoke case, where optionIds may be
          // null.
          if (optionIds != null && optionIds.contains(option.getId())) {
            PermissionsVo vo = new PermissionsVo(RoleVo.populate(role), Boolean.valueOf(permission), module,
                     PermissionOptionVo.populate(option));
            permissionsService.createPermission(companyId, vo);
          }
        }
      }
    } else {
      // A module without options holds a single row per role, found by role and module alone and
      // set directly to the requested value.
      Optional<Permissions> permOpt = dao.findByRoleIdWithPermission(companyId, roleId, moduleId);
      if (permOpt.isPresent()) {
        Permissions perm = permOpt.get();
        perm.setPermission(permission);
        permissionsService.updatePermission(companyId, PermissionsVo.populate(perm));
      } else {
        // The option part is null because this row covers the whole module.
        PermissionsVo vo = new PermissionsVo(RoleVo.populate(role), Boolean.valueOf(permission), module, null);
        permissionsService.createPermission(companyId, vo);
      }
    }
  }

  @Override
  @Transactional
  public void createPermission(Long companyId, PermissionsVo permissionsVo) {
    dao.create(companyId, permissionsVo);
  }

  @Override
  @Transactional
  public void updatePermission(Long companyId, PermissionsVo permissionsVo) {
    dao.update(companyId, permissionsVo);
  }

  @Override
  @Transactional
  public void createPermissionForRole(Long companyId, Role role, PermissionModules module) {
    // Upsert granting the module: an existing row is updated in place by copying its id into the
    // new value object, otherwise a new row is created. In both cases permission becomes true and
    // no option is set. These calls go to this instance directly.
    Optional<Permissions> permOptional = findByRoleIdWithPermission(companyId, role.getId(), module.getId());
    PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE,
             PermissionModulesVo.populate(module), null);
    if (!permOptional.isPresent()) {
      create(companyId, permissionsVo);
    } else {
      permissionsVo.setId(permOptional.get().getId());
      update(companyId, permissionsVo);
    }
  }

}
