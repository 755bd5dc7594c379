/*
 * Ensures four feedback permission modules exist (view, edit, edit sharing and delete) under one
 * module name and one sub-module, and gives each of them two options keyed by the direct-manager
 * and indirect-manager option codes. upgrade calls one creator per module. Each creator runs
 * createPermissionModule, which looks the module up by id and creates it only when absent, then
 * hands the resulting Optional to createPermissionOptions. That method picks option ids and
 * sequences by switching on the module id. createPermissionOption again creates an option only
 * when its id is not yet stored, so rows already present are left as they are.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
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
 * This task creates the view, edit, delete and edit sharing permission modules
 * of the Feedback Module when missing, and adds to each of them the "about
 * user" options for the direct manager and the indirect manager.
 */
@Component
public class FeedbackServerUpgrade007 extends UpgradeTask {

	/**
	 * Version this task reports through getUpgradeVersion; the upgrade log line names the same
	 * number, 107.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(107);
	private final PermissionOptionService permissionOptionService;
	private final PermissionModulesService permissionModulesService;
	private Logger logger = LoggerFactory.getLogger(FeedbackServerUpgrade007.class);
	
	/**
	 * Module name shared by all four modules created here; they are told apart by id and by
	 * permName.
	 */
	private static final String MODULE_NAME = "com.lantetia.apps.core.permissions.module.feedback";
	// Permission Option Code.
	private static final String WHEN_ABOUT_USER_DIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.34";
	private static final String WHEN_ABOUT_USER_INDIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.35";
	
	/**
	 * Sub-module that every module of this task is placed under.
	 */
	private static final String SUB_MODULE_FEEDBACK = "com.lantetia.apps.core.permissions.submodule.feedback";

	@Inject
	public FeedbackServerUpgrade007(PermissionOptionService permissionOptionService,
			PermissionModulesService permissionModulesService) {
		this.permissionOptionService = permissionOptionService;
		this.permissionModulesService = permissionModulesService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
		// NEW FEATURES PERMISSIONS ADDITION
		createNewViewFeedbackPermissions();
		// Call order differs from display order: the sequences passed are view 2, edit 3, edit
		// sharing 4 and delete 5.
		createNewEditFeedbackPermissions();
		createNewDeleteFeedbackPermissions();
		createNewEditFeedbackSharingPermissions();
		logger.error("Upgrade VERSION_107 is executed");
	}

	/**
	 * Find-or-create for one option: the id is looked up first, and the value object is only built
	 * and saved when nothing is found, so an existing option keeps its module, name and sequence.
	 */
	private void createPermissionOption(String optionId, PermissionModules module, String optionName,
	        int sequence) {
	    Optional<PermissionOption> permOptionOpt = permissionOptionService
	            .findById(optionId);
	    if (!permOptionOpt.isPresent()) {
	        PermissionOptionVo vo = new PermissionOptionVo(optionId, module, optionName, sequence);
	        permissionOptionService.create(vo);
	    }
	}

	/**
	 * An empty Optional, as returned when module creation gave no instance, makes this a no-op.
	 * The switch maps each known module id to its two option ids; any other id falls to default
	 * and adds nothing.
	 */
	private void createPermissionOptions(Optional<PermissionModules> moduleOpt) {

		if (moduleOpt.isPresent()) {
			PermissionModules module = moduleOpt.get();

			switch (module.getId()) {
			case "prm_feed_give_view":
				createPermissionOption("prm_feed_give_view_for_about_user_direct_manager", 
						module, WHEN_ABOUT_USER_DIRECT_MANAGER, 4);
				createPermissionOption("prm_feed_give_view_for_about_user_indirect_manager", 
						module, WHEN_ABOUT_USER_INDIRECT_MANAGER, 5);
				break;
			case "prm_feed_give_edit":
				createPermissionOption("prm_feed_give_edit_for_about_user_direct_manager", 
						module, WHEN_ABOUT_USER_DIRECT_MANAGER, 4);
				createPermissionOption("prm_feed_give_edit_for_about_user_indirect_manager", 
						module, WHEN_ABOUT_USER_INDIRECT_MANAGER, 5);
				break;
			case "prm_feed_give_delete":
				createPermissionOption("prm_feed_give_delete_for_about_user_direct_manager", 
						module, WHEN_ABOUT_USER_DIRECT_MANAGER, 4);
				createPermissionOption("prm_feed_give_delete_for_about_user_indirect_manager", 
						module, WHEN_ABOUT_USER_INDIRECT_MANAGER, 5);
				break;	
			// Edit sharing uses sequences 5 and 6 rather than the 4 and 5 of the other three
			// modules.
			case "prm_feed_give_edit_sharing":
				createPermissionOption("prm_feed_give_edit_sharing_for_about_user_direct_manager", 
						module, WHEN_ABOUT_USER_DIRECT_MANAGER, 5);
				createPermissionOption("prm_feed_give_edit_sharing_for_about_user_indirect_manager", 
						module, WHEN_ABOUT_USER_INDIRECT_MANAGER, 6);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the stored module when its id is found, otherwise the instance from the create
	 * response. Optional.ofNullable turns a null instance into an empty Optional, which callers
	 * pass on, so no options are attempted.
	 */
	private Optional<PermissionModules> createPermissionModule(String moduleId, 
			String moduleName, String permName, String subModuleName, boolean canEdit, int sequence) {
		Optional<PermissionModules> permModuleOpt = permissionModulesService.findById(moduleId);
		if (!permModuleOpt.isPresent()) {
			PermissionModulesVo permModuleVo = new PermissionModulesVo(moduleId, moduleName, 
					permName, subModuleName, canEdit, sequence);
			ServiceResponse<PermissionModules> response = permissionModulesService.create(permModuleVo);
			permModuleOpt = Optional.ofNullable(response.getInstance());
		}
		return permModuleOpt;
	}

	// Creating new view feedback permissions
	private void createNewViewFeedbackPermissions() {
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_view", 
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.view", SUB_MODULE_FEEDBACK, true, 2);
		createPermissionOptions(feedbackModule);
	}

	// Creating new edit feedback permissions
	private void createNewEditFeedbackPermissions() {
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_edit", 
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.edit", SUB_MODULE_FEEDBACK, true, 3);
		createPermissionOptions(feedbackModule);
	}
		
	// Creating new delete feedback permissions
	private void createNewDeleteFeedbackPermissions() {
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_delete", 
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.delete", SUB_MODULE_FEEDBACK, true, 5);
		createPermissionOptions(feedbackModule);
	}
	
	// Creating new feedback edit sharing permissions
	private void createNewEditFeedbackSharingPermissions() {
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_edit_sharing", 
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.visibility", SUB_MODULE_FEEDBACK, true, 4);
		createPermissionOptions(feedbackModule);
	}
	
}
