/*
 * Grants default directory permissions to a company's roles for upgrade version 48. upgrade loads
 * the company's roles once and passes that list through ten helpers, one per permission module, in
 * a fixed order. Each helper looks up its module by id and returns quietly if the module is
 * absent. Otherwise it grants the module to the SUPER_ADMIN and HR_ADMIN roles, and the two view
 * helpers also grant it to USER and COMPANY_OKR when a publish setting reads "true". Every grant
 * goes through one of the two createPermission overloads, which first look for an existing row, so
 * running the task again adds no duplicates.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;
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
public class CoreUpgrade007 extends UpgradeTask {

	/**
	 * Version reported through getUpgradeVersion; the log line at the end of upgrade names the
	 * same number.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(48);
    private final PermissionModulesService permissionModulesService;
	private final RoleService roleService;
	private final PermissionsService permissionsService;
	private final PermissionOptionService permissionOptionService;
	private final SettingService settingService;
	private Logger logger = LoggerFactory.getLogger(CoreUpgrade007.class);

	@Inject
	public CoreUpgrade007(PermissionModulesService permissionModulesService, RoleService roleService, PermissionsService permissionsService,
			PermissionOptionService permissionOptionService,SettingService settingService) {
		this.permissionModulesService = permissionModulesService;
		this.roleService =  roleService;
		this.permissionsService = permissionsService;
		this.permissionOptionService = permissionOptionService;
		this.settingService = settingService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Fetched once and shared by all ten helpers. Each helper uses a different module id, so
		// their order does not change which grants are made.
		List<Role> roles = roleService.findAll(companyId);
		addDefaultCreateTeamPermissions(companyId, roles);
		addDefaultEditTeamPermissions(companyId, roles);
		addDefaultViewTeamPermissions(companyId, roles);
		addDefaultDeleteTeamPermissions(companyId, roles);
		addDefaultAddUserPermissions(companyId, roles);
		addDefaultEditUserPermissions(companyId, roles);
		addDefaultViewUserPermissions(companyId, roles);
		addDefaultDesignationPermissions(companyId, roles);
		addDefaultHrmsSyncPermissions(companyId, roles);
		addDefaultRolesPermissions(companyId, roles);
		// Reached only when none of the helpers above threw, since they run one after another with
		// no error handling.
		logger.error("Upgrade VERSION_48 is executed");
	}

	/**
	 * Grants the whole module with no option (the fourth PermissionsVo argument is null) and an
	 * enabled flag of TRUE. When the lookup by company, role and module finds a permission,
	 * nothing is written, which keeps repeated runs from creating duplicates.
	 */
	private void createPermission(Long companyId, Role role, PermissionModules module) {
		Optional<Permissions> permOptional = permissionsService.findByRoleIdWithPermission(companyId,
				role.getId(), module.getId());
		if(!permOptional.isPresent()){
			PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE, PermissionModulesVo.populate(module), null);
			permissionsService.create(companyId, permissionsVo);
		}
	}

	/**
	 * Variant whose existence lookup also takes optionId. If permissionOptionService does not find
	 * the option id, no permission is created and no error is raised, so a wrong option id fails
	 * silently.
	 */
	private void createPermission(Long companyId, Role role, PermissionModules module,String optionId) {
		Optional<Permissions> permOptional = permissionsService.findPermission(companyId,
				role.getId(), module.getId(), optionId);
		if(!permOptional.isPresent()){
			Optional<PermissionOption> option =  permissionOptionService.findById(optionId);
			if(option.isPresent()){
				PermissionsVo permissionsVo = new PermissionsVo(RoleVo.populate(role), Boolean.TRUE, PermissionModulesVo.populate(module), PermissionOptionVo.populate(option.get()));
				permissionsService.create(companyId, permissionsVo);
			}
		}
	}

	private void  addDefaultCreateTeamPermissions(Long companyId,List<Role> roles){
		// If this module id is not found, the method returns before the loop and no role gets the
		// permission; upgrade then moves on to the next helper.
		Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_create_team");
		if(!companyDirOpt.isPresent()) return;
		PermissionModules module = companyDirOpt.get();


		// Optional.ofNullable turns a null role list into an empty one, so the loop simply does
		// nothing.
		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			// A switch on a String throws NullPointerException for a role whose name is null.
			// SUPER_ADMIN falls through to HR_ADMIN so both get the same grant, and any other name
			// is skipped.
			switch(role.getName()){
				case "SUPER_ADMIN":
				case "HR_ADMIN" :	createPermission(companyId,role,module);
						break;
				default:
					break;
			}
		}
	}

	private void  addDefaultEditTeamPermissions(Long companyId,List<Role> roles){
		Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_edit_team");
		if(!companyDirOpt.isPresent()) return;
		PermissionModules module = companyDirOpt.get();


		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			switch(role.getName()){
				case "SUPER_ADMIN":
				// This grant is scoped by the prm_comp_dir_edit_team_for_any option, so it uses
				// the four-argument overload and may be skipped if that option id is missing.
				case "HR_ADMIN" :	createPermission(companyId,role,module,"prm_comp_dir_edit_team_for_any");
					break;
				default:
					break;
			}
		}
	}

	private void addDefaultViewTeamPermissions(Long companyId,List<Role> roles){
		// The setting is read before the module check, so it is fetched even when the method then
		// returns early.
		Optional<Setting> settingOpt = settingService.findByKey(companyId, SettingsEnum.PUBLISH_TEAMS.getSetting());
		// True only when the PUBLISH_TEAMS setting exists and its value parses as true, ignoring
		// case. For example, "TRUE" gives true, while "yes", "1", a null value or a missing
		// setting all give false.
		boolean hasAccess = settingOpt.isPresent() && Boolean.parseBoolean(settingOpt.get().getValue());

		Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_view_team");
		if(!companyDirOpt.isPresent()) return;
		PermissionModules module = companyDirOpt.get();

		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			switch(role.getName()){
				case "SUPER_ADMIN" :
				case "HR_ADMIN" :	createPermission(companyId,role,module);
					break;
				// USER and COMPANY_OKR get the view-team grant only when teams are published; the
				// admin roles above get it regardless of the setting.
				case "USER" :
				case "COMPANY_OKR" : if(hasAccess)
					createPermission(companyId,role,module);
					break;
				default:
					break;
			}
		}
	}

	private void  addDefaultDeleteTeamPermissions(Long companyId,List<Role> roles){
		Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_delete_team");
		if(!companyDirOpt.isPresent()) return;
		PermissionModules module = companyDirOpt.get();


		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			switch(role.getName()){
				case "SUPER_ADMIN" :
				// Delete-team grant scoped to the prm_comp_dir_delete_team_for_any option.
				case "HR_ADMIN" :	createPermission(companyId,role,module,"prm_comp_dir_delete_team_for_any");
					break;
				default:
					break;
			}
		}
	}

	private void  addDefaultAddUserPermissions(Long companyId,List<Role> roles){
		Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_add_users");
		if(!companyDirOpt.isPresent()) return;
		PermissionModules module = companyDirOpt.get();


		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			switch(role.getName()){
				case "SUPER_ADMIN" :
				// Add-users is granted as a whole module with no option.
				case "HR_ADMIN" :	createPermission(companyId,role,module);
					break;
				default:
					break;
			}
		}
	}

	private void  addDefaultEditUserPermissions(Long companyId,List<Role> roles){
		Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_edit_users");
		if(!companyDirOpt.isPresent()) return;
		PermissionModules module = companyDirOpt.get();


		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			switch(role.getName()){
				case "SUPER_ADMIN" :
				// Edit-users grant scoped to the prm_comp_dir_edit_users_for_any option.
				case "HR_ADMIN" :	createPermission(companyId,role,module,"prm_comp_dir_edit_users_for_any");
					break;
				default:
					break;
			}
		}
	}

	private void addDefaultViewUserPermissions(Long companyId,List<Role> roles){
		Optional<Setting> settingOpt = settingService.findByKey(companyId, SettingsEnum.PUBLISH_DIRECTORY.getSetting());
		// Same parse rule as the PUBLISH_TEAMS check, applied to the PUBLISH_DIRECTORY setting.
		boolean hasAccess = settingOpt.isPresent() && Boolean.parseBoolean(settingOpt.get().getValue());

		Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_view_users");
		if(!companyDirOpt.isPresent()) return;
		PermissionModules module = companyDirOpt.get();

		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			switch(role.getName()){
				case "SUPER_ADMIN" :
				// Admins receive the show-all-users option of this module. USER and COMPANY_OKR
				// receive the show-only-active-users option instead, and only when the directory
				// is published.
				case "HR_ADMIN" :	createPermission(companyId,role,module,"prm_comp_dir_show_all_users");
					break;
				case "USER" :
				case "COMPANY_OKR" : if(hasAccess)
					createPermission(companyId,role,module,"prm_comp_dir_show_only_active_users");
					break;
				default:
					break;
			}
		}
	}

	private void addDefaultDesignationPermissions(Long companyId,List<Role> roles){
		// This helper and the two that follow differ only in module id; each grants the whole
		// module, with no option, to the two admin roles.
		Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_manage_designation");
		if(!companyDirOpt.isPresent()) return;
		PermissionModules module = companyDirOpt.get();


		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			switch(role.getName()){
				case "SUPER_ADMIN" :
				case "HR_ADMIN" :	createPermission(companyId,role,module);
					break;
				default:
					break;
			}
		}
	}

	private void addDefaultHrmsSyncPermissions(Long companyId,List<Role> roles){
		Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_manage_hrms_synch");
		if(!companyDirOpt.isPresent()) return;
		PermissionModules module = companyDirOpt.get();


		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			switch(role.getName()){
				case "SUPER_ADMIN" :
				case "HR_ADMIN" :	createPermission(companyId,role,module);
					break;
				default:
					break;
			}
		}
	}

	private void addDefaultRolesPermissions(Long companyId,List<Role> roles){
		Optional<PermissionModules> companyDirOpt = permissionModulesService.findById("prm_comp_dir_manage_roles_perms");
		if(!companyDirOpt.isPresent()) return;
		PermissionModules module = companyDirOpt.get();


		for(Role role : Optional.ofNullable(roles).orElse(Collections.emptyList())){
			switch(role.getName()){
				case "SUPER_ADMIN" :
				case "HR_ADMIN" :	createPermission(companyId,role,module);
					break;
				default:
					break;
			}
		}
	}

}
