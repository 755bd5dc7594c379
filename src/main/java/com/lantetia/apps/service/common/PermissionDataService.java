/*
 * Two permission checks, one for managing settings and one for viewing, each given the user and a
 * ServiceResponse to act on.
 */
package com.lantetia.apps.service.common;

import com.lantetia.apps.persistence.entity.directory.User;

public interface PermissionDataService {

    void validateManageSetting(ServiceResponse<?> response, User loggedinUser);

    void validateViewPermission(ServiceResponse<?> response, User loggedinUser);
}
