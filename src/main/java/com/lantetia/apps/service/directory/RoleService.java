/*
 * Contract for company-scoped roles, where every method takes the company id first. Lookups by
 * name and the default lookup return Optional, so a missing role is an empty Optional rather than
 * null. Create, update and delete return a ServiceResponse, and the overloads that take a User
 * also carry who acts.
 */
package com.lantetia.apps.service.directory;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.RoleVo;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface RoleService {
    List<Role> findAll(Long companyId);

    ServiceResponse<Role> create(Long companyId, RoleVo roleVo);

    ServiceResponse<Role> create(Long companyId, User user, RoleVo roleVo);

    List<Role> findAllWithUserCount(Long companyId, Set<Integer> roleTypes);

    Optional<Role> findDefault(Long companyId);

    Optional<Role> findByName(Long companyId, String name);

    /**
     * Returns nothing, so the caller gets no success or error result back.
     */
    void setDefault(Long companyId, Role role);

    ServiceResponse<Role> update(Long companyId, Role role);

    ServiceResponse<Role> update(Long companyId, User user, RoleVo roleVo);

    ServiceResponse<Boolean> delete(Long companyId, User user, Long roleId);

    ServiceResponse<List<Role>> getRolesWithPermissions(Long companyId, User user);
}
