/*
 * Rebuilds the OKR permission catalogue for upgrade version 37. upgrade first deletes, for the
 * given company, the old create, edit-delete and view objective modules along with their options
 * and module rows. It then runs a fixed series of builders; each registers company, team and
 * individual (or generic) modules through createPermissionModule and passes the result to
 * createPermissionOptions, which looks the module id up in one switch and adds that module's
 * options through createPermissionOption. Both create helpers look an id up before creating it, so
 * rows that already exist stay as they are, and the order of calls in upgrade matters because each
 * delete must run before the same id is built again.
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

/**
 * Spring component that implements the two UpgradeTask methods, getUpgradeVersion and upgrade.
 * Apart from the injected services, the version and the logger, it keeps no fields, so each call
 * to upgrade works only from its companyId argument and the constants below.
 */
@Component
public class OkrUpgradeTemplate002 extends UpgradeTask {

    /**
     * Fixed version 37, returned by getUpgradeVersion; the log line at the end of upgrade spells
     * out the same version by hand, so the two are kept in step manually.
     */
    private final UpgradeVersion version = UpgradeVersion.valueOf(37);
    /**
     * Handles option rows: looks them up by option id, creates them and deletes them by module id.
     * None of its calls here take a company id, so option changes apply to every company.
     */
    private final PermissionOptionService permissionOptionService;
    /**
     * Used here only to delete granted permission rows by module id. It is the one service in this
     * class whose calls take a company id.
     */
    private final PermissionsService permissionsService;
    /**
     * Finds, creates, updates and deletes module rows keyed by module id; like the option service,
     * none of its calls here take a company id.
     */
    private final PermissionModulesService permissionModulesService;

