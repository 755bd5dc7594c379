/*
 * Grants default form permissions to a company's roles, as upgrade step version 51. upgrade loads
 * all roles of the company once and hands the list to six methods, one per permission module:
 * template edit, view and delete, distribution view, response view, and distribution delete. Each
 * method looks up its module by id and skips entirely when the module is absent. It then calls
 * createPermission with the matching option ids for each role named SUPER_ADMIN or HR_ADMIN.
 * createPermission writes a permission only when none exists for that role, module and option, so
 * rerunning the step creates no duplicates.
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

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FormUpgrade004 extends UpgradeTask {
	/**
	 * Version number that this task reports through getUpgradeVersion.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(51);
	private final PermissionModulesService permissionModulesService;
	private final RoleService roleService;
	private final PermissionsService permissionsService;
	private final PermissionOptionService permissionOptionService;
	private Logger logger = LoggerFactory.getLogger(FormUpgrade004.class);

	@Inject
	public FormUpgrade004(PermissionModulesService permissionModulesService, RoleService roleService, PermissionsService permissionsService, PermissionOptionService permissionOptionService) {
		this.roleService = roleService;
		this.permissionModulesService=permissionModulesService;
		this.permissionsService=permissionsService;
		this.permissionOptionService=permissionOptionService;

	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// The role list is fetched once and reused by all six grant methods below; each of them
		// treats a null result as empty.
		List<Role> roles=roleService.findAll(companyId);

		addDefaultEditTemplatePermissions(companyId, roles);
		addDefaultViewTemplatePermissions(companyId, roles);
		addDefaultDeleteTemplatePermissions(companyId, roles);
		addDefaultViewDistPermissions(companyId, roles);
		addDefaultViewResponsePermissions(companyId, roles);
		addDefaultDeleteDistPermissions(companyId, roles);

		logger.error("Upgrade VERSION_51 is executed");
	}

	/**
	 * Creates one permission linking the role, module and option with the given allow flag. It
	 * first asks permissionsService for an existing entry with the same company, role id, module
	 * id and option id, and does nothing if one is found. It also does nothing when
	 * permissionOptionService does not know the option id, so an unknown option grants nothing and
	 * raises no error. The entities are converted to value objects through their populate methods
	 * before create is called.
	 */
	private void createPermission(Long companyId, Role role, PermissionModules module,  String optionId, boolean permission) {
		Optional<Permissions>  permOptional =  permissionsService.findPermission(companyId, role.getId(), module.getId(), optionId);
		if (!permOptional.isPresent()) {
			Optional<PermissionOption> option = permissionOptionService.findById(optionId);
			if (option.isPresent()) {
				PermissionsVo  permissionsVo = new PermissionsVo(RoleVo.populate(role), permission, PermissionModulesVo.populate(module), PermissionOptionVo.populate(option.get()));
				permissionsService.create(companyId, permissionsVo);
			}
		}
	}

	/**
	 * SUPER_ADMIN receives the _for_any option of this module and HR_ADMIN the _for_creator
	 * option. Role names are matched exactly, so any other role, or a name differing only in case,
	 * gets nothing.
	 */
	private void addDefaultEditTemplatePermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_edit_temp");
		if(!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		// Optional.ofNullable turns a null role list into a loop that runs no times instead of a
		// NullPointerException.
		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch(role.getName()) {
			case "SUPER_ADMIN":
				createPermission(companyId, role, module, "prm_frm_edit_temp_for_any", true);
				break;

			case "HR_ADMIN":
				createPermission(companyId, role, module, "prm_frm_edit_temp_for_creator", true);
				break;
			}
		}
	}

	/**
	 * Follows the same pattern as the edit grants, except that HR_ADMIN receives two options of
	 * this module: _for_creator and _default_temp, each checked and created independently.
	 */
	private void addDefaultViewTemplatePermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_view_temp");
		if(!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch(role.getName()) {
			case "SUPER_ADMIN":
				createPermission(companyId, role, module, "prm_frm_view_temp_for_any", true);
				break;

			case "HR_ADMIN":
				createPermission(companyId, role, module, "prm_frm_view_temp_for_creator", true);
				createPermission(companyId, role, module, "prm_frm_view_temp_default_temp", true);
				break;
			}
		}
	}

	/**
	 * Grants the delete-template module: the _for_any option to SUPER_ADMIN and the _for_creator
	 * option to HR_ADMIN.
	 */
	private void addDefaultDeleteTemplatePermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_delete_temp");
		if(!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch(role.getName()) {
			case "SUPER_ADMIN":
				createPermission(companyId, role, module, "prm_frm_delete_temp_for_any", true);
				break;

			case "HR_ADMIN":
				createPermission(companyId, role, module, "prm_frm_delete_temp_for_creator", true);
				break;
			}
		}
	}

	/**
	 * Grants the distribution-view module with the same split: _for_any to SUPER_ADMIN and
	 * _for_creator to HR_ADMIN.
	 */
	private void addDefaultViewDistPermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_view_dist");
		if(!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch(role.getName()) {
			case "SUPER_ADMIN":
				createPermission(companyId, role, module, "prm_frm_view_dist_for_any", true);
				break;

			case "HR_ADMIN":
				createPermission(companyId, role, module, "prm_frm_view_dist_for_creator", true);
				break;
			}
		}
	}

	/**
	 * The response-view module has its own module id and option ids, all prefixed
	 * prm_frm_view_dist_respo, so these grants are separate from the distribution-view grants
	 * above.
	 */
	private void addDefaultViewResponsePermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_view_dist_respo");
		if(!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch(role.getName()) {
			case "SUPER_ADMIN":
				createPermission(companyId, role, module, "prm_frm_view_dist_respo_for_any", true);
				break;

			case "HR_ADMIN":
				createPermission(companyId, role, module, "prm_frm_view_dist_respo_for_creator", true);
				break;
			}
		}
	}

	/**
	 * Last of the six grants; as in the others, a missing module returns early without touching
	 * any role.
	 */
	private void addDefaultDeleteDistPermissions(Long companyId, List<Role> roles) {
		Optional<PermissionModules> feedbackOpt = permissionModulesService.findById("prm_frm_delete_dist");
		if(!feedbackOpt.isPresent()) {
			return;
		}
		PermissionModules module = feedbackOpt.get();
		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())) {
			switch(role.getName()) {
			case "SUPER_ADMIN":
				createPermission(companyId, role, module, "prm_frm_delete_dist_for_any", true);
				break;

			case "HR_ADMIN":
				createPermission(companyId, role, module, "prm_frm_delete_dist_for_creator", true);
				break;
			}
		}
	}
}
