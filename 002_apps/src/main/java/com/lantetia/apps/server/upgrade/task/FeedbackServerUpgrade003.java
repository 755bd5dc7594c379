/*
 * Rebuilds the feedback permission modules for upgrade version 45. For each of eight module ids,
 * upgrade first removes that company's permissions for the id, then the id's options and the
 * module row. It then recreates the module through createPermissionModule and its options through
 * createPermissionOptions, which picks the option set by module id. Delete and create are paired
 * per module and run one module at a time. Last, the two generic settings modules are overwritten
 * in place instead of deleted. The three injected services are the only state the methods share.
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
 * Spring component whose dependencies all come through the injected constructor; getUpgradeVersion
 * always reports the version held in uv.
 */
@Component
public class FeedbackServerUpgrade003 extends UpgradeTask{
    
    /**
     * Version reported by getUpgradeVersion; set once to 45 and never reassigned.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(45);
    private final PermissionOptionService permissionOptionService;
    private final PermissionsService permissionsService;
    private final PermissionModulesService permissionModulesService;
    private Logger logger = LoggerFactory.getLogger(FeedbackServerUpgrade003.class);
    /**
     * Module name given to every module this task creates or updates, so all of them carry the
     * same module key and differ only in id, feature key, sub-module and sequence.
     */
    private static final String MODULE_NAME = "com.lantetia.apps.core.permissions.module.feedback";
    /**
     * Option name keys stored on each created option; one key can serve several modules, e.g.
     * ALWAYS is option 1 of give view, give edit, give delete, give edit sharing, request view and
     * request delete.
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
     * Give-feedback modules go under SUB_MODULE_FEEDBACK and request modules under
     * SUB_MODULE_REQUEST; only the two settings modules in updateSettingPermissions use
     * SUB_MODULE_GENERIC.
     */
    private static final String SUB_MODULE_GENERIC = "com.lantetia.apps.core.permissions.submodule.generic";
    private static final String SUB_MODULE_FEEDBACK = "com.lantetia.apps.core.permissions.submodule.feedback";
    private static final String SUB_MODULE_REQUEST = "com.lantetia.apps.core.permissions.submodule.request";