    /**
     * Used only once, for the closing message of upgrade.
     */
    private Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate002.class);

    /**
     * Module name key written into every module this task creates or updates, so all of them share
     * one module name and are told apart by their sub-module and id.
     */
    private static final String MODULE_NAME = "com.lantetia.apps.core.permissions.module.okr";
    /**
     * Option name keys 1 to 9 serve the objective, comment, attachment and reminder modules, and
     * also give the edit, delete and punch-in KR modules their own owner and creator options. Each
     * key is stored as the name of an option row whose id is a separate prm_ string built per
     * module.
     */
    private static final String FOR_ANY = "com.lantetia.apps.core.permissions.option.1";
    private static final String FOR_OWNER = "com.lantetia.apps.core.permissions.option.2";
    private static final String FOR_CREATOR = "com.lantetia.apps.core.permissions.option.3";
    /**
     * Appears only in the three view objective modules, each time as the last option in sequence.
     */
    private static final String FOR_OBJ_LEVEL = "com.lantetia.apps.core.permissions.option.4";
    private static final String FOR_TEAM_MEMBER = "com.lantetia.apps.core.permissions.option.5";
    private static final String FOR_TEAM_LEAD = "com.lantetia.apps.core.permissions.option.6";
    private static final String FOR_INDIRECT_TEAM_LEAD = "com.lantetia.apps.core.permissions.option.7";
    private static final String FOR_DIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.8";
    private static final String FOR_INDIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.9";

    /**
     * Keys 10 to 16 appear only in KR and KR action modules and never in an objective module;
     * create-KR modules use them in place of FOR_OWNER and FOR_CREATOR.
     */
    private static final String FOR_OBJ_OWNER = "com.lantetia.apps.core.permissions.option.10";
    private static final String FOR_OBJ_CREATOR = "com.lantetia.apps.core.permissions.option.11";
    private static final String FOR_OBJ_TEAM_MEMBER = "com.lantetia.apps.core.permissions.option.12";
    private static final String FOR_OBJ_TEAM_LEAD = "com.lantetia.apps.core.permissions.option.13";
    private static final String FOR_OBJ_INDIRECT_TEAM_LEAD = "com.lantetia.apps.core.permissions.option.14";
    private static final String FOR_OBJ_DIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.15";
    private static final String FOR_OBJ_INDIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.16";

    /**
     * Keys 17 and 18 appear only in the three KR action modules, where they take the place
     * FOR_OWNER and FOR_CREATOR hold in the edit KR modules.
     */
    private static final String FOR_KR_OWNER = "com.lantetia.apps.core.permissions.option.17";
    private static final String FOR_KR_CREATOR = "com.lantetia.apps.core.permissions.option.18";

    /**
     * Sub-module keys. Company, team and individual modules come in triples made by one builder
     * with one shared sequence value; generic holds the modules with no such split, namely
     * comments, attachments, reminders, the setting module and grade editing.
     */
    private static final String SUB_MODULE_GENERIC = "com.lantetia.apps.core.permissions.submodule.generic";
    private static final String SUB_MODULE_COMPANY = "com.lantetia.apps.core.permissions.submodule.companylevel";
    private static final String SUB_MODULE_TEAM = "com.lantetia.apps.core.permissions.submodule.teamlevel";
    private static final String SUB_MODULE_INDIVIDUAL = "com.lantetia.apps.core.permissions.submodule.indilevel";

    /**
     * Constructor injection; the three services go into final fields and every step of upgrade
     * relies on them being set.
     */
    @Inject
    public OkrUpgradeTemplate002(PermissionOptionService permissionOptionService, PermissionsService permissionsService,
                                 PermissionModulesService permissionModulesService) {
        this.permissionOptionService = permissionOptionService;
        this.permissionsService = permissionsService;
        this.permissionModulesService = permissionModulesService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return version;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion upgradeVersion) {
        // The prm_okr_create_*_obj ids are the same before and after, so this delete and the next
        // call tear down and rebuild those three modules, with their options, every time upgrade
        // runs.
        this.deleteOldCreateObjPermissions(companyId);
        this.createNewCreateObjPermissions();
        // The combined edit-delete modules are dropped here; the next line adds separate edit
        // modules and the line after that adds separate delete modules.
        this.deleteOldEditObjPermissions(companyId);
        this.createNewEditObjPermissions();
        this.createNewDeleteObjPermissions();
        // One view module covering every objective is replaced by three view modules, one per
        // company, team and individual level.
        this.deleteOldViewObjPermissions(companyId);
        this.createNewViewObjPermissions();
        this.createNewPunchInObjPermissions();
        this.createNewReopenObjPermissions();

        // From here on the builders only add modules; none of these ids is deleted first, so on a
        // repeat run each one finds its existing rows and writes nothing.
        this.createNewCreateKRPermissions();
        this.createNewEditKRPermissions();
        this.createNewDeleteKRPermissions();
        this.createNewPunchInKRPermissions();
        this.createNewCommentPermissions();
        this.createNewAttachmentPermissions();
        this.createNewKrReminderPermissions();

        // KR action modules get sequence 13, the highest value in each of the company, team and
        // individual sub-modules.
        this.createNewKRActionPermissions();

        // Close modules get sequence 8 while the grade modules built later get 7, so build order
        // and sequence value are independent of each other.
        this.createNewAbandonCloseCFPermissions();
        // Writes the setting module through update with no prior lookup, so unlike the builders it
        // always sends its full set of attributes.
        this.updateOkrSettingPermission();

        // Add-grade modules are split by level; the edit-grade module on the next line is a single
        // generic one.
        this.createNewAddGradeObjPermissions();
        this.createNewEditGradeObjPermissions();

        // Runs last, after all new modules exist; it removes permission and module rows for the
        // show-menu id.
        this.deleteOldShowMenuPermission();

        // Reached only when every step above has returned; the message is written at error level.
        logger.error("Upgrade VERSION_37 is executed");
    }

    /**
     * Three passes, each over all three create-objective ids: this company's granted permissions
     * first, then the global option rows, then the module rows, so a module row is deleted only
     * after the rows that name it are gone.
     */
    private void deleteOldCreateObjPermissions(Long companyId) {
        String createCompanyObj = "prm_okr_create_company_obj";
        String createTeamObj = "prm_okr_create_team_obj";
        String createIndividualObj = "prm_okr_create_indi_obj";

        // Only this pass is scoped to companyId; the option and module passes below are global and
        // affect every company's catalogue.
        this.permissionsService.deleteAllByModuleId(companyId, createCompanyObj);
        this.permissionsService.deleteAllByModuleId(companyId, createTeamObj);
        this.permissionsService.deleteAllByModuleId(companyId, createIndividualObj);

        // Deleting these options is what lets createPermissionOption write them again, since it
        // skips any option id that still exists.
        this.permissionOptionService.deleteAllByModuleId(createCompanyObj);
        this.permissionOptionService.deleteAllByModuleId(createTeamObj);
        this.permissionOptionService.deleteAllByModuleId(createIndividualObj);

        this.permissionModulesService.delete(createCompanyObj);
        this.permissionModulesService.delete(createTeamObj);
        this.permissionModulesService.delete(createIndividualObj);
    }

    /**
     * All three create-objective modules get sequence 1, the lowest objective value in each level.
     * The company module gets no options: its Optional is discarded, and createPermissionOptions
     * has no case for its id anyway.
     */
    private void createNewCreateObjPermissions() {
        this.createPermissionModule("prm_okr_create_company_obj", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.create.company.objective",
                SUB_MODULE_COMPANY, true, 1);

        String createTeamObj = "prm_okr_create_team_obj";
        // The returned Optional goes straight to createPermissionOptions, whose team case adds
        // four options; if creation yields nothing, no options are added.
        Optional<PermissionModules> createTeamObjModule = this.createPermissionModule(createTeamObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.create.team.objective",
                SUB_MODULE_TEAM, true, 1);
        this.createPermissionOptions(createTeamObjModule);

        String createIndiObj = "prm_okr_create_indi_obj";
        // The individual case adds four options, with sequence 1 to 4 in call order.
        Optional<PermissionModules> createIndiObjModule = this.createPermissionModule(createIndiObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.create.individual.objective",
                SUB_MODULE_INDIVIDUAL, true, 1);
        this.createPermissionOptions(createIndiObjModule);
    }

    /**
     * Same three-pass removal as deleteOldCreateObjPermissions, but no builder reuses these
     * edit-delete ids, so after this the old modules are gone for good and only the separate edit
     * and delete modules remain.
     */
    private void deleteOldEditObjPermissions(Long companyId) {
        String editDeleteCompanyObj = "prm_okr_edit_delete_company_obj";
        String editDeleteTeamObj = "prm_okr_edit_delete_team_obj";
        String editDeleteIndividualObj = "prm_okr_edit_delete_indi_obj";

        this.permissionsService.deleteAllByModuleId(companyId, editDeleteCompanyObj);
        this.permissionsService.deleteAllByModuleId(companyId, editDeleteTeamObj);
        this.permissionsService.deleteAllByModuleId(companyId, editDeleteIndividualObj);

        this.permissionOptionService.deleteAllByModuleId(editDeleteCompanyObj);
        this.permissionOptionService.deleteAllByModuleId(editDeleteTeamObj);
        this.permissionOptionService.deleteAllByModuleId(editDeleteIndividualObj);

        this.permissionModulesService.delete(editDeleteCompanyObj);
        this.permissionModulesService.delete(editDeleteTeamObj);
        this.permissionModulesService.delete(editDeleteIndividualObj);
    }

    /**
     * Edit-objective modules take sequence 3 in each level, after create at 1 and view at 2.
     */
    private void createNewEditObjPermissions() {
        String editCompanyObj = "prm_okr_edit_company_obj";
        Optional<PermissionModules> editCompanyObjModule = this.createPermissionModule(editCompanyObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.edit.company.objective",
                SUB_MODULE_COMPANY, true, 3);
        this.createPermissionOptions(editCompanyObjModule);

        String editTeamObj = "prm_okr_edit_team_obj";
        Optional<PermissionModules> editTeamObjModule = this.createPermissionModule(editTeamObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.edit.team.objective",
                SUB_MODULE_TEAM, true, 3);
        this.createPermissionOptions(editTeamObjModule);

        String editIndiObj = "prm_okr_edit_indi_obj";
        Optional<PermissionModules> editIndiObjModule = this.createPermissionModule(editIndiObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.edit.individual.objective",
                SUB_MODULE_INDIVIDUAL, true, 3);
        this.createPermissionOptions(editIndiObjModule);
    }

    // Returns the existing module with this id, or creates it when it does not exist yet.
    private Optional<PermissionModules> createPermissionModule(String moduleId, String moduleName, String permName,
                                                               String subModuleName, boolean canEdit, int sequence) {
        // A module that already exists is returned as stored. The name, sub-module, canEdit and
        // sequence passed in are ignored for it, which is why upgrade deletes ids before building
        // them again.
        Optional<PermissionModules> moduleOpt = this.permissionModulesService.findById(moduleId);

        if (!moduleOpt.isPresent()) {
            // All six arguments go into the VO unchanged; the id here is the one
            // createPermissionOptions later switches on.
            PermissionModulesVo vo = new PermissionModulesVo(moduleId, moduleName, permName, subModuleName, canEdit, sequence);
            ServiceResponse<PermissionModules> response = this.permissionModulesService.create(vo);
            // If create returns no instance, the result is empty and createPermissionOptions adds
            // nothing for this id; no error is raised at this point.
            moduleOpt = Optional.ofNullable(response.getInstance());
        }

        return moduleOpt;
    }

    // Adds the options that belong to the given module; unknown modules get none.
    private void createPermissionOptions(Optional<PermissionModules> moduleOpt) {
        // An empty Optional, as returned after a failed create, skips the whole switch.
        if (moduleOpt.isPresent()) {
            PermissionModules module = moduleOpt.get();
            // Matches on the id held by the module, which must equal a case label exactly,
            // including case. Each case lists one module's full option set, and the sequence
            // numbers are given explicitly rather than taken from call order.
            switch (module.getId()) {
                // Team create: any 1, team lead 2, team member 3, indirect team lead 4. The calls
                // put team member before team lead, but the stored sequence reverses them.
                case "prm_okr_create_team_obj":
                    this.createPermissionOption("prm_okr_create_team_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_create_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 3);
                    this.createPermissionOption("prm_okr_create_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 2);
                    this.createPermissionOption("prm_okr_create_team_obj_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD, 4);
                    break;
                // Individual create pairs FOR_OWNER with an option id ending in _for_self;
                // sequence runs 1 to 4 in call order: any, self, direct manager, indirect manager.
                case "prm_okr_create_indi_obj":
                    this.createPermissionOption("prm_okr_create_indi_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_create_indi_obj_for_self", module, FOR_OWNER, 2);
                    this.createPermissionOption("prm_okr_create_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 3);
                    this.createPermissionOption("prm_okr_create_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 4);
                    break;
                // Company edit: any 1, creator 2, owner 3. The company delete, punch-in, reopen,
                // close and add-grade objective cases repeat this three-option shape.
                case "prm_okr_edit_company_obj":
                    this.createPermissionOption("prm_okr_edit_company_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_edit_company_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_edit_company_obj_for_creator", module, FOR_CREATOR, 2);
                    break;
                // Team edit: after any 1, creator 2 and owner 3 come team lead 4, team member 5
                // and indirect team lead 6. The other team objective cases reuse these numbers.
                case "prm_okr_edit_team_obj":
                    this.createPermissionOption("prm_okr_edit_team_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_edit_team_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_edit_team_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_edit_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
                    this.createPermissionOption("prm_okr_edit_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
                    this.createPermissionOption("prm_okr_edit_team_obj_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD, 6);
                    break;
                // Individual edit: any 1, creator 2, owner 3, direct manager 4, indirect manager
                // 5, the numbering shared by the other individual objective cases.
                case "prm_okr_edit_indi_obj":
                    this.createPermissionOption("prm_okr_edit_indi_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_edit_indi_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_edit_indi_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_edit_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
                    this.createPermissionOption("prm_okr_edit_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
                    break;
                // The three delete-objective cases mirror the edit cases option for option and
                // number for number; only the id prefix differs.
                case "prm_okr_delete_company_obj":
                    this.createPermissionOption("prm_okr_delete_company_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_delete_company_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_delete_company_obj_for_creator", module, FOR_CREATOR, 2);
                    break;
                case "prm_okr_delete_team_obj":
                    this.createPermissionOption("prm_okr_delete_team_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_delete_team_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_delete_team_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_delete_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
                    this.createPermissionOption("prm_okr_delete_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
                    this.createPermissionOption("prm_okr_delete_team_obj_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD, 6);
                    break;
                case "prm_okr_delete_indi_obj":
                    this.createPermissionOption("prm_okr_delete_indi_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_delete_indi_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_delete_indi_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_delete_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
                    this.createPermissionOption("prm_okr_delete_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
                    break;
                // Company view adds FOR_OBJ_LEVEL at 4, after the base options any 1, creator 2
                // and owner 3.
                case "prm_okr_view_company_obj":
                    this.createPermissionOption("prm_okr_view_company_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_view_company_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_view_company_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_view_company_obj_for_obj_level", module, FOR_OBJ_LEVEL, 4);
                    break;
                // Team view puts FOR_OBJ_LEVEL at 7, one past indirect team lead at 6, so it again
                // comes last, with seven options in all.
                case "prm_okr_view_team_obj":
                    this.createPermissionOption("prm_okr_view_team_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_view_team_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_view_team_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_view_team_obj_for_obj_level", module, FOR_OBJ_LEVEL, 7);
                    this.createPermissionOption("prm_okr_view_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
                    this.createPermissionOption("prm_okr_view_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
                    this.createPermissionOption("prm_okr_view_team_obj_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD, 6);
                    break;
                // Individual view puts FOR_OBJ_LEVEL at 6, one past indirect manager at 5, so in
                // every view module it is the final option.
                case "prm_okr_view_indi_obj":
                    this.createPermissionOption("prm_okr_view_indi_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_view_indi_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_view_indi_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_view_indi_obj_for_obj_level", module, FOR_OBJ_LEVEL, 6);
                    this.createPermissionOption("prm_okr_view_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
                    this.createPermissionOption("prm_okr_view_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
                    break;
                // Punch-in objective cases copy the edit objective numbering: three options for
                // company, six for team, five for individual.
                case "prm_okr_punch_in_company_obj":
                    this.createPermissionOption("prm_okr_punch_in_company_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_punch_in_company_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_punch_in_company_obj_for_creator", module, FOR_CREATOR, 2);
                    break;
                case "prm_okr_punch_in_team_obj":
                    this.createPermissionOption("prm_okr_punch_in_team_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_punch_in_team_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_punch_in_team_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_punch_in_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
                    this.createPermissionOption("prm_okr_punch_in_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
                    this.createPermissionOption("prm_okr_punch_in_team_obj_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD, 6);
                    break;
                case "prm_okr_punch_in_indi_obj":
                    this.createPermissionOption("prm_okr_punch_in_indi_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_punch_in_indi_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_punch_in_indi_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_punch_in_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
                    this.createPermissionOption("prm_okr_punch_in_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
                    break;
                // Reopen objective cases follow the same three, six and five option pattern as
                // edit and punch-in.
                case "prm_okr_reopen_company_obj":
                    this.createPermissionOption("prm_okr_reopen_company_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_reopen_company_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_reopen_company_obj_for_creator", module, FOR_CREATOR, 2);
                    break;
                case "prm_okr_reopen_team_obj":
                    this.createPermissionOption("prm_okr_reopen_team_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_reopen_team_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_reopen_team_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_reopen_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
                    this.createPermissionOption("prm_okr_reopen_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
                    this.createPermissionOption("prm_okr_reopen_team_obj_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD, 6);
                    break;
                case "prm_okr_reopen_indi_obj":
                    this.createPermissionOption("prm_okr_reopen_indi_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_reopen_indi_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_reopen_indi_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_reopen_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
                    this.createPermissionOption("prm_okr_reopen_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
                    break;
                // Company create KR uses only the objective-based keys plus any: any 1, objective
                // creator 2, objective owner 3. It has no FOR_OWNER or FOR_CREATOR option, unlike
                // the edit, delete and punch-in KR cases.
                case "prm_okr_create_company_kr":
                    this.createPermissionOption("prm_okr_create_company_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_create_company_kr_for_obj_owner", module, FOR_OBJ_OWNER, 3);
                    this.createPermissionOption("prm_okr_create_company_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 2);
                    break;
                // Team create KR adds objective team lead 4, objective team member 5 and objective
                // indirect team lead 6, matching the team objective numbering with objective-based
                // keys.
                case "prm_okr_create_team_kr":
                    this.createPermissionOption("prm_okr_create_team_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_create_team_kr_for_obj_owner", module, FOR_OBJ_OWNER, 3);
                    this.createPermissionOption("prm_okr_create_team_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 2);
                    this.createPermissionOption("prm_okr_create_team_kr_for_obj_team_member", module, FOR_OBJ_TEAM_MEMBER, 5);
                    this.createPermissionOption("prm_okr_create_team_kr_for_obj_team_lead", module, FOR_OBJ_TEAM_LEAD, 4);
                    this.createPermissionOption("prm_okr_create_team_kr_for_obj_indirect_team_lead", module, FOR_OBJ_INDIRECT_TEAM_LEAD, 6);
                    break;
                // Individual create KR uses ids containing obj_own_dir_mngr and
                // obj_own_indir_mngr, named by FOR_OBJ_DIRECT_MANAGER at 4 and
                // FOR_OBJ_INDIRECT_MANAGER at 5.
                case "prm_okr_create_indi_kr":
                    this.createPermissionOption("prm_okr_create_indi_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_create_indi_kr_for_obj_owner", module, FOR_OBJ_OWNER, 3);
                    this.createPermissionOption("prm_okr_create_indi_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 2);
                    this.createPermissionOption("prm_okr_create_indi_kr_for_obj_own_dir_mngr", module, FOR_OBJ_DIRECT_MANAGER, 4);
                    this.createPermissionOption("prm_okr_create_indi_kr_for_obj_own_indir_mngr", module, FOR_OBJ_INDIRECT_MANAGER, 5);
                    break;
                // Company edit KR inserts the KR's own creator 2 and owner 3 ahead of the
                // objective options, so objective creator moves from 2 in create KR to 4 here, and
                // objective owner from 3 to 5.
                case "prm_okr_edit_company_kr":
                    this.createPermissionOption("prm_okr_edit_company_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_edit_company_kr_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_edit_company_kr_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_edit_company_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_edit_company_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    break;
                // Team edit KR has eight options. The objective team roles follow the same shift
                // of two: team lead 4 to 6, team member 5 to 7, indirect team lead 6 to 8.
                case "prm_okr_edit_team_kr":
                    this.createPermissionOption("prm_okr_edit_team_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_edit_team_kr_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_edit_team_kr_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_edit_team_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_edit_team_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    this.createPermissionOption("prm_okr_edit_team_kr_for_obj_team_member", module, FOR_OBJ_TEAM_MEMBER, 7);
                    this.createPermissionOption("prm_okr_edit_team_kr_for_obj_team_lead", module, FOR_OBJ_TEAM_LEAD, 6);
                    this.createPermissionOption("prm_okr_edit_team_kr_for_obj_indirect_team_lead", module, FOR_OBJ_INDIRECT_TEAM_LEAD, 8);
                    break;
                // Individual edit KR has seven options, with objective direct manager at 6 and
                // objective indirect manager at 7, two past their create-KR values.
                case "prm_okr_edit_indi_kr":
                    this.createPermissionOption("prm_okr_edit_indi_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_edit_indi_kr_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_edit_indi_kr_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_edit_indi_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_edit_indi_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    this.createPermissionOption("prm_okr_edit_indi_kr_for_obj_own_dir_mngr", module, FOR_OBJ_DIRECT_MANAGER, 6);
                    this.createPermissionOption("prm_okr_edit_indi_kr_for_obj_own_indir_mngr", module, FOR_OBJ_INDIRECT_MANAGER, 7);
                    break;
                // Delete KR cases copy the edit KR option sets and numbers for all three levels;
                // only the id prefix differs.
                case "prm_okr_delete_company_kr":
                    this.createPermissionOption("prm_okr_delete_company_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_delete_company_kr_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_delete_company_kr_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_delete_company_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_delete_company_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    break;
                case "prm_okr_delete_team_kr":
                    this.createPermissionOption("prm_okr_delete_team_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_delete_team_kr_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_delete_team_kr_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_delete_team_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_delete_team_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    this.createPermissionOption("prm_okr_delete_team_kr_for_obj_team_member", module, FOR_OBJ_TEAM_MEMBER, 7);
                    this.createPermissionOption("prm_okr_delete_team_kr_for_obj_team_lead", module, FOR_OBJ_TEAM_LEAD, 6);
                    this.createPermissionOption("prm_okr_delete_team_kr_for_obj_indirect_team_lead", module, FOR_OBJ_INDIRECT_TEAM_LEAD, 8);
                    break;
                case "prm_okr_delete_indi_kr":
                    this.createPermissionOption("prm_okr_delete_indi_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_delete_indi_kr_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_delete_indi_kr_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_delete_indi_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_delete_indi_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    this.createPermissionOption("prm_okr_delete_indi_kr_for_obj_own_dir_mngr", module, FOR_OBJ_DIRECT_MANAGER, 6);
                    this.createPermissionOption("prm_okr_delete_indi_kr_for_obj_own_indir_mngr", module, FOR_OBJ_INDIRECT_MANAGER, 7);
                    break;
                // Punch-in KR cases also copy the edit KR option sets, giving five, eight and
                // seven options for company, team and individual.
                case "prm_okr_punch_in_company_kr":
                    this.createPermissionOption("prm_okr_punch_in_company_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_punch_in_company_kr_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_punch_in_company_kr_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_punch_in_company_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_punch_in_company_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    break;
                case "prm_okr_punch_in_team_kr":
                    this.createPermissionOption("prm_okr_punch_in_team_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_punch_in_team_kr_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_punch_in_team_kr_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_punch_in_team_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_punch_in_team_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    this.createPermissionOption("prm_okr_punch_in_team_kr_for_obj_team_member", module, FOR_OBJ_TEAM_MEMBER, 7);
                    this.createPermissionOption("prm_okr_punch_in_team_kr_for_obj_team_lead", module, FOR_OBJ_TEAM_LEAD, 6);
                    this.createPermissionOption("prm_okr_punch_in_team_kr_for_obj_indirect_team_lead", module, FOR_OBJ_INDIRECT_TEAM_LEAD, 8);
                    break;
                case "prm_okr_punch_in_indi_kr":
                    this.createPermissionOption("prm_okr_punch_in_indi_kr_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_punch_in_indi_kr_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_punch_in_indi_kr_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_punch_in_indi_kr_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_punch_in_indi_kr_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    this.createPermissionOption("prm_okr_punch_in_indi_kr_for_obj_own_dir_mngr", module, FOR_OBJ_DIRECT_MANAGER, 6);
                    this.createPermissionOption("prm_okr_punch_in_indi_kr_for_obj_own_indir_mngr", module, FOR_OBJ_INDIRECT_MANAGER, 7);
                    break;
                // Comment editing has just two options, any and creator, with no owner or team
                // roles; the create-comment module gets no options at all.
                case "prm_okr_edit_comment":
                    this.createPermissionOption("prm_okr_edit_comment_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_edit_comment_for_creator", module, FOR_CREATOR, 2);
                    break;
                // Same two options as comment editing, with the same sequence values 1 and 2.
                case "prm_okr_delete_comment":
                    this.createPermissionOption("prm_okr_delete_comment_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_delete_comment_for_creator", module, FOR_CREATOR, 2);
                    break;
                // Two options, any and creator; the create-attachment module built beside this one
                // has no case here.
                case "prm_okr_delete_attach":
                    this.createPermissionOption("prm_okr_delete_attach_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_delete_attach_for_creator", module, FOR_CREATOR, 1);
                    break;
                // Two options, any and owner, for the single generic reminders module.
                case "prm_okr_manage_kr_reminders":
                    this.createPermissionOption("prm_okr_manage_kr_reminders_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_manage_kr_reminders_for_kr_owner", module, FOR_OWNER, 1);
                    break;
                // Company KR action follows the numbers of company edit KR, but FOR_KR_CREATOR at
                // 2 and FOR_KR_OWNER at 3 replace FOR_CREATOR and FOR_OWNER; objective creator is
                // 4 and objective owner is 5.
                case "prm_okr_add_delete_company_kr_action":
                    this.createPermissionOption("prm_okr_add_delete_company_kr_action_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_add_delete_company_kr_action_for_kr_owner", module, FOR_KR_OWNER, 3);
                    this.createPermissionOption("prm_okr_add_delete_company_kr_action_for_kr_creator", module, FOR_KR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_add_delete_company_kr_action_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_add_delete_company_kr_action_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    break;
                // Team KR action has eight options numbered like team edit KR, with the objective
                // team roles at 6, 7 and 8.
                case "prm_okr_add_delete_team_kr_action":
                    this.createPermissionOption("prm_okr_add_delete_team_kr_action_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_add_delete_team_kr_action_for_kr_owner", module, FOR_KR_OWNER, 3);
                    this.createPermissionOption("prm_okr_add_delete_team_kr_action_for_kr_creator", module, FOR_KR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_add_delete_team_kr_action_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_add_delete_team_kr_action_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    this.createPermissionOption("prm_okr_add_delete_team_kr_action_for_obj_team_member", module, FOR_OBJ_TEAM_MEMBER, 7);
                    this.createPermissionOption("prm_okr_add_delete_team_kr_action_for_obj_team_lead", module, FOR_OBJ_TEAM_LEAD, 6);
                    this.createPermissionOption("prm_okr_add_delete_team_kr_action_for_obj_indirect_team_lead", module, FOR_OBJ_INDIRECT_TEAM_LEAD, 8);
                    break;
                // Individual KR action has seven options, with objective direct manager 6 and
                // objective indirect manager 7, as in individual edit KR.
                case "prm_okr_add_delete_indi_kr_action":
                    this.createPermissionOption("prm_okr_add_delete_indi_kr_action_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_add_delete_indi_kr_action_for_kr_owner", module, FOR_KR_OWNER, 3);
                    this.createPermissionOption("prm_okr_add_delete_indi_kr_action_for_kr_creator", module, FOR_KR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_add_delete_indi_kr_action_for_obj_owner", module, FOR_OBJ_OWNER, 5);
                    this.createPermissionOption("prm_okr_add_delete_indi_kr_action_for_obj_creator", module, FOR_OBJ_CREATOR, 4);
                    this.createPermissionOption("prm_okr_add_delete_indi_kr_action_for_obj_own_dir_mngr", module, FOR_OBJ_DIRECT_MANAGER, 6);
                    this.createPermissionOption("prm_okr_add_delete_indi_kr_action_for_obj_own_indir_mngr", module, FOR_OBJ_INDIRECT_MANAGER, 7);
                    break;
                // Close objective cases mirror the edit objective numbering for company, team and
                // individual.
                case "prm_okr_close_company_obj":
                    this.createPermissionOption("prm_okr_close_company_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_close_company_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_close_company_obj_for_creator", module, FOR_CREATOR, 2);
                    break;
                case "prm_okr_close_team_obj":
                    this.createPermissionOption("prm_okr_close_team_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_close_team_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_close_team_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_close_team_obj_for_team_member", module, FOR_TEAM_MEMBER, 5);
                    this.createPermissionOption("prm_okr_close_team_obj_for_team_lead", module, FOR_TEAM_LEAD, 4);
                    this.createPermissionOption("prm_okr_close_team_obj_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD, 6);
                    break;
                case "prm_okr_close_indi_obj":
                    this.createPermissionOption("prm_okr_close_indi_obj_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_close_indi_obj_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_close_indi_obj_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_close_indi_obj_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
                    this.createPermissionOption("prm_okr_close_indi_obj_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
                    break;
                // Add-grade cases mirror the edit objective numbering as well: three, six and five
                // options by level.
                case "prm_okr_add_company_obj_grades":
                    this.createPermissionOption("prm_okr_add_company_obj_grades_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_add_company_obj_grades_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_add_company_obj_grades_for_creator", module, FOR_CREATOR, 2);
                    break;
                case "prm_okr_add_team_obj_grades":
                    this.createPermissionOption("prm_okr_add_team_obj_grades_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_add_team_obj_grades_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_add_team_obj_grades_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_add_team_obj_grades_for_team_member", module, FOR_TEAM_MEMBER, 5);
                    this.createPermissionOption("prm_okr_add_team_obj_grades_for_team_lead", module, FOR_TEAM_LEAD, 4);
                    this.createPermissionOption("prm_okr_add_team_obj_grades_for_indirect_team_lead", module, FOR_INDIRECT_TEAM_LEAD, 6);
                    break;
                case "prm_okr_add_indi_obj_grades":
                    this.createPermissionOption("prm_okr_add_indi_obj_grades_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_add_indi_obj_grades_for_owner", module, FOR_OWNER, 3);
                    this.createPermissionOption("prm_okr_add_indi_obj_grades_for_creator", module, FOR_CREATOR, 2);
                    this.createPermissionOption("prm_okr_add_indi_obj_grades_for_dir_mngr", module, FOR_DIRECT_MANAGER, 4);
                    this.createPermissionOption("prm_okr_add_indi_obj_grades_for_indir_mngr", module, FOR_INDIRECT_MANAGER, 5);
                    break;
                // Grade editing is one generic module, so it gets only any 1 and creator 2, with
                // no level-specific roles.
                case "prm_okr_edit_obj_grades":
                    this.createPermissionOption("prm_okr_edit_obj_grades_for_any", module, FOR_ANY, 1);
                    this.createPermissionOption("prm_okr_edit_obj_grades_for_creator", module, FOR_CREATOR, 2);
                    break;
                // Any id without a case lands here and gets no options. Builders that want no
                // options simply skip calling this method, as createNewCreateObjPermissions does
                // for the company module.
                default:
                    break;
            }
        }
    }

    /**
     * Looks the option up by its own id only. If that id already exists, even under another module
     * or with another name or sequence, nothing is written, so changing a sequence in the switch
     * above has no effect on a stored row.
     */
    private void createPermissionOption(String optionId, PermissionModules module, String optionName, int sequence) {
        Optional<PermissionOption> permOptionOpt = this.permissionOptionService.findById(optionId);
        if (!permOptionOpt.isPresent()) {
            // Takes the module object itself, tying the option to the row createPermissionModule
            // found or created.
            PermissionOptionVo vo = new PermissionOptionVo(optionId, module, optionName, sequence);
            this.permissionOptionService.create(vo);
        }
    }

    /**
     * These delete-objective ids are new; the combined edit-delete modules they replace were
     * removed earlier in upgrade. Sequence 4 places them after edit at 3 in every level.
     */
    private void createNewDeleteObjPermissions() {
        String deleteCompanyObj = "prm_okr_delete_company_obj";
        Optional<PermissionModules> deleteCompanyObjModule = this.createPermissionModule(deleteCompanyObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.delete.company.objective",
                SUB_MODULE_COMPANY, true, 4);
        this.createPermissionOptions(deleteCompanyObjModule);

        String deleteTeamObj = "prm_okr_delete_team_obj";
        Optional<PermissionModules> deleteTeamObjModule = this.createPermissionModule(deleteTeamObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.delete.team.objective",
                SUB_MODULE_TEAM, true, 4);
        this.createPermissionOptions(deleteTeamObjModule);

        String deleteIndiObj = "prm_okr_delete_indi_obj";
        Optional<PermissionModules> deleteIndiObjModule = this.createPermissionModule(deleteIndiObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.delete.individual.objective",
                SUB_MODULE_INDIVIDUAL, true, 4);
        this.createPermissionOptions(deleteIndiObjModule);
    }

    /**
     * Single-id version of the three-pass removal: company permissions, then options, then the
     * module row for the old view module.
     */
    private void deleteOldViewObjPermissions(Long companyId) {
        String viewObj = "prm_okr_view_obj";
        this.permissionsService.deleteAllByModuleId(companyId, viewObj);
        this.permissionOptionService.deleteAllByModuleId(viewObj);
        this.permissionModulesService.delete(viewObj);
    }

    /**
     * View modules take sequence 2 in each level, between create at 1 and edit at 3.
     */
    private void createNewViewObjPermissions() {
        String viewCompanyObj = "prm_okr_view_company_obj";
        Optional<PermissionModules> viewCompanyObjModule = this.createPermissionModule(viewCompanyObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.view.company.objective",
                SUB_MODULE_COMPANY, true, 2);
        this.createPermissionOptions(viewCompanyObjModule);

        String viewTeamObj = "prm_okr_view_team_obj";
        Optional<PermissionModules> viewTeamObjModule = this.createPermissionModule(viewTeamObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.view.team.objective",
                SUB_MODULE_TEAM, true, 2);
        this.createPermissionOptions(viewTeamObjModule);

        String viewIndiObj = "prm_okr_view_indi_obj";
        Optional<PermissionModules> viewIndiObjModule = this.createPermissionModule(viewIndiObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.view.individual.objective",
                SUB_MODULE_INDIVIDUAL, true, 2);
        this.createPermissionOptions(viewIndiObjModule);
    }

    /**
     * Punch-in objective modules take sequence 5 in each level.
     */
    private void createNewPunchInObjPermissions() {
        String punchInCompanyObj = "prm_okr_punch_in_company_obj";
        Optional<PermissionModules> punchInCompanyObjModule = this.createPermissionModule(punchInCompanyObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.punchin.company.objective",
                SUB_MODULE_COMPANY, true, 5);
        this.createPermissionOptions(punchInCompanyObjModule);

        String punchInTeamObj = "prm_okr_punch_in_team_obj";
        Optional<PermissionModules> punchInTeamObjModule = this.createPermissionModule(punchInTeamObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.punchin.team.objective",
                SUB_MODULE_TEAM, true, 5);
        this.createPermissionOptions(punchInTeamObjModule);

        String punchInIndiObj = "prm_okr_punch_in_indi_obj";
        Optional<PermissionModules> punchInIndiObjModule = this.createPermissionModule(punchInIndiObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.punchin.individual.objective",
                SUB_MODULE_INDIVIDUAL, true, 5);
        this.createPermissionOptions(punchInIndiObjModule);
    }

    /**
     * Reopen objective modules take sequence 6, ahead of add-grade at 7 and close at 8.
     */
    private void createNewReopenObjPermissions() {
        String reopenCompanyObj = "prm_okr_reopen_company_obj";
        Optional<PermissionModules> reopenCompanyObjModule = this.createPermissionModule(reopenCompanyObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.reopen.company.objective",
                SUB_MODULE_COMPANY, true, 6);
        this.createPermissionOptions(reopenCompanyObjModule);

        String reopenTeamObj = "prm_okr_reopen_team_obj";
        Optional<PermissionModules> reopenTeamObjModule = this.createPermissionModule(reopenTeamObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.reopen.team.objective",
                SUB_MODULE_TEAM, true, 6);
        this.createPermissionOptions(reopenTeamObjModule);

        String reopenIndiObj = "prm_okr_reopen_indi_obj";
        Optional<PermissionModules> reopenIndiObjModule = this.createPermissionModule(reopenIndiObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.reopen.individual.objective",
                SUB_MODULE_INDIVIDUAL, true, 6);
        this.createPermissionOptions(reopenIndiObjModule);
    }

    /**
     * Create KR modules take sequence 9, the first of the KR values, which run 9 to 13 in every
     * level.
     */
    private void createNewCreateKRPermissions() {
        String companyKr = "prm_okr_create_company_kr";
        Optional<PermissionModules> companyKrModule = this.createPermissionModule(companyKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.create.company.kr",
                SUB_MODULE_COMPANY, true, 9);
        this.createPermissionOptions(companyKrModule);

        String teamKr = "prm_okr_create_team_kr";
        Optional<PermissionModules> teamKrModule = this.createPermissionModule(teamKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.create.team.kr",
                SUB_MODULE_TEAM, true, 9);
        this.createPermissionOptions(teamKrModule);

        String indiKr = "prm_okr_create_indi_kr";
        Optional<PermissionModules> indiKrModule = this.createPermissionModule(indiKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.create.individual.kr",
                SUB_MODULE_INDIVIDUAL, true, 9);
        this.createPermissionOptions(indiKrModule);
    }

    /**
     * Edit KR modules take sequence 10.
     */
    private void createNewEditKRPermissions() {
        String companyKr = "prm_okr_edit_company_kr";
        Optional<PermissionModules> companyKrModule = this.createPermissionModule(companyKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.edit.company.kr",
                SUB_MODULE_COMPANY, true, 10);
        this.createPermissionOptions(companyKrModule);

        String teamKr = "prm_okr_edit_team_kr";
        Optional<PermissionModules> teamKrModule = this.createPermissionModule(teamKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.edit.team.kr",
                SUB_MODULE_TEAM, true, 10);
        this.createPermissionOptions(teamKrModule);

        String indiKr = "prm_okr_edit_indi_kr";
        Optional<PermissionModules> indiKrModule = this.createPermissionModule(indiKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.edit.individual.kr",
                SUB_MODULE_INDIVIDUAL, true, 10);
        this.createPermissionOptions(indiKrModule);
    }

    /**
     * Delete KR modules take sequence 11.
     */
    private void createNewDeleteKRPermissions() {
        String companyKr = "prm_okr_delete_company_kr";
        Optional<PermissionModules> companyKrModule = this.createPermissionModule(companyKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.delete.company.kr",
                SUB_MODULE_COMPANY, true, 11);
        this.createPermissionOptions(companyKrModule);

        String teamKr = "prm_okr_delete_team_kr";
        Optional<PermissionModules> teamKrModule = this.createPermissionModule(teamKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.delete.team.kr",
                SUB_MODULE_TEAM, true, 11);
        this.createPermissionOptions(teamKrModule);

        String indiKr = "prm_okr_delete_indi_kr";
        Optional<PermissionModules> indiKrModule = this.createPermissionModule(indiKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.delete.individual.kr",
                SUB_MODULE_INDIVIDUAL, true, 11);
        this.createPermissionOptions(indiKrModule);
    }

    /**
     * Punch-in KR modules take sequence 12, just below KR action at 13.
     */
    private void createNewPunchInKRPermissions() {
        String companyKr = "prm_okr_punch_in_company_kr";
        Optional<PermissionModules> companyKrModule = this.createPermissionModule(companyKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.punchin.company.kr",
                SUB_MODULE_COMPANY, true, 12);
        this.createPermissionOptions(companyKrModule);

        String teamKr = "prm_okr_punch_in_team_kr";
        Optional<PermissionModules> teamKrModule = this.createPermissionModule(teamKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.punchin.team.kr",
                SUB_MODULE_TEAM, true, 12);
        this.createPermissionOptions(teamKrModule);

        String indiKr = "prm_okr_punch_in_indi_kr";
        Optional<PermissionModules> indiKrModule = this.createPermissionModule(indiKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.punchin.individual.kr",
                SUB_MODULE_INDIVIDUAL, true, 12);
        this.createPermissionOptions(indiKrModule);
    }

    /**
     * Create comment is built with canEdit false, sequence 2 and no options. Edit and delete
     * comment take generic sequences 3 and 4, each with two options.
     */
    private void createNewCommentPermissions() {
        this.createPermissionModule("prm_okr_create_comment", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.create.comment",
                SUB_MODULE_GENERIC, false, 2);

        String editComment = "prm_okr_edit_comment";
        Optional<PermissionModules> editCommentModule = this.createPermissionModule(editComment, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.edit.comment",
                SUB_MODULE_GENERIC, true, 3);
        this.createPermissionOptions(editCommentModule);

        String deleteComment = "prm_okr_delete_comment";
        Optional<PermissionModules> deleteCommentModule = this.createPermissionModule(deleteComment, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.delete.comment",
                SUB_MODULE_GENERIC, true, 4);
        this.createPermissionOptions(deleteCommentModule);
    }

    /**
     * Create attachment is built with canEdit false, sequence 5 and no options; delete attachment
     * follows at 6 with two options.
     */
    private void createNewAttachmentPermissions() {
        this.createPermissionModule("prm_okr_create_attach", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.create.attachment",
                SUB_MODULE_GENERIC, false, 5);

        String deleteAttachment = "prm_okr_delete_attach";
        Optional<PermissionModules> deleteAttachmentModule = this.createPermissionModule(deleteAttachment, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.delete.attachment",
                SUB_MODULE_GENERIC, true, 6);
        this.createPermissionOptions(deleteAttachmentModule);
    }

    /**
     * One generic module at sequence 7, between delete attachment at 6 and edit grades at 8.
     */
    private void createNewKrReminderPermissions() {
        String krReminder = "prm_okr_manage_kr_reminders";
        Optional<PermissionModules> krReminderModule = this.createPermissionModule(krReminder, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.manage.kr.reminders",
                SUB_MODULE_GENERIC, true, 7);
        this.createPermissionOptions(krReminderModule);
    }

    /**
     * One KR action module per level, each with KR-based and objective-based options from the
     * switch.
     */
    private void createNewKRActionPermissions() {
        String companyKr = "prm_okr_add_delete_company_kr_action";
        Optional<PermissionModules> companyKrModule = this.createPermissionModule(companyKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.add.delete.company.kr.action",
                SUB_MODULE_COMPANY, true, 13);
        this.createPermissionOptions(companyKrModule);

        String teamKr = "prm_okr_add_delete_team_kr_action";
        Optional<PermissionModules> teamKrModule = this.createPermissionModule(teamKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.add.delete.team.kr.action",
                SUB_MODULE_TEAM, true, 13);
        this.createPermissionOptions(teamKrModule);

        String indiKr = "prm_okr_add_delete_indi_kr_action";
        Optional<PermissionModules> indiKrModule = this.createPermissionModule(indiKr, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.add.delete.individual.kr.action",
                SUB_MODULE_INDIVIDUAL, true, 13);
        this.createPermissionOptions(indiKrModule);
    }

    /**
     * Close objective modules take sequence 8 in each level.
     */
    private void createNewAbandonCloseCFPermissions() {
        String companyObj = "prm_okr_close_company_obj";
        Optional<PermissionModules> companyObjModule = this.createPermissionModule(companyObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.close.company.objective",
                SUB_MODULE_COMPANY, true, 8);
        this.createPermissionOptions(companyObjModule);

        String teamObj = "prm_okr_close_team_obj";
        Optional<PermissionModules> teamObjModule = this.createPermissionModule(teamObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.close.team.objective",
                SUB_MODULE_TEAM, true, 8);
        this.createPermissionOptions(teamObjModule);

        String indiObj = "prm_okr_close_indi_obj";
        Optional<PermissionModules> indiObjModule = this.createPermissionModule(indiObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.close.individual.objective",
                SUB_MODULE_INDIVIDUAL, true, 8);
        this.createPermissionOptions(indiObjModule);
    }

    /**
     * Generic sequence 1 goes to this module; the generic modules then run create comment 2, edit
     * comment 3, delete comment 4, create attachment 5, delete attachment 6, reminders 7 and edit
     * grades 8.
     */
    private void updateOkrSettingPermission() {
        String okrSetting = "prm_okr_manage_setting";
        PermissionModulesVo vo = new PermissionModulesVo(okrSetting, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.manage.setting",
                SUB_MODULE_GENERIC, true, 1);
        // Unlike the builders, this sends every attribute again through update, so the module's
        // name, sub-module, canEdit and sequence are set on every run rather than kept from an
        // earlier one.
        this.permissionModulesService.update(vo);
    }

    /**
     * Add-grade modules take sequence 7 in each level, just ahead of close at 8.
     */
    private void createNewAddGradeObjPermissions() {
        String gradeCompanyObj = "prm_okr_add_company_obj_grades";
        Optional<PermissionModules> gradeCompanyObjModule = this.createPermissionModule(gradeCompanyObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.add.grade.company.objective",
                SUB_MODULE_COMPANY, true, 7);
        this.createPermissionOptions(gradeCompanyObjModule);

        String gradeTeamObj = "prm_okr_add_team_obj_grades";
        Optional<PermissionModules> gradeTeamObjModule = this.createPermissionModule(gradeTeamObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.add.grade.team.objective",
                SUB_MODULE_TEAM, true, 7);
        this.createPermissionOptions(gradeTeamObjModule);

        String gradeIndiObj = "prm_okr_add_indi_obj_grades";
        Optional<PermissionModules> gradeIndiObjModule = this.createPermissionModule(gradeIndiObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.add.grade.individual.objective",
                SUB_MODULE_INDIVIDUAL, true, 7);
        this.createPermissionOptions(gradeIndiObjModule);
    }

    /**
     * Grade editing is a single generic module at sequence 8, the last generic value, and gets two
     * options from the switch.
     */
    private void createNewEditGradeObjPermissions() {
        String gradeObj = "prm_okr_edit_obj_grades";
        Optional<PermissionModules> gradeObjModule = this.createPermissionModule(gradeObj, MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.okr.edit.grades",
                SUB_MODULE_GENERIC, true, 8);
        this.createPermissionOptions(gradeObjModule);
    }

    /**
     * Unlike the other delete steps, this one takes no company id and passes null to
     * deleteAllByModuleId. It makes no option-service call; only the permission rows and the
     * module row are targeted.
     */
    private void deleteOldShowMenuPermission() {
        String showMenu = "prm_okr_show_menu";
        this.permissionsService.deleteAllByModuleId(null, showMenu);
        this.permissionModulesService.delete(showMenu);
    }
}
