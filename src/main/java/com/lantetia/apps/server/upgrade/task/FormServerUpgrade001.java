/*
 * Reshapes the permission modules and options under MODULE_NAME during one company's upgrade run.
 * It removes a set of module ids, rewrites two existing modules through update, and rebuilds six
 * modules along with their options. The order is fixed by upgrade: each rebuilt id is first
 * removed by a deleteOld method and then recreated by a createNew method, which calls
 * createPermissionModule and passes the result to createPermissionOptions. Every deletion calls
 * the same three services, first company permissions, then options, then the module row, and only
 * permissionsService receives the company id. The three injected services are the only state the
 * methods share.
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

@Component
public class FormServerUpgrade001 extends UpgradeTask {
	/**
	 * Returned by getUpgradeVersion; the last log line in upgrade names the same version, 50.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(50);
	private final PermissionOptionService permissionOptionService;
	private final PermissionsService permissionsService;
	private final PermissionModulesService permissionModulesService;
	private Logger logger = LoggerFactory.getLogger(FormServerUpgrade001.class);

	/**
	 * Passed as the module name of every module this task creates or updates.
	 */
	private static final String MODULE_NAME = "com.lantetia.apps.core.permissions.module.form";
	/**
	 * Submodule of the four template modules, whose sequences are create 1, view 2, edit 3 and
	 * delete 4.
	 */
	private static final String SUB_MODULE_TEMPLATE = "com.lantetia.apps.core.permissions.submodule.template";
	/**
	 * Submodule of the four distribution modules, whose sequences are create 1, view 2, view
	 * response 3 and delete 4.
	 */
	private static final String SUB_MODULE_DISTRIBUTION = "com.lantetia.apps.core.permissions.submodule.distribution";
	/**
	 * Option-name keys passed to createPermissionOption; every rebuilt module gets ALWAYS at
	 * sequence 1 and WHEN_CREATOR at sequence 2.
	 */
	private static final String ALWAYS = "com.lantetia.apps.core.permissions.option.1";
	private static final String WHEN_CREATOR = "com.lantetia.apps.core.permissions.option.3";
	/**
	 * Used only by "prm_frm_view_temp", as its third option.
	 */
	private static final String WHEN_DEFAULT_TEMP = "com.lantetia.apps.core.permissions.option.33";
	private static final String WHEN_SHARED = "com.lantetia.apps.core.permissions.option.4";
	
	@Inject
	public FormServerUpgrade001(final PermissionOptionService permissionOptionService , final PermissionsService permissionsService,
			final PermissionModulesService permissionModulesService) {
		this.permissionOptionService = permissionOptionService;
		this.permissionsService = permissionsService;
		this.permissionModulesService = permissionModulesService;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	/**
	 * Each deleteOld call for an id runs before the createNew call for that id, so the
	 * find-or-create in createPermissionModule normally finds no row and builds one from the
	 * values given here; mv is not read.
	 */
	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// Removes four ids that no later step recreates.
		deleteOldFormPermissions(companyId);
		
		// Rewrites the existing "prm_frm_create_temp" row in place instead of deleting it, and no
		// permissions or options for that id are removed here.
		createNewCreateTemplatePermissions();
		
		// Also removes "prm_frm_view_temp", which the next two calls rebuild together with
		// "prm_frm_edit_temp".
		deleteOldEditTemplatePermissions(companyId);
		
		createNewEditTemplatePermissions();
		
		createNewViewTemplatePermissions();
		
		deleteOldDeleteTemplatePermissions(companyId);
		
		createNewDeleteTemplatePermissions();
		
		// Like the template create module, the distribution create module is updated in place and
		// not deleted.
		updateCreateDistirbutionPermissions();
		
		deleteOldViewDistPermissions(companyId);
		
		createNewViewDistPermissions();
		
		deleteOldViewResponsePermissions(companyId);
		
		createNewViewResponsePermissions();
		
		deleteOldDeleteDistPermissions(companyId);
		
		createNewDeleteDistPermissions();
		
		// No step catches exceptions, so a failure in any earlier call leaves upgrade before this
		// line is reached.
		logger.error("Upgrade VERSION_50 is executed");
	}
	
	/**
	 * Find-or-create: an existing row is returned as it is, with none of the passed fields
	 * applied, so a changed name or sequence takes effect only after the row has been deleted. If
	 * create gives a response with no instance, the result is empty and the caller adds no
	 * options.
	 */
	private Optional<PermissionModules> createPermissionModule(String moduleId, String moduleName, String permName, String subModuleName, boolean canEdit, int sequence ) { 
		Optional<PermissionModules> moduleOption = permissionModulesService.findById(moduleId);
		if(!moduleOption.isPresent()) {
			PermissionModulesVo modulesVo =  new PermissionModulesVo( moduleId, moduleName,permName,subModuleName,canEdit,sequence);
			ServiceResponse<PermissionModules> response = permissionModulesService.create(modulesVo);	
			moduleOption = Optional.ofNullable(response.getInstance());
		}
		return moduleOption;
	}
	
	/**
	 * Chooses options by module id; an empty Optional, or an id outside the six cases, adds
	 * nothing. For example, "prm_frm_view_temp" gets three options at sequences 1, 2 and 3, and
	 * each of the other five gets two.
	 */
	private void createPermissionOptions(Optional<PermissionModules> moduleOpt) {
		if(moduleOpt.isPresent()) {
			PermissionModules module = moduleOpt.get();
			switch(module.getId()) {
			case "prm_frm_edit_temp" : {
				createPermissionOption("prm_frm_edit_temp_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_frm_edit_temp_for_creator", module, WHEN_CREATOR, 2);
				break;
			}
			case "prm_frm_view_temp" : {
				createPermissionOption("prm_frm_view_temp_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_frm_view_temp_for_creator", module, WHEN_CREATOR, 2);
				createPermissionOption("prm_frm_view_temp_default_temp", module, WHEN_DEFAULT_TEMP, 3);
				break;
			}
			case "prm_frm_delete_temp" : {
				createPermissionOption("prm_frm_delete_temp_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_frm_delete_temp_for_creator", module, WHEN_CREATOR, 2);
				break;
			}
			case "prm_frm_view_dist" : {
				createPermissionOption("prm_frm_view_dist_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_frm_view_dist_for_creator", module, WHEN_CREATOR, 2);
				break;
			}
			case "prm_frm_view_dist_respo" : {
				createPermissionOption("prm_frm_view_dist_respo_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_frm_view_dist_respo_for_creator", module, WHEN_CREATOR, 2);
				break;
			}
			case "prm_frm_delete_dist" : {
				createPermissionOption("prm_frm_delete_dist_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_frm_delete_dist_for_creator", module, WHEN_CREATOR, 2);
				break;
			}
			default: break;
			}
			
		}
	}
	
	/**
	 * An option id that already exists is skipped, so a repeated call adds no second row with that
	 * id, and the existing row keeps its own module and sequence.
	 */
	private void createPermissionOption(String optionId , PermissionModules module , String optionName, int sequence) {
		Optional<PermissionOption> permOptionOpt = permissionOptionService.findById(optionId);
		if(!permOptionOpt.isPresent()) {
			PermissionOptionVo vo  = new PermissionOptionVo(optionId,module,optionName,sequence);
			permissionOptionService.create(vo);
		}
	}
	
	/**
	 * Each block removes company permissions, then options, then the module, so the rows tied to a
	 * module id are gone before the module row itself.
	 */
	private void deleteOldFormPermissions(Long companyId) {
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
	
	/**
	 * Uses update with sequence 1 in SUB_MODULE_TEMPLATE; this method does not touch the
	 * permissions and options that belong to this id.
	 */
	private void createNewCreateTemplatePermissions() {
		PermissionModulesVo module =  new PermissionModulesVo( "prm_frm_create_temp", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.createtemplate", SUB_MODULE_TEMPLATE , true, 1);
		permissionModulesService.update(module);
	}
	
	/**
	 * Only the last two ids are rebuilt later; "prm_frm_view_edit_temp" is removed for good.
	 */
	private void deleteOldEditTemplatePermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId,"prm_frm_view_edit_temp");
		permissionOptionService.deleteAllByModuleId("prm_frm_view_edit_temp");
		permissionModulesService.delete("prm_frm_view_edit_temp");
		
		permissionsService.deleteAllByModuleId(companyId,"prm_frm_edit_temp");
		permissionOptionService.deleteAllByModuleId("prm_frm_edit_temp");
		permissionModulesService.delete("prm_frm_edit_temp");
		
		permissionsService.deleteAllByModuleId(companyId,"prm_frm_view_temp");
		permissionOptionService.deleteAllByModuleId("prm_frm_view_temp");
		permissionModulesService.delete("prm_frm_view_temp");
	}
	
	private void createNewEditTemplatePermissions() {
		// Sequence 3 puts edit after view (2) in the template submodule, even though edit is
		// created first.
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_edit_temp", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.edittemplate",
				SUB_MODULE_TEMPLATE, true, 3);
		createPermissionOptions(formModule);
	}
	
	private void createNewViewTemplatePermissions() {
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_view_temp", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.viewtemplate",
				SUB_MODULE_TEMPLATE, true, 2);
		createPermissionOptions(formModule);
	}
	
	private void deleteOldDeleteTemplatePermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_delete_temp");
		permissionOptionService.deleteAllByModuleId("prm_frm_delete_temp");
		permissionModulesService.delete("prm_frm_delete_temp");
	}
	
	private void createNewDeleteTemplatePermissions() {
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_delete_temp", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.deleteTemplate",
				SUB_MODULE_TEMPLATE, true, 4);
		createPermissionOptions(formModule);
	}
	
	private void updateCreateDistirbutionPermissions() {
		PermissionModulesVo module =  new PermissionModulesVo( "prm_frm_create_dist", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.createdist", SUB_MODULE_DISTRIBUTION , true, 1);
		permissionModulesService.update(module);		
	}
	
	/**
	 * "prm_frm_view_edit_dist" is dropped for good, while "prm_frm_view_dist" is rebuilt by
	 * createNewViewDistPermissions.
	 */
	private void deleteOldViewDistPermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_view_edit_dist");
		permissionOptionService.deleteAllByModuleId("prm_frm_view_edit_dist");
		permissionModulesService.delete("prm_frm_view_edit_dist");
		
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_view_dist");
		permissionOptionService.deleteAllByModuleId("prm_frm_view_dist");
		permissionModulesService.delete("prm_frm_view_dist");
	}
	
	private void createNewViewDistPermissions() {
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_view_dist", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.viewdistribution",
				SUB_MODULE_DISTRIBUTION, true, 2);
		createPermissionOptions(formModule);
	}
	
	private void deleteOldViewResponsePermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_view_dist_respo");
		permissionOptionService.deleteAllByModuleId("prm_frm_view_dist_respo");
		permissionModulesService.delete("prm_frm_view_dist_respo");
	}
	
	private void createNewViewResponsePermissions() {
		// Sequence 3 places this module between view (2) and delete (4) in the distribution
		// submodule.
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_view_dist_respo", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.viewdistributionresponse",
				SUB_MODULE_DISTRIBUTION, true, 3);
		createPermissionOptions(formModule);
	}
	
	private void deleteOldDeleteDistPermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_frm_delete_dist");
		permissionOptionService.deleteAllByModuleId("prm_frm_delete_dist");
		permissionModulesService.delete("prm_frm_delete_dist");
	}
	
	private void createNewDeleteDistPermissions() {
		Optional<PermissionModules> formModule = createPermissionModule("prm_frm_delete_dist", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.form.deleteDist",
				SUB_MODULE_DISTRIBUTION, true, 4);
		createPermissionOptions(formModule);
	}
		
}
