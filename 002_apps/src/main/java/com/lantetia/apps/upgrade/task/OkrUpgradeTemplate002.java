/*
 * Applies the OKR permission changes tied to UpgradeVersion 37. It removes older OKR permission
 * modules and rebuilds the OKR catalogue as separate company, team and individual modules, each
 * with its own set of options. The upgrade entry point runs a fixed sequence of private steps. The
 * delete steps take the company id, while the create steps work on the shared module and option
 * catalogue without it. Each create step calls createPermissionModule, which looks a module up by
 * id before creating it, then passes the result to createPermissionOptions, whose switch on the
 * module id picks the options that createPermissionOption adds. Every module and option creation
 * is guarded by a lookup by id, so running the steps again adds no duplicate rows for ids already
 * present.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgradeTemplate002 extends UpgradeTask {

	/**
	 * The version that getUpgradeVersion reports, built from the number 37, which is also the
	 * number named in the message logged at the end of upgrade.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(37);

	/**
	 * Looks up, creates and deletes option rows. Options are keyed by their own id and linked to a
	 * module object when they are created.
	 */
	private final PermissionOptionService permissionOptionService;
	/**
	 * Used only by the delete steps, which pass a company id (or null, in the show-menu step)
	 * together with a module id.
	 */
	private final PermissionsService permissionsService;
	/**
	 * Looks up, creates, updates and deletes module rows by their string id.
	 */
	private final PermissionModulesService permissionModulesService;

	/**
	 * Writes a single message once every step in upgrade has returned.
	 */
	private Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate002.class);

	/**
	 * The module name key given to every module created or updated here, so all of them are
	 * grouped under the one OKR module.
	 */
	private static final String MODULE_NAME = "com.lantetia.apps.core.permissions.module.okr";

	/**
	 * Option name keys passed to createPermissionOption as optionName. One key is reused across
	 * many modules. The option id, not this key, is what the lookup in createPermissionOption uses
	 * to tell options apart.
	 */
	private static final String FOR_ANY = "com.lantetia.apps.core.permissions.option.1";
	private static final String FOR_OWNER = "com.lantetia.apps.core.permissions.option.2";
	private static final String FOR_CREATOR = "com.lantetia.apps.core.permissions.option.3";
	private static final String FOR_OBJ_LEVEL = "com.lantetia.apps.core.permissions.option.4";
	private static final String FOR_TEAM_MEMBER = "com.lantetia.apps.core.permissions.option.5";
	private static final String FOR_TEAM_LEAD = "com.lantetia.apps.core.permissions.option.6";
	private static final String FOR_INDIRECT_TEAM_LEAD = "com.lantetia.apps.core.permissions.option.7";
	private static final String FOR_DIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.8";
	private static final String FOR_INDIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.9";
	private static final String FOR_OBJ_OWNER = "com.lantetia.apps.core.permissions.option.10";
	private static final String FOR_OBJ_CREATOR = "com.lantetia.apps.core.permissions.option.11";
	private static final String FOR_OBJ_TEAM_MEMBER = "com.lantetia.apps.core.permissions.option.12";
	private static final String FOR_OBJ_TEAM_LEAD = "com.lantetia.apps.core.permissions.option.13";
	private static final String FOR_OBJ_INDIRECT_TEAM_LEAD = "com.lantetia.apps.core.permissions.option.14";
	private static final String FOR_OBJ_DIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.15";
	private static final String FOR_OBJ_INDIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.16";
	private static final String FOR_KR_OWNER = "com.lantetia.apps.core.permissions.option.17";
	private static final String FOR_KR_CREATOR = "com.lantetia.apps.core.permissions.option.18";

	/**
	 * Sub-module keys. Generic covers comments, attachments, reminders, settings and grade
	 * editing. The other three group modules by company, team or individual level.
	 */
	private static final String SUB_MODULE_GENERIC = "com.lantetia.apps.core.permissions.submodule.generic";
	private static final String SUB_MODULE_COMPANY = "com.lantetia.apps.core.permissions.submodule.companylevel";
	private static final String SUB_MODULE_TEAM = "com.lantetia.apps.core.permissions.submodule.teamlevel";
	private static final String SUB_MODULE_INDIVIDUAL = "com.lantetia.apps.core.permissions.submodule.indilevel";

	/**
	 * The three services arrive through injection into final fields. They are set once here and
	 * shared by every step.
	 */
	@Inject
	public OkrUpgradeTemplate002(PermissionOptionService permissionOptionService,
			PermissionsService permissionsService, PermissionModulesService permissionModulesService) {
		this.permissionOptionService = permissionOptionService;
		this.permissionsService = permissionsService;
		this.permissionModulesService = permissionModulesService;
	}

	/**
	 * Returns the value held in uv. It is fixed at 37 when the instance is built and never
	 * reassigned.
	 */
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	/**
	 * Runs the steps in a fixed order, and each delete of an old module set comes before the
	 * create step that follows it. The create-objective ids removed first are the same ids written
	 * right after, so the lookup in createPermissionModule finds nothing and new modules are
	 * stored with the new sub-module and sequence values. If the two calls were swapped, the
	 * lookup would find the old modules and skip creation, and the delete that followed would then
	 * remove them.
	 */
	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {

		// Delete old create company/team/individual objective permissions
		deleteOldCreateObjPermissions(companyId);
		// Create new create objective permissions
		createNewCreateObjPermissions();

		// Delete old edit/delete company/team/individual objective permissions
		deleteOldEditObjPermissions(companyId);
		// Create new edit objective permissions
		createNewEditObjPermissions();
		// Create new delete objective permissions
		createNewDeleteObjPermissions();

		// Delete old view objective permissions
		deleteOldViewObjPermissions(companyId);
		// Create new view objective permissions
		createNewViewObjPermissions();

		// Create new punch-in objective permissions
		createNewPunchInObjPermissions();
		// Create new reopen objective permissions
		createNewReopenObjPermissions();
		// Create new create key-result permissions
		createNewCreateKRPermissions();
		// Create new edit key-result permissions
		createNewEditKRPermissions();
		// Create new delete key-result permissions
		createNewDeleteKRPermissions();
		// Create new punch-in key-result permissions
		createNewPunchInKRPermissions();
		// Create new comment permissions
		createNewCommentPermissions();
		// Create new attachment permissions
		createNewAttachmentPermissions();
		// Create KR reminder permissions
		createNewKrReminderPermissions();
		// Create KR action permissions
		createNewKRActionPermissions();
		// Create close objective permissions
		createNewAbandonCloseCFPermissions();
		// Update OKR setting permission
		updateOkrSettingPermission();
		// Create 'add grade objective' permissions
		createNewAddGradeObjPermissions();
		// Create 'edit grade objective' permission
		createNewEditGradeObjPermissions();
		// Delete 'show OKR menu'
		deleteOldShowMenuPermission();

		// Reached only after every step above returns normally. An exception from any service call
		// ends upgrade before this line, and the steps after the failing one do not run.
		logger.error("Upgrade VERSION_37 is executed");

	}

	/**
	 * Removes the three old create-objective modules for one company in three passes. First it
	 * deletes the permission entries for companyId, then the options under each module id, then
	 * the module rows. These ids are the same ones that createNewCreateObjPermissions writes
	 * again, so this step has to run first for the new definitions to be stored.
	 */
	private void deleteOldCreateObjPermissions(Long companyId) {

		String createCompanyObj = "prm_okr_create_company_obj";
		String createTeamObj = "prm_okr_create_team_obj";
		String createIndividualObj = "prm_okr_create_indi_obj";

		// Per-company entries are removed first and are keyed by both companyId and the module id.
		// The option and module deletes below take only the module id.
		permissionsService.deleteAllByModuleId(companyId, createCompanyObj);
		permissionsService.deleteAllByModuleId(companyId, createTeamObj);
		permissionsService.deleteAllByModuleId(companyId, createIndividualObj);
		permissionOptionService.deleteAllByModuleId(createCompanyObj);
		permissionOptionService.deleteAllByModuleId(createTeamObj);
		permissionOptionService.deleteAllByModuleId(createIndividualObj);
		// Module rows are deleted last, after the permission and option entries recorded under
		// their ids.
		permissionModulesService.delete(createCompanyObj);
		permissionModulesService.delete(createTeamObj);
		permissionModulesService.delete(createIndividualObj);
	}

	/**
	 * Writes the create-objective modules at module sequence 1, one per level. The result for the
	 * company module is not kept, because its id has no case in createPermissionOptions and would
	 * reach the default branch anyway.
	 */
	private void createNewCreateObjPermissions() {

		// Create module for company OKRs
		createPermissionModule("prm_okr_create_company_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.create.company.objective", SUB_MODULE_COMPANY, true,
				1);

		// Create new module for team OKRs
		Optional<PermissionModules> createTeamObjModule = createPermissionModule("prm_okr_create_team_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.create.team.objective", SUB_MODULE_TEAM, true, 1);
		// The team module gets any at 1, team lead at 2, team member at 3 and indirect team lead
		// at 4. If the lookup and the creation both returned nothing, the Optional is empty and
		// this call adds nothing.
		createPermissionOptions(createTeamObjModule);

		// Create new module for individual OKRs
		Optional<PermissionModules> createIndiObjModule = createPermissionModule("prm_okr_create_indi_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.create.individual.objective", SUB_MODULE_INDIVIDUAL,
				true, 1);
		// The individual module gets any at 1, self at 2, direct manager at 3 and indirect manager
		// at 4. The self option is built with the FOR_OWNER key.
		createPermissionOptions(createIndiObjModule);
	}

	/**
	 * Applies the same three-pass removal to the combined edit/delete modules. None of these ids
	 * is written again: the new steps use separate ids such as prm_okr_edit_team_obj and
	 * prm_okr_delete_team_obj, so the edit and delete settings become two modules per level.
	 */
	private void deleteOldEditObjPermissions(Long companyId) {

		String editDeleteCompanyObj = "prm_okr_edit_delete_company_obj";
		String editDeleteTeamObj = "prm_okr_edit_delete_team_obj";
		String editDeleteIndividualObj = "prm_okr_edit_delete_indi_obj";

		permissionsService.deleteAllByModuleId(companyId, editDeleteCompanyObj);
		permissionsService.deleteAllByModuleId(companyId, editDeleteTeamObj);
		permissionsService.deleteAllByModuleId(companyId, editDeleteIndividualObj);
		permissionOptionService.deleteAllByModuleId(editDeleteCompanyObj);
		permissionOptionService.deleteAllByModuleId(editDeleteTeamObj);
		permissionOptionService.deleteAllByModuleId(editDeleteIndividualObj);
		permissionModulesService.delete(editDeleteCompanyObj);
		permissionModulesService.delete(editDeleteTeamObj);
		permissionModulesService.delete(editDeleteIndividualObj);
	}

	/**
	 * Writes the edit-objective modules at module sequence 3 for each level, which places editing
	 * after create at 1 and view at 2, then fills each one with options.
	 */
	private void createNewEditObjPermissions() {

		// Create new edit company objective permissions
		Optional<PermissionModules> editCompanyObjModule = createPermissionModule("prm_okr_edit_company_obj",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.edit.company.objective", SUB_MODULE_COMPANY,
				true, 3);
		// Company edit options are any at 1, creator at 2 and owner at 3, the base layout shared
		// by company-level objective modules.
		createPermissionOptions(editCompanyObjModule);

		// Create new edit team objective permissions
		Optional<PermissionModules> editTeamObjModule = createPermissionModule("prm_okr_edit_team_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.edit.team.objective", SUB_MODULE_TEAM, true, 3);
		// Team edit keeps the base three options and adds team lead at 4, team member at 5 and
		// indirect team lead at 6.
		createPermissionOptions(editTeamObjModule);

		// Create new edit individual objective permissions
		Optional<PermissionModules> editIndiObjModule = createPermissionModule("prm_okr_edit_indi_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.edit.individual.objective", SUB_MODULE_INDIVIDUAL,
				true, 3);
		// Individual edit keeps the base three options and adds direct manager at 4 and indirect
		// manager at 5.
		createPermissionOptions(editIndiObjModule);
	}

	/**
	 * Returns the module with moduleId and creates it only when findById returns empty. A module
	 * that already exists is returned as stored, so the name, sub-module, canEdit and sequence
	 * passed here are not applied to it. After a create, the response instance is wrapped with
	 * ofNullable, so a response without an instance gives an empty Optional, which
	 * createPermissionOptions treats as nothing to do.
	 */
	private Optional<PermissionModules> createPermissionModule(String moduleId, String moduleName, String permName,
			String subModuleName, boolean canEdit, int sequence) {

		// The lookup by id is what makes this method repeatable. A second call for
		// prm_okr_view_team_obj returns the row written by the first call instead of adding
		// another.
		Optional<PermissionModules> moduleOpt = permissionModulesService.findById(moduleId);

		if (!moduleOpt.isPresent()) {
			PermissionModulesVo vo = new PermissionModulesVo(moduleId, moduleName, permName, subModuleName, canEdit,
					sequence);
			// Only the instance carried by the response is used. Nothing else in the
			// ServiceResponse affects the result.
			ServiceResponse<PermissionModules> response = permissionModulesService.create(vo);
			moduleOpt = Optional.ofNullable(response.getInstance());
		}
		return moduleOpt;
	}

	/**
	 * Chooses the option set from the module id, so one method serves every module created in this
	 * class. An empty Optional is skipped before the switch. Ids without a case, such as
	 * prm_okr_create_company_obj, prm_okr_create_comment and prm_okr_create_attach, reach the
	 * default branch and get no options. Within each case the sequence argument, not the order of
	 * the calls, sets each option's position, and FOR_ANY always takes 1.
	 */
	private void createPermissionOptions(Optional<PermissionModules> moduleOpt) {

		if (moduleOpt.isPresent()) {
			PermissionModules module = moduleOpt.get();
			// Switching on a String throws NullPointerException if getId returns null, so every
			// module reaching this line needs an id.
			switch (module.getId()) {

			// Only the team and individual create-objective modules have options. The company
			// create module has no case here.
			case "prm_okr_create_team_obj":
				createPermissionOption("prm_okr_create_team_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_create_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 3);
				createPermissionOption("prm_okr_create_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 2);
				createPermissionOption("prm_okr_create_team_obj_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD,
						4);
				break;

			// The owner key stands for self at 2, and the managers follow at 3 and 4. In the later
			// individual cases creator takes 2, which pushes the managers to 4 and 5.
			case "prm_okr_create_indi_obj":
				createPermissionOption("prm_okr_create_indi_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_create_indi_obj_for_self", module, FOR_OWNER, 2);
				createPermissionOption("prm_okr_create_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 3);
				createPermissionOption("prm_okr_create_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 4);

				break;

			// Company-level objective cases for edit, delete, punch-in, reopen, close and
			// add-grade all use any at 1, creator at 2 and owner at 3. The team-level cases add
			// lead at 4, member at 5 and indirect lead at 6, and the individual-level cases add
			// direct manager at 4 and indirect manager at 5.
			case "prm_okr_edit_company_obj":
				createPermissionOption("prm_okr_edit_company_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_edit_company_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_edit_company_obj_for_creator", module, FOR_CREATOR, 2);
				break;

			case "prm_okr_edit_team_obj":
				createPermissionOption("prm_okr_edit_team_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_edit_team_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_edit_team_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_edit_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
				createPermissionOption("prm_okr_edit_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
				createPermissionOption("prm_okr_edit_team_obj_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD,
						6);
				break;

			case "prm_okr_edit_indi_obj":
				createPermissionOption("prm_okr_edit_indi_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_edit_indi_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_edit_indi_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_edit_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
				createPermissionOption("prm_okr_edit_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);

				break;

			case "prm_okr_delete_company_obj":
				createPermissionOption("prm_okr_delete_company_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_delete_company_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_delete_company_obj_for_creator", module, FOR_CREATOR, 2);
				break;

			case "prm_okr_delete_team_obj":
				createPermissionOption("prm_okr_delete_team_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_delete_team_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_delete_team_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_delete_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
				createPermissionOption("prm_okr_delete_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
				createPermissionOption("prm_okr_delete_team_obj_for_indirect_team_lead", module,
						FOR_INDIRECT_TEAM_LEAD, 6);
				break;

			case "prm_okr_delete_indi_obj":
				createPermissionOption("prm_okr_delete_indi_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_delete_indi_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_delete_indi_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_delete_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
				createPermissionOption("prm_okr_delete_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
				break;

			// View Objective options
			case "prm_okr_view_company_obj":
				// The object-level option always takes the last position in its set: 4 for
				// company, 7 for team and 6 for individual. For example, the team set fills 1 to 6
				// with any, creator, owner, lead, member and indirect lead, and object level comes
				// at 7.
				createPermissionOption("prm_okr_view_company_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_view_company_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_view_company_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_view_company_obj_for_obj_level", module, FOR_OBJ_LEVEL, 4);
				break;

			case "prm_okr_view_team_obj":
				createPermissionOption("prm_okr_view_team_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_view_team_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_view_team_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_view_team_obj_for_obj_level", module, FOR_OBJ_LEVEL, 7);
				createPermissionOption("prm_okr_view_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
				createPermissionOption("prm_okr_view_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
				createPermissionOption("prm_okr_view_team_obj_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD,
						6);
				break;

			case "prm_okr_view_indi_obj":
				createPermissionOption("prm_okr_view_indi_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_view_indi_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_view_indi_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_view_indi_obj_for_obj_level", module, FOR_OBJ_LEVEL, 6);
				createPermissionOption("prm_okr_view_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
				createPermissionOption("prm_okr_view_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
				break;

			// Punch-in Objective options
			case "prm_okr_punch_in_company_obj":
				createPermissionOption("prm_okr_punch_in_company_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_punch_in_company_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_punch_in_company_obj_for_creator", module, FOR_CREATOR, 2);
				break;

			case "prm_okr_punch_in_team_obj":
				createPermissionOption("prm_okr_punch_in_team_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_punch_in_team_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_punch_in_team_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_punch_in_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
				createPermissionOption("prm_okr_punch_in_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
				createPermissionOption("prm_okr_punch_in_team_obj_for_indirect_team_lead", module,
						FOR_INDIRECT_TEAM_LEAD, 6);
				break;

			case "prm_okr_punch_in_indi_obj":
				createPermissionOption("prm_okr_punch_in_indi_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_punch_in_indi_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_punch_in_indi_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_punch_in_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
				createPermissionOption("prm_okr_punch_in_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
				break;

			case "prm_okr_reopen_company_obj":
				createPermissionOption("prm_okr_reopen_company_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_reopen_company_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_reopen_company_obj_for_creator", module, FOR_CREATOR, 2);
				break;

			case "prm_okr_reopen_team_obj":
				createPermissionOption("prm_okr_reopen_team_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_reopen_team_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_reopen_team_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_reopen_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
				createPermissionOption("prm_okr_reopen_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
				createPermissionOption("prm_okr_reopen_team_obj_for_indirect_team_lead", module,
						FOR_INDIRECT_TEAM_LEAD, 6);
				break;

			case "prm_okr_reopen_indi_obj":
				createPermissionOption("prm_okr_reopen_indi_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_reopen_indi_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_reopen_indi_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_reopen_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
				createPermissionOption("prm_okr_reopen_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
				break;

			// Create Key Results options
			case "prm_okr_create_company_kr":
				// Key-result creation uses objective-based keys: objective creator at 2 and
				// objective owner at 3. Team level then adds objective team lead at 4, member at 5
				// and indirect lead at 6. Individual level adds the objective owner's direct
				// manager at 4 and indirect manager at 5.
				createPermissionOption("prm_okr_create_company_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_create_company_kr_for_obj_owner", module, FOR_OBJ_OWNER, 3);
				createPermissionOption("prm_okr_create_company_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 2);
				break;

			case "prm_okr_create_team_kr":
				createPermissionOption("prm_okr_create_team_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_create_team_kr_for_obj_owner", module, FOR_OBJ_OWNER, 3);
				createPermissionOption("prm_okr_create_team_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 2);
				createPermissionOption("prm_okr_create_team_kr_for_obj_team_member", module, FOR_OBJ_TEAM_MEMBER, 5);
				createPermissionOption("prm_okr_create_team_kr_for_obj_team_lead", module, FOR_OBJ_TEAM_LEAD, 4);
				createPermissionOption("prm_okr_create_team_kr_for_obj_indirect_team_lead", module,
						FOR_OBJ_INDIRECT_TEAM_LEAD, 6);
				break;

			case "prm_okr_create_indi_kr":
				createPermissionOption("prm_okr_create_indi_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_create_indi_kr_for_obj_owner", module, FOR_OBJ_OWNER, 3);
				createPermissionOption("prm_okr_create_indi_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 2);
				createPermissionOption("prm_okr_create_indi_kr_for_obj_own_dir_mngr", module, FOR_OBJ_DIRECT_MANAGER,
						4);
				createPermissionOption("prm_okr_create_indi_kr_for_obj_own_indir_mngr", module,
						FOR_OBJ_INDIRECT_MANAGER, 5);
				break;

			// Edit Key Results options
			case "prm_okr_edit_company_kr":
				// The edit, delete and punch-in key-result cases put the key result's own creator
				// and owner at 2 and 3, then objective creator at 4 and objective owner at 5.
				// Level-specific roles start at 6: team ends with objective indirect lead at 8,
				// and individual ends with the indirect manager at 7.
				createPermissionOption("prm_okr_edit_company_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_edit_company_kr_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_edit_company_kr_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_edit_company_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_edit_company_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
				break;

			case "prm_okr_edit_team_kr":
				createPermissionOption("prm_okr_edit_team_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_edit_team_kr_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_edit_team_kr_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_edit_team_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_edit_team_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
				createPermissionOption("prm_okr_edit_team_kr_for_obj_team_member", module, FOR_OBJ_TEAM_MEMBER, 7);
				createPermissionOption("prm_okr_edit_team_kr_for_obj_team_lead", module, FOR_OBJ_TEAM_LEAD, 6);
				createPermissionOption("prm_okr_edit_team_kr_for_obj_indirect_team_lead", module,
						FOR_OBJ_INDIRECT_TEAM_LEAD, 8);
				break;

			case "prm_okr_edit_indi_kr":
				createPermissionOption("prm_okr_edit_indi_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_edit_indi_kr_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_edit_indi_kr_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_edit_indi_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_edit_indi_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
				createPermissionOption("prm_okr_edit_indi_kr_for_obj_own_dir_mngr", module, FOR_OBJ_DIRECT_MANAGER, 6);
				createPermissionOption("prm_okr_edit_indi_kr_for_obj_own_indir_mngr", module,
						FOR_OBJ_INDIRECT_MANAGER, 7);
				break;

			// Delete Key Results options
			case "prm_okr_delete_company_kr":
				createPermissionOption("prm_okr_delete_company_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_delete_company_kr_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_delete_company_kr_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_delete_company_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_delete_company_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
				break;

			case "prm_okr_delete_team_kr":
				createPermissionOption("prm_okr_delete_team_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_delete_team_kr_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_delete_team_kr_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_delete_team_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_delete_team_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
				createPermissionOption("prm_okr_delete_team_kr_for_obj_team_member", module, FOR_OBJ_TEAM_MEMBER, 7);
				createPermissionOption("prm_okr_delete_team_kr_for_obj_team_lead", module, FOR_OBJ_TEAM_LEAD, 6);
				createPermissionOption("prm_okr_delete_team_kr_for_obj_indirect_team_lead", module,
						FOR_OBJ_INDIRECT_TEAM_LEAD, 8);
				break;

			case "prm_okr_delete_indi_kr":
				createPermissionOption("prm_okr_delete_indi_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_delete_indi_kr_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_delete_indi_kr_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_delete_indi_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_delete_indi_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
				createPermissionOption("prm_okr_delete_indi_kr_for_obj_own_dir_mngr", module, FOR_OBJ_DIRECT_MANAGER,
						6);
				createPermissionOption("prm_okr_delete_indi_kr_for_obj_own_indir_mngr", module,
						FOR_OBJ_INDIRECT_MANAGER, 7);
				break;

			// Punch-in Key Result options
			case "prm_okr_punch_in_company_kr":
				createPermissionOption("prm_okr_punch_in_company_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_punch_in_company_kr_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_punch_in_company_kr_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_punch_in_company_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_punch_in_company_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
				break;

			case "prm_okr_punch_in_team_kr":
				createPermissionOption("prm_okr_punch_in_team_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_punch_in_team_kr_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_punch_in_team_kr_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_punch_in_team_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_punch_in_team_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
				createPermissionOption("prm_okr_punch_in_team_kr_for_obj_team_member", module, FOR_OBJ_TEAM_MEMBER, 7);
				createPermissionOption("prm_okr_punch_in_team_kr_for_obj_team_lead", module, FOR_OBJ_TEAM_LEAD, 6);
				createPermissionOption("prm_okr_punch_in_team_kr_for_obj_indirect_team_lead", module,
						FOR_OBJ_INDIRECT_TEAM_LEAD, 8);
				break;

			case "prm_okr_punch_in_indi_kr":
				createPermissionOption("prm_okr_punch_in_indi_kr_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_punch_in_indi_kr_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_punch_in_indi_kr_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_punch_in_indi_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_punch_in_indi_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
				createPermissionOption("prm_okr_punch_in_indi_kr_for_obj_own_dir_mngr", module, FOR_OBJ_DIRECT_MANAGER,
						6);
				createPermissionOption("prm_okr_punch_in_indi_kr_for_obj_own_indir_mngr", module,
						FOR_OBJ_INDIRECT_MANAGER, 7);
				break;

			// Generic Options for comments/attachments
			case "prm_okr_edit_comment":
				// Comment modules are generic, so each one has only two options: any at 1 and
				// creator at 2.
				createPermissionOption("prm_okr_edit_comment_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_edit_comment_for_creator", module, FOR_CREATOR, 2);
				break;

			case "prm_okr_delete_comment":
				createPermissionOption("prm_okr_delete_comment_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_delete_comment_for_creator", module, FOR_CREATOR, 2);
				break;

			case "prm_okr_delete_attach":
				// Both options in this module are given sequence 1.
				createPermissionOption("prm_okr_delete_attach_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_delete_attach_for_creator", module, FOR_CREATOR, 1);
				break;

			// KR Reminders options
			case "prm_okr_manage_kr_reminders":
				// The option whose id ends in kr_owner is built with FOR_OWNER. FOR_KR_OWNER
				// appears only in the three KR action cases below. Both options here also use
				// sequence 1.
				createPermissionOption("prm_okr_manage_kr_reminders_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_manage_kr_reminders_for_kr_owner", module, FOR_OWNER, 1);
				break;

			// KR Actions options
			case "prm_okr_add_delete_company_kr_action":
				// KR action options put the key result's creator at 2 and owner at 3, using the
				// KR-specific keys, then objective creator at 4 and objective owner at 5, then the
				// level roles from 6 upward.
				createPermissionOption("prm_okr_add_delete_company_kr_action_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_add_delete_company_kr_action_for_kr_owner", module, FOR_KR_OWNER, 3);
				createPermissionOption("prm_okr_add_delete_company_kr_action_for_kr_creator", module, FOR_KR_CREATOR, 2);
				createPermissionOption("prm_okr_add_delete_company_kr_action_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_add_delete_company_kr_action_for_obj_creator", module, FOR_OBJ_CREATOR,
						4);
				break;

			case "prm_okr_add_delete_team_kr_action":
				createPermissionOption("prm_okr_add_delete_team_kr_action_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_add_delete_team_kr_action_for_kr_owner", module, FOR_KR_OWNER, 3);
				createPermissionOption("prm_okr_add_delete_team_kr_action_for_kr_creator", module, FOR_KR_CREATOR, 2);
				createPermissionOption("prm_okr_add_delete_team_kr_action_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_add_delete_team_kr_action_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
				createPermissionOption("prm_okr_add_delete_team_kr_action_for_obj_team_member", module,
						FOR_OBJ_TEAM_MEMBER, 7);
				createPermissionOption("prm_okr_add_delete_team_kr_action_for_obj_team_lead", module, FOR_OBJ_TEAM_LEAD,
						6);
				createPermissionOption("prm_okr_add_delete_team_kr_action_for_obj_indirect_team_lead", module,
						FOR_OBJ_INDIRECT_TEAM_LEAD, 8);
				break;

			case "prm_okr_add_delete_indi_kr_action":
				createPermissionOption("prm_okr_add_delete_indi_kr_action_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_add_delete_indi_kr_action_for_kr_owner", module, FOR_KR_OWNER, 3);
				createPermissionOption("prm_okr_add_delete_indi_kr_action_for_kr_creator", module, FOR_KR_CREATOR, 2);
				createPermissionOption("prm_okr_add_delete_indi_kr_action_for_obj_owner", module, FOR_OBJ_OWNER, 5);
				createPermissionOption("prm_okr_add_delete_indi_kr_action_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
				createPermissionOption("prm_okr_add_delete_indi_kr_action_for_obj_own_dir_mngr", module,
						FOR_OBJ_DIRECT_MANAGER, 6);
				createPermissionOption("prm_okr_add_delete_indi_kr_action_for_obj_own_indir_mngr", module,
						FOR_OBJ_INDIRECT_MANAGER, 7);
				break;

			// Close Objective options
			case "prm_okr_close_company_obj":
				// Close options use the same per-level layout as the edit, delete, punch-in and
				// reopen objective cases.
				createPermissionOption("prm_okr_close_company_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_close_company_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_close_company_obj_for_creator", module, FOR_CREATOR, 2);
				break;

			case "prm_okr_close_team_obj":
				createPermissionOption("prm_okr_close_team_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_close_team_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_close_team_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_close_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
				createPermissionOption("prm_okr_close_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
				createPermissionOption("prm_okr_close_team_obj_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD,
						6);
				break;

			case "prm_okr_close_indi_obj":
				createPermissionOption("prm_okr_close_indi_obj_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_close_indi_obj_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_close_indi_obj_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_close_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
				createPermissionOption("prm_okr_close_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
				break;

			// Add Grade Objective options
			case "prm_okr_add_company_obj_grades":
				// Add-grade options also follow the per-level objective layout: three options for
				// company, six for team and five for individual.
				createPermissionOption("prm_okr_add_company_obj_grades_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_add_company_obj_grades_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_add_company_obj_grades_for_creator", module, FOR_CREATOR, 2);
				break;

			case "prm_okr_add_team_obj_grades":
				createPermissionOption("prm_okr_add_team_obj_grades_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_add_team_obj_grades_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_add_team_obj_grades_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_add_team_obj_grades_for_team_member", module, FOR_TEAM_MEMBER, 5);
				createPermissionOption("prm_okr_add_team_obj_grades_for_team_lead", module, FOR_TEAM_LEAD, 4);
				createPermissionOption("prm_okr_add_team_obj_grades_for_indirect_team_lead", module,
						FOR_INDIRECT_TEAM_LEAD, 6);
				break;

			case "prm_okr_add_indi_obj_grades":
				createPermissionOption("prm_okr_add_indi_obj_grades_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_add_indi_obj_grades_for_owner", module, FOR_OWNER, 3);
				createPermissionOption("prm_okr_add_indi_obj_grades_for_creator", module, FOR_CREATOR, 2);
				createPermissionOption("prm_okr_add_indi_obj_grades_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
				createPermissionOption("prm_okr_add_indi_obj_grades_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
				break;

			// Edit Grade Objective options
			case "prm_okr_edit_obj_grades":
				// Grade editing is a single generic module rather than one per level, so it gets
				// only any at 1 and creator at 2.
				createPermissionOption("prm_okr_edit_obj_grades_for_any", module, FOR_ANY, 1);
				createPermissionOption("prm_okr_edit_obj_grades_for_creator", module, FOR_CREATOR, 2);
				break;

			// An unknown id is ignored rather than rejected. A module added without a matching
			// case here is stored with no options and raises no error.
			default:
				break;
			}
		}
	}

	/**
	 * Creates one option linked to module unless an option with optionId already exists. An
	 * existing option keeps its stored module, name and sequence, and the create response is not
	 * read. The lookup uses the id alone, so option ids have to be unique across all modules: an
	 * id reused under a second module would find the first option and skip the second.
	 */
	private void createPermissionOption(String optionId, PermissionModules module, String optionName, int sequence) {
		Optional<PermissionOption> permOptionOpt = permissionOptionService.findById(optionId);
		if (!permOptionOpt.isPresent()) {
			PermissionOptionVo vo = new PermissionOptionVo(optionId, module, optionName, sequence);
			permissionOptionService.create(vo);
		}
	}

	/**
	 * Writes the delete-objective modules at module sequence 4 for each level. Their option sets
	 * match the edit-objective ones at every level.
	 */
	private void createNewDeleteObjPermissions() {

		// Create new delete company objective permissions
		Optional<PermissionModules> deleteCompanyObjModule = createPermissionModule("prm_okr_delete_company_obj",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.delete.company.objective",
				SUB_MODULE_COMPANY, true, 4);
		createPermissionOptions(deleteCompanyObjModule);

		// Create new delete team objective permissions
		Optional<PermissionModules> deleteTeamObjModule = createPermissionModule("prm_okr_delete_team_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.delete.team.objective", SUB_MODULE_TEAM, true, 4);
		createPermissionOptions(deleteTeamObjModule);

		// Create new delete individual objective permissions
		Optional<PermissionModules> deleteIndiObjModule = createPermissionModule("prm_okr_delete_indi_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.delete.individual.objective", SUB_MODULE_INDIVIDUAL,
				true, 4);
		createPermissionOptions(deleteIndiObjModule);
	}

	/**
	 * Removes the single old view module, whose id names no level, using the same order as the
	 * other delete steps: per-company entries, then options, then the module row.
	 */
	private void deleteOldViewObjPermissions(Long companyId) {

		String viewObj = "prm_okr_view_obj";

		permissionsService.deleteAllByModuleId(companyId, viewObj);
		permissionOptionService.deleteAllByModuleId(viewObj);
		permissionModulesService.delete(viewObj);
	}

	/**
	 * Replaces the removed module with three per-level view modules at sequence 2, between create
	 * at 1 and edit at 3 within MODULE_NAME.
	 */
	private void createNewViewObjPermissions() {

		// Create new view company objective permissions
		Optional<PermissionModules> viewCompanyObjModule = createPermissionModule("prm_okr_view_company_obj",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.view.company.objective", SUB_MODULE_COMPANY,
				true, 2);
		createPermissionOptions(viewCompanyObjModule);

		// Create new view team objective permissions
		Optional<PermissionModules> viewTeamObjModule = createPermissionModule("prm_okr_view_team_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.view.team.objective", SUB_MODULE_TEAM, true, 2);
		createPermissionOptions(viewTeamObjModule);

		// Create new view individual objective permissions
		Optional<PermissionModules> viewIndiObjModule = createPermissionModule("prm_okr_view_indi_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.view.individual.objective", SUB_MODULE_INDIVIDUAL,
				true, 2);
		createPermissionOptions(viewIndiObjModule);
	}

	/**
	 * Writes the punch-in objective modules at module sequence 5 for each level. Their options
	 * follow the per-level objective layout.
	 */
	private void createNewPunchInObjPermissions() {

		// Create new punch-in company objective permissions
		Optional<PermissionModules> punchInCompanyObjModule = createPermissionModule("prm_okr_punch_in_company_obj",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.punchin.company.objective",
				SUB_MODULE_COMPANY, true, 5);
		createPermissionOptions(punchInCompanyObjModule);

		// Create new punch-in team objective permissions
		Optional<PermissionModules> punchInTeamObjModule = createPermissionModule("prm_okr_punch_in_team_obj",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.punchin.team.objective", SUB_MODULE_TEAM,
				true, 5);
		createPermissionOptions(punchInTeamObjModule);

		// Create new punch-in individual objective permissions
		Optional<PermissionModules> punchInIndiObjModule = createPermissionModule("prm_okr_punch_in_indi_obj",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.punchin.individual.objective",
				SUB_MODULE_INDIVIDUAL, true, 5);
		createPermissionOptions(punchInIndiObjModule);
	}

	/**
	 * Writes the reopen objective modules at module sequence 6 for each level, with the same
	 * option layout as punch-in.
	 */
	private void createNewReopenObjPermissions() {

		// Create new reopen company objective permissions
		Optional<PermissionModules> reopenCompanyObjModule = createPermissionModule("prm_okr_reopen_company_obj",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.reopen.company.objective",
				SUB_MODULE_COMPANY, true, 6);
		createPermissionOptions(reopenCompanyObjModule);

		// Create new reopen team objective permissions
		Optional<PermissionModules> reopenTeamObjModule = createPermissionModule("prm_okr_reopen_team_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.reopen.team.objective", SUB_MODULE_TEAM, true, 6);
		createPermissionOptions(reopenTeamObjModule);

		// Create new reopen individual objective permissions
		Optional<PermissionModules> reopenIndiObjModule = createPermissionModule("prm_okr_reopen_indi_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.reopen.individual.objective", SUB_MODULE_INDIVIDUAL,
				true, 6);
		createPermissionOptions(reopenIndiObjModule);
	}

	/**
	 * Writes the key-result creation modules at module sequence 9. This starts the key-result
	 * range, which continues through edit at 10, delete at 11, punch-in at 12 and actions at 13.
	 */
	private void createNewCreateKRPermissions() {

		// Create new create company key-results permissions
		Optional<PermissionModules> companyKrModule = createPermissionModule("prm_okr_create_company_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.create.company.kr", SUB_MODULE_COMPANY, true, 9);
		createPermissionOptions(companyKrModule);

		// Create new create team key-results permissions
		Optional<PermissionModules> teamKrModule = createPermissionModule("prm_okr_create_team_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.create.team.kr", SUB_MODULE_TEAM, true, 9);
		createPermissionOptions(teamKrModule);

		// Create new create individual key-results permissions
		Optional<PermissionModules> indiKrModule = createPermissionModule("prm_okr_create_indi_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.create.individual.kr", SUB_MODULE_INDIVIDUAL, true, 9);
		createPermissionOptions(indiKrModule);
	}

	/**
	 * Writes the edit key-result modules at sequence 10. Team level gets eight options and
	 * individual level gets seven, the largest sets of the key-result modules.
	 */
	private void createNewEditKRPermissions() {

		// Create new edit company key-results permissions
		Optional<PermissionModules> companyKrModule = createPermissionModule("prm_okr_edit_company_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.edit.company.kr", SUB_MODULE_COMPANY, true, 10);
		createPermissionOptions(companyKrModule);

		// Create new edit team key-results permissions
		Optional<PermissionModules> teamKrModule = createPermissionModule("prm_okr_edit_team_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.edit.team.kr", SUB_MODULE_TEAM, true, 10);
		createPermissionOptions(teamKrModule);

		// Create new edit individual key-results permissions
		Optional<PermissionModules> indiKrModule = createPermissionModule("prm_okr_edit_indi_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.edit.individual.kr", SUB_MODULE_INDIVIDUAL, true, 10);
		createPermissionOptions(indiKrModule);
	}

	/**
	 * Writes the delete key-result modules at sequence 11. Their option sets match the edit
	 * key-result ones at every level.
	 */
	private void createNewDeleteKRPermissions() {

		// Create new delete company key-results permissions
		Optional<PermissionModules> companyKrModule = createPermissionModule("prm_okr_delete_company_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.delete.company.kr", SUB_MODULE_COMPANY, true, 11);
		createPermissionOptions(companyKrModule);

		// Create new delete team key-results permissions
		Optional<PermissionModules> teamKrModule = createPermissionModule("prm_okr_delete_team_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.delete.team.kr", SUB_MODULE_TEAM, true, 11);
		createPermissionOptions(teamKrModule);

		// Create new delete individual key-results permissions
		Optional<PermissionModules> indiKrModule = createPermissionModule("prm_okr_delete_indi_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.delete.individual.kr", SUB_MODULE_INDIVIDUAL, true, 11);
		createPermissionOptions(indiKrModule);
	}

	/**
	 * Writes the punch-in key-result modules at sequence 12, with the same option sets as edit and
	 * delete key results.
	 */
	private void createNewPunchInKRPermissions() {

		// Create new punch-in company key-results permissions
		Optional<PermissionModules> companyKrModule = createPermissionModule("prm_okr_punch_in_company_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.punchin.company.kr", SUB_MODULE_COMPANY, true, 12);
		createPermissionOptions(companyKrModule);

		// Create new punch-in team key-results permissions
		Optional<PermissionModules> teamKrModule = createPermissionModule("prm_okr_punch_in_team_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.punchin.team.kr", SUB_MODULE_TEAM, true, 12);
		createPermissionOptions(teamKrModule);

		// Create new punch-in individual key-results permissions
		Optional<PermissionModules> indiKrModule = createPermissionModule("prm_okr_punch_in_indi_kr", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.punchin.individual.kr", SUB_MODULE_INDIVIDUAL, true,
				12);
		createPermissionOptions(indiKrModule);
	}

	/**
	 * Comment modules sit under SUB_MODULE_GENERIC at sequences 2 to 4, after the settings module
	 * at 1. Creating a comment is registered with canEdit false and no options. Edit and delete
	 * get the any and creator options.
	 */
	private void createNewCommentPermissions() {

		// Create create comment
		createPermissionModule("prm_okr_create_comment", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.create.comment", SUB_MODULE_GENERIC, false, 2);

		// Create  edit comment
		Optional<PermissionModules> editCommentModule = createPermissionModule("prm_okr_edit_comment", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.edit.comment", SUB_MODULE_GENERIC, true, 3);
		createPermissionOptions(editCommentModule);

		// Create delete comment
		Optional<PermissionModules> deleteCommentModule = createPermissionModule("prm_okr_delete_comment", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.delete.comment", SUB_MODULE_GENERIC, true, 4);
		createPermissionOptions(deleteCommentModule);
	}

	/**
	 * Attachment modules take generic sequences 5 and 6. Creating an attachment has canEdit false
	 * and no options, while deleting one gets the two options defined in the switch.
	 */
	private void createNewAttachmentPermissions() {

		// Create create attachment
		createPermissionModule("prm_okr_create_attach", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.create.attachment", SUB_MODULE_GENERIC, false, 5);

		// Create delete attachment
		Optional<PermissionModules> deleteAttachmentModule = createPermissionModule("prm_okr_delete_attach",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.delete.attachment", SUB_MODULE_GENERIC,
				true, 6);
		createPermissionOptions(deleteAttachmentModule);

	}

	/**
	 * Writes the reminders module at generic sequence 7, between the attachment modules and the
	 * grade-editing module at 8.
	 */
	private void createNewKrReminderPermissions() {

		// Create KR reminder permissions
		Optional<PermissionModules> krReminderModule = createPermissionModule("prm_okr_manage_kr_reminders",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.manage.kr.reminders",
				SUB_MODULE_GENERIC, true, 7);
		createPermissionOptions(krReminderModule);
	}

	/**
	 * Writes the KR action modules at sequence 13 for each level, the highest module position used
	 * under the company, team and individual sub-modules.
	 */
	private void createNewKRActionPermissions() {

		// Create KR action permissions for company key-results
		Optional<PermissionModules> companyKrModule = createPermissionModule("prm_okr_add_delete_company_kr_action",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.add.delete.company.kr.action",
				SUB_MODULE_COMPANY, true, 13);
		createPermissionOptions(companyKrModule);

		// Create KR action permissions for team key-results
		Optional<PermissionModules> teamKrModule = createPermissionModule("prm_okr_add_delete_team_kr_action",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.add.delete.team.kr.action",
				SUB_MODULE_TEAM, true, 13);
		createPermissionOptions(teamKrModule);

		// Create KR action permissions for individual key-results
		Optional<PermissionModules> indiKrModule = createPermissionModule("prm_okr_add_delete_indi_kr_action",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.add.delete.individual.kr.action",
				SUB_MODULE_INDIVIDUAL, true, 13);
		createPermissionOptions(indiKrModule);
	}

	/**
	 * Creates the close-objective modules at sequence 8 for each level. Position 8 places them
	 * after the add-grade modules at 7, even though those are created later in upgrade.
	 */
	private void createNewAbandonCloseCFPermissions() {

		// Close Objective permissions for company Objectives
		Optional<PermissionModules> companyObjModule = createPermissionModule("prm_okr_close_company_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.close.company.objective", SUB_MODULE_COMPANY, true, 8);
		createPermissionOptions(companyObjModule);

		// Close Objective permissions for team Objectives
		Optional<PermissionModules> teamObjModule = createPermissionModule("prm_okr_close_team_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.close.team.objective", SUB_MODULE_TEAM, true, 8);
		createPermissionOptions(teamObjModule);

		// Close Objective permissions for individual Objectives
		Optional<PermissionModules> indiObjModule = createPermissionModule("prm_okr_close_indi_obj", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.close.individual.objective", SUB_MODULE_INDIVIDUAL,
				true, 8);
		createPermissionOptions(indiObjModule);
	}

	/**
	 * Passes a full module value to update instead of creating one, with sequence 1 under
	 * SUB_MODULE_GENERIC. That places settings ahead of the generic comment, attachment, reminder
	 * and grade-edit modules at 2 to 8. There is no lookup first, so the result when
	 * prm_okr_manage_setting is missing depends on the service's update.
	 */
	private void updateOkrSettingPermission() {

		// Update OKR setting permission
		PermissionModulesVo vo = new PermissionModulesVo("prm_okr_manage_setting", MODULE_NAME,
				"com.lantetia.apps.core.permissions.feature.okr.manage.setting", SUB_MODULE_GENERIC, true, 1);
		permissionModulesService.update(vo);
	}

	/**
	 * Writes the add-grade modules at sequence 7 for each level. Their options follow the
	 * per-level objective layout.
	 */
	private void createNewAddGradeObjPermissions() {

		// Create new add grade company objective permissions
		Optional<PermissionModules> gradeCompanyObjModule = createPermissionModule("prm_okr_add_company_obj_grades",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.add.grade.company.objective",
				SUB_MODULE_COMPANY, true, 7);
		createPermissionOptions(gradeCompanyObjModule);

		// Create new add grade team objective permissions
		Optional<PermissionModules> gradeTeamObjModule = createPermissionModule("prm_okr_add_team_obj_grades",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.add.grade.team.objective", SUB_MODULE_TEAM,
				true, 7);
		createPermissionOptions(gradeTeamObjModule);

		// Create new add grade individual objective permissions
		Optional<PermissionModules> gradeIndiObjModule = createPermissionModule("prm_okr_add_indi_obj_grades",
				MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.add.grade.individual.objective",
				SUB_MODULE_INDIVIDUAL, true, 7);
		createPermissionOptions(gradeIndiObjModule);

	}
	
	/**
	 * Writes one generic grade-editing module at sequence 8, the last generic position, instead of
	 * one module per level.
	 */
	private void createNewEditGradeObjPermissions() {

		// Create new edit objective grades permissions
				Optional<PermissionModules> gradeObjModule = createPermissionModule("prm_okr_edit_obj_grades",
						MODULE_NAME, "com.lantetia.apps.core.permissions.feature.okr.edit.grades",
						SUB_MODULE_GENERIC, true, 8);
				createPermissionOptions(gradeObjModule);

	}

	/**
	 * The last step in upgrade. It removes the show-menu permission entries and then the module
	 * row, passing null as the company argument where the other delete steps pass companyId.
	 */
	private void deleteOldShowMenuPermission() {
		// Delete 'Show OKR menu' permission
		String showMenu = "prm_okr_show_menu";
		permissionsService.deleteAllByModuleId(null, showMenu);
		permissionModulesService.delete(showMenu);
	}

}
