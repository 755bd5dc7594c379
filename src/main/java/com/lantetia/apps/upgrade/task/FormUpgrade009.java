/*
 * Upgrade task that grants the shared-template view option of the form template view module to a
 * company's HR_ADMIN and USER roles. upgrade looks up the module by id and resolves each role by
 * name within the company. It then passes each module and role pair to createPermission, which
 * writes a permission record only when none exists yet and the option row is found. Because of
 * that existence check, running the task again for the same company adds no duplicates. A missing
 * module, role or option silently skips the matching step.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;
import com.lantetia.apps.vo.permission.PermissionsVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormUpgrade009 extends UpgradeTask {
	private static Logger logger = LoggerFactory.getLogger(FormUpgrade009.class);
	/**
	 * Fixed version that getUpgradeVersion hands back for this task; it is set once per instance
	 * and never changed here.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(145);
	private final PermissionModulesService permissionModulesService;
	private final RoleService roleService;
	private final PermissionsService permissionsService;
	private final PermissionOptionService permissionOptionService;

	@Inject
	public FormUpgrade009(PermissionModulesService permissionModulesService, RoleService roleService,
			PermissionsService permissionsService, PermissionOptionService permissionOptionService) {
		this.permissionModulesService = permissionModulesService;
		this.roleService = roleService;
		this.permissionsService = permissionsService;
		this.permissionOptionService = permissionOptionService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Without this module neither role is touched, so nothing is written for the company.
		Optional<PermissionModules> formOpt = permissionModulesService.findById("prm_frm_view_temp");
		if (formOpt.isPresent()) {
			Optional<Role> adminOpt = roleService.findByName(companyId, "HR_ADMIN");
			if (adminOpt.isPresent()) {
				// Each role is checked on its own, so a missing HR_ADMIN role does not stop the
				// USER grant below; both receive the same option with the grant flag true.
				createPermission(companyId, adminOpt.get(), formOpt.get(), "prm_frm_view_temp_for_shared", true);
			}
			Optional<Role> userOpt = roleService.findByName(companyId, "USER");
			if (userOpt.isPresent()) {
				createPermission(companyId, userOpt.get(), formOpt.get(), "prm_frm_view_temp_for_shared", true);
			}
		}
		// Logged whether or not any permission was actually created.
		logger.info("Upgrade task {} executed successfully.", getUpgradeVersion().getVersion());

	}

	/**
	 * Looks for an existing permission keyed by company, role id, module id and option id. Only
	 * when none is found and the option row exists does it build a PermissionsVo from the
	 * populated role, module and option VOs and create it. The permission argument becomes the
	 * stored grant value.
	 */
	private void createPermission(Long companyId, Role role, PermissionModules module, String optionId,
			boolean permission) {
		Optional<Permissions> permOptional = permissionsService.findPermission(companyId, role.getId(), module.getId(),
				optionId);
		if (!permOptional.isPresent()) {
			Optional<PermissionOption> option = permissionOptionService.findById(optionId);
			if (option.isPresent()) {
				PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), permission,
						PermissionModulesVo.populate(module), PermissionOptionVo.populate(option.get()));
				permissionsService.create(companyId, permissionsVo);
			}
		}
	}

}
