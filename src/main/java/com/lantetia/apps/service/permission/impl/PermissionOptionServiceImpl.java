/*
 * Thin transactional wrapper around the permission-option DAO: create returns the new option
 * inside a ServiceResponse, while lookup and module-wide deletion return the DAO's result or
 * nothing.
 */
package com.lantetia.apps.service.permission.impl;

import com.lantetia.apps.persistence.dao.permission.PermissionOptionDao;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.vo.permission.PermissionOptionVo;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PermissionOptionServiceImpl implements PermissionOptionService {

  private final PermissionOptionDao<PermissionOption> dao;

  @Inject
  public PermissionOptionServiceImpl(PermissionOptionDao<PermissionOption> dao) {
    this.dao = dao;
  }

  @Override
  @Transactional
  public ServiceResponse<PermissionOption> create(PermissionOptionVo permissionOptionVo) {
    // No validation happens here, so the response never carries errors from this method; its
    // instance is whatever the DAO's create returns.
    ServiceResponse<PermissionOption> response = ServiceResponse.createInstance();
    response.setInstance(dao.create(permissionOptionVo));
    return response;
  }

  @Override
  @Transactional
  public Optional<PermissionOption> findById(String id) {
    return dao.findById(id);
  }

  /**
   * Removes every option row whose module id matches, through a single DAO call.
   */
  @Override
  public void deleteAllByModuleId(String moduleId) {
    dao.deleteAllByModuleId(moduleId);
  }

}
