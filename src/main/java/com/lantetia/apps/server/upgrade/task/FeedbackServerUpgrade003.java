/*
 * Rebuilds the feedback and feedback-request permission modules and their options as upgrade step
 * 45, then rewrites two existing setting modules. upgrade runs eight delete/create pairs in a
 * fixed order. Each delete removes the company's permissions, the module's options and the module
 * row for one module id. The matching create reinserts the module only if findById no longer finds
 * it, then adds an option set chosen by module id. Only the permission deletion takes the company
 * id; options and modules are removed and recreated without it.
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
public class FeedbackServerUpgrade003 extends UpgradeTask {

	/**
	 * Upgrade version 45, reported through getUpgradeVersion; the completion log message in
	 * upgrade names the same number, so both must change together.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(45);

	/**
	 * Services for option rows, company-scoped permissions and module rows, injected once through
	 * the constructor and shared by every helper below.
	 */
	private final PermissionOptionService permissionOptionService;
	private final PermissionsService permissionsService;
	private final PermissionModulesService permissionModulesService;

	private Logger logger = LoggerFactory.getLogger(FeedbackServerUpgrade003.class);

	/**
	 * Module name put on every module this task creates or updates; the constants after it are the
	 * option names stored on each created option.
	 */
	private static final String MODULE_NAME = "com.lantetia.apps.core.permissions.module.feedback";
	/**
	 * Several option names are reused across modules, e.g. ALWAYS is option 1 of give view, edit,
	 * delete, edit sharing, request view and request delete.
	 */
	private static final String ALWAYS = "com.lantetia.apps.core.permissions.option.1";
	private static final String WHEN_CREATOR = "com.lantetia.apps.core.permissions.option.3";
	private static final String WHEN_SHARED = "com.lantetia.apps.core.permissions.option.4";
	private static final String FOR_ANY_USER = "com.lantetia.apps.core.permissions.option.19";
	private static final String FOR_DIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.20";
	private static final String FOR_DIRECT_REPORTS = "com.lantetia.apps.core.permissions.option.21";
	private static final String FOR_INDIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.22";
	private static final String FOR_INDIRECT_REPORTS = "com.lantetia.apps.core.permissions.option.23";
	private static final String FOR_TEAM_MEMBERS = "com.lantetia.apps.core.permissions.option.24";
	private static final String WHEN_RECEIVER = "com.lantetia.apps.core.permissions.option.25";
	private static final String FOR_SELF = "com.lantetia.apps.core.permissions.option.26";
	private static final String WHEN_REQUEST_CREATOR = "com.lantetia.apps.core.permissions.option.27";
	private static final String WHEN_REQUEST_RECEIVER = "com.lantetia.apps.core.permissions.option.28";
	/**
	 * Sub-module names group the modules: generic holds the two setting modules, feedback the five
	 * give modules, request the three request modules.
	 */
	private static final String SUB_MODULE_GENERIC = "com.lantetia.apps.core.permissions.submodule.generic";
	private static final String SUB_MODULE_FEEDBACK = "com.lantetia.apps.core.permissions.submodule.feedback";
	private static final String SUB_MODULE_REQUEST = "com.lantetia.apps.core.permissions.submodule.request";

	@Inject
	public FeedbackServerUpgrade003(PermissionOptionService permissionOptionService,
			PermissionsService permissionsService, PermissionModulesService permissionModulesService) {
		this.permissionOptionService = permissionOptionService;
		this.permissionsService = permissionsService;
		this.permissionModulesService = permissionModulesService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	/**
	 * companyId is passed only to the delete helpers; the version argument is not read.
	 */
	@Override
	public void upgrade(Long companyId, UpgradeVersion version) {
		
		// Each delete runs before its create so that the findById in createPermissionModule misses
		// and the module is rebuilt with the new name, sub-module and sequence; if the row
		// survived the delete, the old row would be kept unchanged.
		deleteOldGiveFeedbackPermissions(companyId);
		createNewGiveFeedbackPermissions();
		
		deleteOldViewFeedbackPermissions(companyId);
		createNewViewFeedbackPermissions();
		
		deleteOldEditFeedbackPermissions(companyId);
		createNewEditFeedbackPermissions();
		
		deleteOldDeleteFeedbackPermissions(companyId);
		createNewDeleteFeedbackPermissions();
		
		deleteOldEditFeedbackSharingPermissions(companyId);
		createNewEditFeedbackSharingPermissions();
		
		deleteOldRequestFeedbackPermissions(companyId);
		createNewRequestFeedbackPermissions();
		
		deleteOldViewFeedbackRequestPermissions(companyId);
		createNewViewFeedbackRequestPermissions();
		
		deleteOldDeleteFeedbackRequestPermissions(companyId);
		createNewDeleteFeedbackRequestPermissions();
		
		// Runs last; the two setting modules are rewritten in place through update instead of
		// being deleted and recreated like the eight above.
		updateSettingPermissions();
		
		logger.error("Upgrade VERSION_45 is executed");
		
	}

	/**
	 * Returns the module with this id, creating it only when none is found. An existing module is
	 * returned as is, so the supplied names, canEdit flag and sequence apply only to a new row.
	 */
	private Optional<PermissionModules> createPermissionModule(String moduleId, String moduleName, String permName,
			String subModuleName, boolean canEdit, int sequence) {

		Optional<PermissionModules> permModuleOpt = permissionModulesService.findById(moduleId);
		if (!permModuleOpt.isPresent()) {
			PermissionModulesVo permModuleVo = new PermissionModulesVo(moduleId, moduleName, permName, subModuleName,
					canEdit, sequence);
			ServiceResponse<PermissionModules> response = permissionModulesService.create(permModuleVo);
			// ofNullable turns a null instance from create into an empty result instead of
			// throwing, and createPermissionOptions then adds no options.
			permModuleOpt = Optional.ofNullable(response.getInstance());
		}
		return permModuleOpt;
	}

	/**
	 * Adds the fixed option set for a known module id, numbered 1..n in the order listed. An empty
	 * Optional or an id not in the switch adds nothing. Example: prm_feed_give_create gets six
	 * options, FOR_ANY_USER at 1 through FOR_TEAM_MEMBERS at 6.
	 */
	private void createPermissionOptions(Optional<PermissionModules> moduleOpt) {
		if (moduleOpt.isPresent()) {
			PermissionModules module = moduleOpt.get();
			// Case labels must match the module ids passed by the createNew helpers exactly; any
			// mismatch falls to default and the module is left with no options.
			switch (module.getId()) {
			case "prm_feed_give_create":
				createPermissionOption("prm_feed_give_create_for_any", module, FOR_ANY_USER, 1);
				createPermissionOption("prm_feed_give_create_for_dir_mngr", module, FOR_DIRECT_MANAGER, 2);
				createPermissionOption("prm_feed_give_create_for_direct_reports", module, FOR_DIRECT_REPORTS, 3);
				createPermissionOption("prm_feed_give_create_for_indirect_managers", module, FOR_INDIRECT_MANAGER, 4);
				createPermissionOption("prm_feed_give_create_for_indirect_reports", module, FOR_INDIRECT_REPORTS, 5);
				createPermissionOption("prm_feed_give_create_for_team_member", module, FOR_TEAM_MEMBERS, 6);
				break;
			case "prm_feed_give_view":
				createPermissionOption("prm_feed_give_view_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_feed_give_view_for_creator", module, WHEN_CREATOR, 2);
				createPermissionOption("prm_feed_give_view_for_shared", module, WHEN_SHARED, 3);
				break;
			case "prm_feed_give_edit":
				createPermissionOption("prm_feed_give_edit_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_feed_give_edit_for_creator", module, WHEN_CREATOR, 2);
				createPermissionOption("prm_feed_give_edit_for_shared", module, WHEN_SHARED, 3);
				break;
			case "prm_feed_give_delete":
				createPermissionOption("prm_feed_give_delete_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_feed_give_delete_for_creator", module, WHEN_CREATOR, 2);
				createPermissionOption("prm_feed_give_delete_for_shared", module, WHEN_SHARED, 3);
				break;
			case "prm_feed_give_edit_sharing":
				createPermissionOption("prm_feed_give_edit_sharing_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_feed_give_edit_sharing_for_creator", module, WHEN_CREATOR, 2);
				createPermissionOption("prm_feed_give_edit_sharing_for_receiver", module, WHEN_RECEIVER, 3);
				createPermissionOption("prm_feed_give_edit_shar_for_shared", module, WHEN_SHARED, 4);
				break;
			case "prm_feed_req_create":
				createPermissionOption("prm_feed_req_create_for_any", module, FOR_ANY_USER, 1);
				createPermissionOption("prm_feed_req_create_for_creator", module, FOR_SELF, 2);
				createPermissionOption("prm_feed_req_create_for_direct_reports", module, FOR_DIRECT_REPORTS, 3);
				createPermissionOption("prm_feed_req_create_for_indirect_reports", module, FOR_INDIRECT_REPORTS, 4);
				createPermissionOption("prm_feed_req_create_for_team_member", module, FOR_TEAM_MEMBERS, 5);
				break;
			case "prm_feed_req_view":
				createPermissionOption("prm_feed_req_view_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_feed_req_view_for_creator", module, WHEN_REQUEST_CREATOR, 2);
				createPermissionOption("prm_feed_req_view_for_req_receiver", module, WHEN_REQUEST_RECEIVER, 3);
				break;
			case "prm_feed_req_delete":
				createPermissionOption("prm_feed_req_delete_for_any", module, ALWAYS, 1);
				createPermissionOption("prm_feed_req_delete_for_creator", module, WHEN_CREATOR, 2);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Creates one option tied to the given module unless an option with this id already exists; an
	 * existing row is not updated even if its module, name or sequence differ.
	 */
	private void createPermissionOption(String optionId, PermissionModules module, String optionName, int sequence) {
		Optional<PermissionOption> permOptionOpt = permissionOptionService.findById(optionId);
		if (!permOptionOpt.isPresent()) {
			PermissionOptionVo vo = new PermissionOptionVo(optionId, module, optionName, sequence);
			permissionOptionService.create(vo);
		}
	}

	/**
	 * Delete pattern shared by all eight helpers: the company's permissions first, then every
	 * option of the module, then the module row, so rows keyed by the module id go before the
	 * module itself. The option and module calls take no companyId.
	 */
	private void deleteOldGiveFeedbackPermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_feed_give_create");
		permissionOptionService.deleteAllByModuleId("prm_feed_give_create");
		permissionModulesService.delete("prm_feed_give_create");
	}
	
	/**
	 * Give-feedback module, sequence 1 in the feedback sub-module; view, edit, edit sharing and
	 * delete follow with sequences 2, 3, 4 and 5.
	 */
	private void createNewGiveFeedbackPermissions() {
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_create",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.give", SUB_MODULE_FEEDBACK,
				true, 1);
		createPermissionOptions(feedbackModule);
	}
	
	private void deleteOldViewFeedbackPermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_feed_give_view");
		permissionOptionService.deleteAllByModuleId("prm_feed_give_view");
		permissionModulesService.delete("prm_feed_give_view");
	}
	
	private void createNewViewFeedbackPermissions() {
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_view",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.view", SUB_MODULE_FEEDBACK,
				true, 2);
		createPermissionOptions(feedbackModule);
	}
	
	private void deleteOldEditFeedbackPermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_feed_give_edit");
		permissionOptionService.deleteAllByModuleId("prm_feed_give_edit");
		permissionModulesService.delete("prm_feed_give_edit");
	}
	
	private void createNewEditFeedbackPermissions() {
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_edit",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.edit", SUB_MODULE_FEEDBACK,
				true, 3);
		createPermissionOptions(feedbackModule);
	}
	
	private void deleteOldDeleteFeedbackPermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_feed_give_delete");
		permissionOptionService.deleteAllByModuleId("prm_feed_give_delete");
		permissionModulesService.delete("prm_feed_give_delete");
	}
	
	private void createNewDeleteFeedbackPermissions() {
		// Sequence 5 orders delete after edit sharing (4), although upgrade rebuilds delete first;
		// display order comes from the sequence, not the call order.
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_delete",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.delete", SUB_MODULE_FEEDBACK,
				true, 5);
		createPermissionOptions(feedbackModule);
	}
	
	private void deleteOldEditFeedbackSharingPermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_feed_give_edit_sharing");
		permissionOptionService.deleteAllByModuleId("prm_feed_give_edit_sharing");
		permissionModulesService.delete("prm_feed_give_edit_sharing");
	}
	
	private void createNewEditFeedbackSharingPermissions() {
		// Edit-sharing options add WHEN_RECEIVER at 3 and move WHEN_SHARED to 4, unlike the
		// three-option view, edit and delete sets.
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_edit_sharing",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.visibility", SUB_MODULE_FEEDBACK,
				true, 4);
		createPermissionOptions(feedbackModule);
	}
	
	private void deleteOldRequestFeedbackPermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_feed_req_create");
		permissionOptionService.deleteAllByModuleId("prm_feed_req_create");
		permissionModulesService.delete("prm_feed_req_create");
	}
	
	private void createNewRequestFeedbackPermissions() {
		// Request modules restart sequences at 1 under the request sub-module: create 1, view 2,
		// delete 3.
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_req_create",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.request", SUB_MODULE_REQUEST,
				true, 1);
		createPermissionOptions(feedbackModule);
	}
	
	private void deleteOldViewFeedbackRequestPermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_feed_req_view");
		permissionOptionService.deleteAllByModuleId("prm_feed_req_view");
		permissionModulesService.delete("prm_feed_req_view");
	}
	
	private void createNewViewFeedbackRequestPermissions() {
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_req_view",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.req.view", SUB_MODULE_REQUEST,
				true, 2);
		createPermissionOptions(feedbackModule);
	}
	
	private void deleteOldDeleteFeedbackRequestPermissions(Long companyId) {
		permissionsService.deleteAllByModuleId(companyId, "prm_feed_req_delete");
		permissionOptionService.deleteAllByModuleId("prm_feed_req_delete");
		permissionModulesService.delete("prm_feed_req_delete");
	}
	
	private void createNewDeleteFeedbackRequestPermissions() {
		Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_req_delete",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.req.delete", SUB_MODULE_REQUEST,
				true, 3);
		createPermissionOptions(feedbackModule);
	}
	
	/**
	 * Builds fresh values objects from constants and passes them to update with no findById check,
	 * so these two rows are never created here. Show-menu gets sequence 1 and manage-settings 2.
	 */
	private void updateSettingPermissions() {
		PermissionModulesVo manageFeedback = new PermissionModulesVo("prm_feed_manage", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.manage.setting", SUB_MODULE_GENERIC, true, 2);
		permissionModulesService.update(manageFeedback);
		PermissionModulesVo showFeedbackMenu = new PermissionModulesVo("prm_feed_show_menu", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.show.menu", SUB_MODULE_GENERIC, true, 1);
		permissionModulesService.update(showFeedbackMenu);
	}
}
