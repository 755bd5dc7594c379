/*
 * Reshapes the form permission modules. Several old modules are removed outright. The edit
 * template, view template, delete template, view distribution, view response and delete
 * distribution modules are removed and rebuilt under the template or distribution sub-module with
 * new options. The create template and create distribution modules are passed to update instead.
 * Each delete step clears the company's permissions for a module id, then that id's options, then
 * the module. Each rebuild goes through the same find-or-create helpers for modules and options. A
 * rebuild only creates what findById cannot find, so every delete of a module id runs before its
 * rebuild in upgrade.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This task deletes old permissions of Form Module. It creates new permissions
 * for the template and distribution functionalities inside form module.
 */
@Component
public class FormServerUpgrade001 extends UpgradeTask {

	/**
	 * Version reported by getUpgradeVersion and named in the upgrade log line, 50.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(50);
	private final PermissionOptionService permissionOptionService;
	/**
	 * Used only by the delete steps, which are the only calls here that take companyId.
	 */
	private final PermissionsService permissionsService;
	private final PermissionModulesService permissionModulesService;
	private Logger logger = LoggerFactory.getLogger(FormServerUpgrade001.class);

	/**
	 * Module name shared by every module created or updated in this task.
	 */
	private static final String MODULE_NAME = "com.lantetia.apps.core.permissions.module.form";
	// Sub-module names
	private static final String SUB_MODULE_TEMPLATE = "com.lantetia.apps.core.permissions.submodule.template";
	private static final String SUB_MODULE_DISTRIBUTION = "com.lantetia.apps.core.permissions.submodule.distribution";
	// Permission Option Code.
	private static final String ALWAYS = "com.lantetia.apps.core.permissions.option.1";
	private static final String WHEN_CREATOR = "com.lantetia.apps.core.permissions.option.3";
	/**
	 * Option code used only by the view template module, as its third option.
	 */
	private static final String WHEN_DEFAULT_TEMP = "com.lantetia.apps.core.permissions.option.33";
	private static final String WHEN_SHARED = "com.lantetia.apps.core.permissions.option.4";

	@Inject
	public FormServerUpgrade001(PermissionOptionService permissionOptionService, PermissionsService permissionsService,
			PermissionModulesService permissionModulesService) {
		this.permissionOptionService = permissionOptionService;
		this.permissionsService = permissionsService;
		this.permissionModulesService = permissionModulesService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// DELETE SOME OLD PERMISSIONS
		deleteOldFormPermissions(companyId);

		// NEW FEATURES PERMISSIONS ADDITION
		createNewCreateTemplatePermissions();

		// deleteOldEditTemplatePermissions also removes prm_frm_view_temp, so both the edit and
		// view template modules are rebuilt by the two calls that follow. Moving a create before
		// its delete would make findById return the old module and skip the new fields and
		// options.
		deleteOldEditTemplatePermissions(companyId);
		createNewEditTemplatePermissions();
		createNewViewTemplatePermissions();
		deleteOldDeleteTemplatePermissions(companyId);
		createNewDeleteTemplatePermissions();
		// The create distribution module is updated in place, like create template, rather than
		// deleted and rebuilt.
		updateCreateDistirbutionPermissions();
		deleteOldViewDistPermissions(companyId);
		createNewViewDistPermissions();
		deleteOldViewResponsePermissions(companyId);
		// Rebuilds prm_frm_view_dist_respo; the old prm_frm_view_response is a different id,
		// removed earlier by deleteOldFormPermissions.
		createNewViewResponsePermissions();
		deleteOldDeleteDistPermissions(companyId);
		createNewDeleteDistPermissions();

		logger.error("Upgrade VERSION_50 is executed");
	}

	/**
	 * Looks up the module id and, when it is absent, creates the module from the given fields and
	 * wraps the response instance with Optional.ofNullable. An existing module is returned
	 * untouched, which is why the matching delete must come first.
	 */
	private Optional<PermissionModules> createPermissionModule(String moduleId,
			String moduleName, String permName, String subModuleName, boolean canEdit, int sequence) {
		Optional<PermissionModules> moduleOption = permissionModulesService.findById(moduleId);
		if (!moduleOption.isPresent()) {
			PermissionModulesVo modulesVo = new PermissionModulesVo(moduleId, moduleName,
					permName, subModuleName, canEdit, sequence);
			ServiceResponse<PermissionModules> response = permissionModulesService.create(modulesVo);
			moduleOption = Optional.ofNullable(response.getInstance());
		}
		return moduleOption;
	}