    @Inject
    public FeedbackServerUpgrade003(PermissionOptionService permissionOptionService, PermissionsService permissionsService, PermissionModulesService permissionModulesService) {
        this.permissionOptionService = permissionOptionService;
        this.permissionsService = permissionsService;
        this.permissionModulesService = permissionModulesService;
    }


    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    /**
     * The mv argument is not read. companyId only narrows the permission deletes; options and
     * modules are deleted and created with no company. Each delete runs right before its matching
     * create, so once the old options are gone, the id lookups in createPermissionOption miss and
     * every option is inserted with its new name and sequence.
     */
    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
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
        // Runs after all eight rebuilds and touches only the two settings modules, which none of
        // the deletes above remove.
        updateSettingPermissions();
        // Reached only when none of the earlier service calls threw.
        logger.error("Upgrade VERSION_45 is executed");
    }
    
    /**
     * Looks the module up by id and creates it only when absent. An existing row is returned
     * unchanged even if its name, sub-module or sequence differ from the arguments. Returns an
     * empty Optional when the create response carries no instance, and createPermissionOptions
     * then creates nothing.
     */
    private Optional<PermissionModules> createPermissionModule(String moduleId, String moduleName, String permName, String subModuleName, boolean canEdit, int sequence){
        Optional<PermissionModules> permModuleOpt = permissionModulesService.findById(moduleId);
        if(!permModuleOpt.isPresent()) {
            PermissionModulesVo permModuleVo = new PermissionModulesVo(moduleId, moduleName, permName, subModuleName, canEdit, sequence);
            ServiceResponse<PermissionModules> response = permissionModulesService.create(permModuleVo);
            // ofNullable turns a create response with a null instance into an empty Optional
            // instead of throwing.
            permModuleOpt = Optional.ofNullable(response.getInstance());
        }
        return permModuleOpt;
    }
    
    /**
     * Picks the option set by the module's id; an empty Optional, or an id with no case below,
     * creates nothing. Sequences start at 1 within each module and set each option's position
     * there. For example, prm_feed_give_view gets ALWAYS at 1, WHEN_CREATOR at 2 and WHEN_SHARED
     * at 3.
     */
    private void createPermissionOptions(Optional<PermissionModules> moduleOpt){
        if(moduleOpt.isPresent()) {
            PermissionModules module = moduleOpt.get();
            switch(module.getId()) {
            // The two create modules take FOR_* keys, while the view, edit, delete and sharing
            // modules take ALWAYS or WHEN_* keys.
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
                
            // This is the only give module with a fourth option; WHEN_RECEIVER sits at 3 and
            // pushes WHEN_SHARED to 4.
            case "prm_feed_give_edit_sharing":
                createPermissionOption("prm_feed_give_edit_sharing_for_any", module, ALWAYS, 1);
                createPermissionOption("prm_feed_give_edit_sharing_for_creator", module, WHEN_CREATOR, 2);
                createPermissionOption("prm_feed_give_edit_sharing_for_receiver", module, WHEN_RECEIVER, 3);
                createPermissionOption("prm_feed_give_edit_shar_for_shared", module, WHEN_SHARED, 4);
                break;
                
            // The request-create set has five options and puts FOR_SELF at 2, where give-create
            // puts FOR_DIRECT_MANAGER. It has no FOR_INDIRECT_MANAGER entry.
            case "prm_feed_req_create":
                createPermissionOption("prm_feed_req_create_for_any", module, FOR_ANY_USER, 1);
                createPermissionOption("prm_feed_req_create_for_creator", module, FOR_SELF, 2);
                createPermissionOption("prm_feed_req_create_for_direct_reports", module, FOR_DIRECT_REPORTS, 3);
                createPermissionOption("prm_feed_req_create_for_indirect_reports", module, FOR_INDIRECT_REPORTS, 4);
                createPermissionOption("prm_feed_req_create_for_team_member", module, FOR_TEAM_MEMBERS, 5);
                break;
                
            // Request view takes the request-specific WHEN_REQUEST_* keys.
            case "prm_feed_req_view":
                createPermissionOption("prm_feed_req_view_for_any", module, ALWAYS, 1);
                createPermissionOption("prm_feed_req_view_for_creator", module, WHEN_REQUEST_CREATOR, 2);
                createPermissionOption("prm_feed_req_view_for_req_receiver", module, WHEN_REQUEST_RECEIVER, 3);
                break;

            case "prm_feed_req_delete":
                createPermissionOption("prm_feed_req_delete_for_any", module, ALWAYS, 1);
                createPermissionOption("prm_feed_req_delete_for_creator", module, WHEN_CREATOR, 2);
                break;
            }
        }
    }
    
    /**
     * Inserts the option only when no option with this id exists. The create response is not read,
     * so this method reports nothing back whether or not the insert succeeded.
     */
    private void createPermissionOption(String optionId, PermissionModules module, String optionName, int sequence){
        Optional<PermissionOption> permOptionOpt = permissionOptionService.findById(optionId);
        if(!permOptionOpt.isPresent()) {
            PermissionOptionVo vo = new PermissionOptionVo(optionId,module,optionName,sequence);
            permissionOptionService.create(vo);
        }
    }
    
    /**
     * Clears one module id at three levels in a fixed order: the company's permission rows, then
     * all options of the module, then the module row. The other delete methods repeat this pattern
     * with their own id.
     */
    private void deleteOldGiveFeedbackPermissions(Long companyId) {
        permissionsService.deleteAllByModuleId(companyId, "prm_feed_give_create");
        permissionOptionService.deleteAllByModuleId("prm_feed_give_create");
        permissionModulesService.delete("prm_feed_give_create");
    }
    
    /**
     * Recreates give-create at sequence 1 in the feedback sub-module with canEdit true, then adds
     * its six options.
     */
    private void createNewGiveFeedbackPermissions(){
        Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_create", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.give", SUB_MODULE_FEEDBACK, true, 1);
        createPermissionOptions(feedbackModule);
    }
    
    private void deleteOldViewFeedbackPermissions(Long companyId) {
        permissionsService.deleteAllByModuleId(companyId, "prm_feed_give_view");
        permissionOptionService.deleteAllByModuleId("prm_feed_give_view");
        permissionModulesService.delete("prm_feed_give_view");
    }
    
    private void createNewViewFeedbackPermissions(){
        // Sequence 2 in the feedback sub-module; edit follows at 3.
        Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_view", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.view", SUB_MODULE_FEEDBACK, true, 2);
        createPermissionOptions(feedbackModule);
    }
    
    private void deleteOldEditFeedbackPermissions(Long companyId) {
        permissionsService.deleteAllByModuleId(companyId, "prm_feed_give_edit");
        permissionOptionService.deleteAllByModuleId("prm_feed_give_edit");
        permissionModulesService.delete("prm_feed_give_edit");
    }
    
    private void createNewEditFeedbackPermissions(){
        Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_edit", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.edit", SUB_MODULE_FEEDBACK, true, 3);
        createPermissionOptions(feedbackModule);
    }

    private void deleteOldDeleteFeedbackPermissions(Long companyId) {
        permissionsService.deleteAllByModuleId(companyId, "prm_feed_give_delete");
        permissionOptionService.deleteAllByModuleId("prm_feed_give_delete");
        permissionModulesService.delete("prm_feed_give_delete");
    }
    
    private void createNewDeleteFeedbackPermissions(){
        // Delete takes sequence 5 and edit sharing takes 4, so in the feedback sub-module the
        // order is create 1, view 2, edit 3, sharing 4, delete 5.
        Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_delete", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.delete", SUB_MODULE_FEEDBACK, true, 5);
        createPermissionOptions(feedbackModule);
    }
    
    private void deleteOldEditFeedbackSharingPermissions(Long companyId) {
        permissionsService.deleteAllByModuleId(companyId, "prm_feed_give_edit_sharing");
        permissionOptionService.deleteAllByModuleId("prm_feed_give_edit_sharing");
        permissionModulesService.delete("prm_feed_give_edit_sharing");
    }
    
    private void createNewEditFeedbackSharingPermissions(){
        Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_edit_sharing", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.visibility", SUB_MODULE_FEEDBACK, true, 4);
        createPermissionOptions(feedbackModule);
    }

    private void deleteOldRequestFeedbackPermissions(Long companyId) {
        permissionsService.deleteAllByModuleId(companyId, "prm_feed_req_create");
        permissionOptionService.deleteAllByModuleId("prm_feed_req_create");
        permissionModulesService.delete("prm_feed_req_create");
    }
    
    private void createNewRequestFeedbackPermissions(){
        // Sequences restart at 1 in SUB_MODULE_REQUEST: request create 1, view 2 and delete 3.
        Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_req_create", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.request", SUB_MODULE_REQUEST, true, 1);
        createPermissionOptions(feedbackModule);
    }
    
    private void deleteOldViewFeedbackRequestPermissions(Long companyId) {
        permissionsService.deleteAllByModuleId(companyId, "prm_feed_req_view");
        permissionOptionService.deleteAllByModuleId("prm_feed_req_view");
        permissionModulesService.delete("prm_feed_req_view");
    }
    
    private void createNewViewFeedbackRequestPermissions(){
        Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_req_view", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.req.view", SUB_MODULE_REQUEST, true, 2);
        createPermissionOptions(feedbackModule);
    }
    
    private void deleteOldDeleteFeedbackRequestPermissions(Long companyId) {
        permissionsService.deleteAllByModuleId(companyId, "prm_feed_req_delete");
        permissionOptionService.deleteAllByModuleId("prm_feed_req_delete");
        permissionModulesService.delete("prm_feed_req_delete");
    }
    
    private void createNewDeleteFeedbackRequestPermissions(){
        Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_req_delete", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.req.delete", SUB_MODULE_REQUEST, true, 3);
        createPermissionOptions(feedbackModule);
    }
    
    /**
     * Overwrites the two settings modules through update instead of find-then-create, so they are
     * neither deleted nor checked for existence first. In the generic sub-module, show-menu takes
     * sequence 1 and manage-setting takes 2.
     */
    private void updateSettingPermissions(){
        PermissionModulesVo manageFeedback = new PermissionModulesVo("prm_feed_manage", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.manage.setting", SUB_MODULE_GENERIC, true, 2);
        permissionModulesService.update(manageFeedback);
        
        PermissionModulesVo showFeedbackMenu = new PermissionModulesVo("prm_feed_show_menu", MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.show.menu", SUB_MODULE_GENERIC, true, 1);
        permissionModulesService.update(showFeedbackMenu);
    }
    
}
