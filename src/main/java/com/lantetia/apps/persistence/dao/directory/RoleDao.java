/*
 * Data-access contract for roles in a company, covering a default role, user counts and
 * permissions. Every method takes the company id first, and every role value comes back as the
 * base Role type rather than T.
 */
package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.vo.RoleVo;

import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface RoleDao<T extends Role> {

	List<Role> findAll(Long companyId);

	/**
	 * Deprecated; the overload that also takes a RoleConverterConfig is not.
	 */
	@Deprecated
	Optional<Role> findById(Long companyId, Long id);

	Optional<Role> findById(Long companyId, Long id, RoleConverterConfig config);

	Optional<Role> findByName(Long companyId, String roleName);

	Role create(Long companyId, RoleVo roleVo);

	Optional<Role> findDefault(Long companyId);

	List<Role> findAllWithUserCount(Long companyId, Set<Integer> statuses);

	void setDefault(Long companyId, Role role);

	Role update(Long companyId, Role role);

	List<Role> getRolesWithPermissions(Long companyId);

	/**
	 * The duplicate check works from a whole RoleVo and is keyed by label, not by name.
	 */
	boolean checkDuplicateByLabel(Long companyId, RoleVo roleVo);

	long getUserCount(Long companyId, Long id);

	boolean delete(Long companyId, Long id);

	List<Role> findByIds(Long companyId, List<Long> ids, RoleConverterConfig config);

}