	/**
	 * Chooses options by module id. View template gets three options (any, creator and default
	 * template, at sequences 1 to 3). The other five known ids get any and creator at 1 and 2. An
	 * unknown id or an empty Optional adds nothing.
	 */
	private void createPermissionOptions(Optional<PermissionModules> moduleOpt) {
		if (moduleOpt.isPresent()) {
			PermissionModules module = moduleOpt.get();

			switch (module.getId()) {
			case "prm_frm_edit_temp":
				createPermissionOption("prm_frm_edit_temp_for_any", module,
						ALWAYS, 1);
				createPermissionOption("prm_frm_edit_temp_for_creator", module,
						WHEN_CREATOR, 2);
				break;
			case "prm_frm_view_temp":
				createPermissionOption("prm_frm_view_temp_for_any", 
						module, ALWAYS, 1);
				createPermissionOption("prm_frm_view_temp_for_creator", 
						module, WHEN_CREATOR, 2);
				createPermissionOption("prm_frm_view_temp_default_temp", 
						module, WHEN_DEFAULT_TEMP, 3);
				break;
			case "prm_frm_delete_temp":
				createPermissionOption("prm_frm_delete_temp_for_any", module,
						ALWAYS, 1);
				createPermissionOption("prm_frm_delete_temp_for_creator", module,
						WHEN_CREATOR, 2);
				break;	
			case "prm_frm_view_dist":
				createPermissionOption("prm_frm_view_dist_for_any", module,
						ALWAYS, 1);
				createPermissionOption("prm_frm_view_dist_for_creator", module,
						WHEN_CREATOR, 2);	
				break;
			case "prm_frm_view_dist_respo":
				createPermissionOption("prm_frm_view_dist_respo_for_any", module,
						ALWAYS, 1);
				createPermissionOption("prm_frm_view_dist_respo_for_creator", module,
						WHEN_CREATOR, 2);					
				break;
			case "prm_frm_delete_dist":
				createPermissionOption("prm_frm_delete_dist_for_any", module,
						ALWAYS, 1);
				createPermissionOption("prm_frm_delete_dist_for_creator", module,
						WHEN_CREATOR, 2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Creates the option only when its id is not already stored; an existing option is not
	 * changed.
	 */
	private void createPermissionOption(String optionId, PermissionModules module, String optionName,
			int sequence) {
		Optional<PermissionOption> permOptionOpt = permissionOptionService.findById(optionId);
		if (!permOptionOpt.isPresent()) {
			PermissionOptionVo vo = new PermissionOptionVo(optionId, module, optionName, sequence);
			permissionOptionService.create(vo);
		}
	}

	// Old permissions related to Form tab, menu and response.
	private void deleteOldFormPermissions(Long companyId) {
		// For each old id, the company's permissions go first, then the options and the module,
		// which take no company id. These four modules are not recreated by this task.
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_show_temp_tab");
		permissionOptionService.deleteAllByModuleId("prm_frm_show_temp_tab");
		permissionModulesService.delete("prm_frm_show_temp_tab");

		permissionsService.deleteAllByModuleId(companyId, "prm_frm_show_menu");
		permissionOptionService.deleteAllByModuleId("prm_frm_show_menu");
		permissionModulesService.delete("prm_frm_show_menu");

		permissionsService.deleteAllByModuleId(companyId, "prm_frm_show_dist_tab");
		permissionOptionService.deleteAllByModuleId("prm_frm_show_dist_tab");
		permissionModulesService.delete("prm_frm_show_dist_tab");

		permissionsService.deleteAllByModuleId(companyId, "prm_frm_view_response");
		permissionOptionService.deleteAllByModuleId("prm_frm_view_response");
		permissionModulesService.delete("prm_frm_view_response");
	}

	// Update the create template permission module
	private void createNewCreateTemplatePermissions() {
		// No options are added for create template; the value object puts it first, at sequence 1,
		// in the template sub-module.
		PermissionModulesVo module = new PermissionModulesVo("prm_frm_create_temp",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.createtemplate", SUB_MODULE_TEMPLATE, true, 1);
		permissionModulesService.update(module);
	}
	
	private void deleteOldEditTemplatePermissions(Long companyId) {
		// prm_frm_view_edit_temp is removed for good, while prm_frm_edit_temp and
		// prm_frm_view_temp are recreated right after this call.
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_view_edit_temp");
		permissionOptionService.deleteAllByModuleId("prm_frm_view_edit_temp");
		permissionModulesService.delete("prm_frm_view_edit_temp");
		
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_edit_temp");
		permissionOptionService.deleteAllByModuleId("prm_frm_edit_temp");
		permissionModulesService.delete("prm_frm_edit_temp");
		
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_view_temp");
		permissionOptionService.deleteAllByModuleId("prm_frm_view_temp");
		permissionModulesService.delete("prm_frm_view_temp");
	}
	
	// Creating new permissions for edit template
	private void createNewEditTemplatePermissions() {
		// Template sub-module order from the sequences: create 1, view 2, edit 3, delete 4.
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_edit_temp", 
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.edittemplate", SUB_MODULE_TEMPLATE, true, 3);
		createPermissionOptions(formModule);
	}

	// Creating new permissions for view template
	private void createNewViewTemplatePermissions() {
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_view_temp", 
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.viewtemplate", SUB_MODULE_TEMPLATE, true, 2);
		createPermissionOptions(formModule);
	}
	
	private void deleteOldDeleteTemplatePermissions(Long companyId) {
		// Clears prm_frm_delete_temp so the create call that follows in upgrade builds it anew
		// with its two options.
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_delete_temp");
		permissionOptionService.deleteAllByModuleId("prm_frm_delete_temp");
		permissionModulesService.delete("prm_frm_delete_temp");
	}
	
	// Creating new permissions for delete template
	private void createNewDeleteTemplatePermissions() {
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_delete_temp",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.deleteTemplate", SUB_MODULE_TEMPLATE, true, 4);
		createPermissionOptions(formModule);
	}

	// update create distribution permission
	private void updateCreateDistirbutionPermissions() {
		PermissionModulesVo module = new PermissionModulesVo("prm_frm_create_dist",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.createdist", SUB_MODULE_DISTRIBUTION, true, 1);
		permissionModulesService.update(module);
	}

	private void deleteOldViewDistPermissions(Long companyId) {
		// prm_frm_view_edit_dist is dropped; prm_frm_view_dist is rebuilt by
		// createNewViewDistPermissions.
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_view_edit_dist");
		permissionOptionService.deleteAllByModuleId("prm_frm_view_edit_dist");
		permissionModulesService.delete("prm_frm_view_edit_dist");
		
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_view_dist");
		permissionOptionService.deleteAllByModuleId("prm_frm_view_dist");
		permissionModulesService.delete("prm_frm_view_dist");
	}
	// Creating new permissions for View distribution
	private void createNewViewDistPermissions() {
		// Distribution sub-module order: create 1, view 2, view response 3, delete 4.
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_view_dist", 
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.viewdistribution", SUB_MODULE_DISTRIBUTION, true, 2);
		createPermissionOptions(formModule);
	}

	private void deleteOldViewResponsePermissions(Long companyId) {
		// Same pattern for the view response module, deleted so it can be rebuilt with sequence 3
		// and fresh options.
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_view_dist_respo");
		permissionOptionService.deleteAllByModuleId("prm_frm_view_dist_respo");
		permissionModulesService.delete("prm_frm_view_dist_respo");		
	}
	// Creating new permissions for View Distribution
	// Response
	private void createNewViewResponsePermissions() {
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_view_dist_respo", 
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.viewdistributionresponse", SUB_MODULE_DISTRIBUTION, true, 3);
		createPermissionOptions(formModule);
	}
	
	private void deleteOldDeleteDistPermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_delete_dist");
		permissionOptionService.deleteAllByModuleId("prm_frm_delete_dist");
		permissionModulesService.delete("prm_frm_delete_dist");		
	}
	
	// Creating new permissions for delete distribution
	private void createNewDeleteDistPermissions() {
		// Final rebuild; it must stay after deleteOldDeleteDistPermissions, which removes the same
		// id.
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_delete_dist", 
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.deleteDist", SUB_MODULE_DISTRIBUTION, true, 4);
		createPermissionOptions(formModule);
	}
	
}
