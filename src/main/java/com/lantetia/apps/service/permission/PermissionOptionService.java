/*
 * Declares creation and id lookup of permission options, and bulk removal of every option tied to
 * a module id.
 */
package com.lantetia.apps.service.permission;

import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.permission.PermissionOptionVo;

import java.util.Optional;

public interface PermissionOptionService {

  ServiceResponse<PermissionOption> create(PermissionOptionVo permissionOptionVo);

  Optional<PermissionOption> findById(String id);

  void deleteAllByModuleId(String moduleId);

}
