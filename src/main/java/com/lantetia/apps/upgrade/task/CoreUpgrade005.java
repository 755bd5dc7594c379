/*
 * Upgrade task at version 39 that sets the can-edit-permissions flag on each of the company's
 * roles. Each role is then saved individually.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.upgrade.UpgradeVersion;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CoreUpgrade005 extends UpgradeTask {
	private UpgradeVersion uv = UpgradeVersion.valueOf(39);
	private RoleService roleService;

	private Logger logger = LoggerFactory.getLogger(CoreUpgrade005.class);

	@Inject
	public CoreUpgrade005(RoleService roleService) {
		this.roleService = roleService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		List<Role> roles = roleService.findAll(companyId);
		for (Role role : roles) {
			// The flag is false only for SUPER_ADMIN, HR_ADMIN and NO_ACCESS, and true for every
			// other name. For example, USER gets true and HR_ADMIN gets false. The match is exact
			// and case-sensitive.
			boolean canEditPerm = !"SUPER_ADMIN".equals(role.getName())
					&& !"HR_ADMIN".equals(role.getName())
					&& !"NO_ACCESS".equals(role.getName());

			role.setCanEditPermissions(canEditPerm);
			// Each role is updated on its own, so a failure partway leaves the earlier roles
			// already changed.
			roleService.update(companyId, role);
		}
		logger.error("Upgrade VERSION_39 is executed");
	}
}
