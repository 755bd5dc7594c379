/*
 * Upgrade task for version 107 that makes sure four feedback permission modules exist and that
 * each carries a direct-manager option and an indirect-manager option. upgrade runs four create
 * methods in a fixed order. Each one calls createPermissionModule, which reuses a module found by
 * id or creates it. The result goes to createPermissionOptions, which picks option ids by the
 * module's id and creates each option only if its id is not stored yet. Because every create is
 * preceded by a lookup, running the task again adds nothing already present.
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
 * Creates the feedback view, edit, delete and edit sharing permission modules
 * if missing, and adds the direct manager and indirect manager options to each.
 */
@Component
public class FeedbackServerUpgrade007 extends UpgradeTask {

    /**
     * Returned by getUpgradeVersion; built from 107, the same number the completion log names.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(107);
    private final PermissionOptionService permissionOptionService;
    private final PermissionModulesService permissionModulesService;
    private Logger logger = LoggerFactory.getLogger(FeedbackServerUpgrade007.class);
    /**
     * Concatenates to one module name shared by all four modules created here.
     */
    private static final String MODULE_NAME = "com.lantetia.apps.core.permissions.module"+ ".feedback";
    /**
     * Name key given to each module's direct-manager option; the indirect-manager option below
     * uses option 35 the same way.
     */
    private static final String WHEN_ABOUT_USER_DIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.34";
    private static final String WHEN_ABOUT_USER_INDIRECT_MANAGER = "com.lantetia.apps.core.permissions.option.35";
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
        createNewViewFeedbackPermissions();
        createNewEditFeedbackPermissions();
        createNewDeleteFeedbackPermissions();
        createNewEditFeedbackSharingPermissions();
        logger.error("Upgrade VERSION_107 is executed");
    }

    /**
     * An existing option with this id is left untouched, even if its module, name or sequence
     * differ from the arguments.
     */
    private void createPermissionOption(String optionId, PermissionModules module, String optionName, int sequence) {
        Optional<PermissionOption> permOptionOpt = permissionOptionService.findById(optionId);
        if (!permOptionOpt.isPresent()) {
            PermissionOptionVo vo = new PermissionOptionVo(optionId, module, optionName, sequence);
            permissionOptionService.create(vo);
        }
    }

    /**
     * An empty Optional creates no options. A module id matching no case falls to default and also
     * creates none.
     */
    private void createPermissionOptions(Optional<PermissionModules> moduleOpt) {
        if (moduleOpt.isPresent()) {
            PermissionModules module = moduleOpt.get();
            switch (module.getId()) {
            case "prm_feed_give_view":
                createPermissionOption("prm_feed_give_view_for_about_user_direct_manager", module,
                        WHEN_ABOUT_USER_DIRECT_MANAGER, 4);
                createPermissionOption("prm_feed_give_view_for_about_user_indirect_manager", module,
                        WHEN_ABOUT_USER_INDIRECT_MANAGER, 5);
                break;
            case "prm_feed_give_edit":
                createPermissionOption("prm_feed_give_edit_for_about_user_direct_manager", module,
                        WHEN_ABOUT_USER_DIRECT_MANAGER, 4);
                createPermissionOption("prm_feed_give_edit_for_about_user_indirect_manager", module,
                        WHEN_ABOUT_USER_INDIRECT_MANAGER, 5);
                break;
            case "prm_feed_give_delete":
                createPermissionOption("prm_feed_give_delete_for_about_user_direct_manager", module,
                        WHEN_ABOUT_USER_DIRECT_MANAGER, 4);
                createPermissionOption("prm_feed_give_delete_for_about_user_indirect_manager", module,
                        WHEN_ABOUT_USER_INDIRECT_MANAGER, 5);
                break;
            // The edit sharing options take sequences 5 and 6, one higher than the 4 and 5 used by
            // the other three modules.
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
     * When the module exists, it is returned as found and the other arguments are ignored. All
     * four callers pass canEdit as true.
     */
    private Optional<PermissionModules> createPermissionModule(String moduleId, String moduleName, String permName,
            String subModuleName, boolean canEdit, int sequence) {
        Optional<PermissionModules> permModuleOpt = permissionModulesService.findById(moduleId);
        if (!permModuleOpt.isPresent()) {
            PermissionModulesVo permModuleVo = new PermissionModulesVo(moduleId, moduleName, permName, subModuleName,
                    canEdit, sequence);
            ServiceResponse<PermissionModules> response = permissionModulesService.create(permModuleVo);
            // ofNullable turns a response without an instance into an empty Optional, so
            // createPermissionOptions then adds no options for this module.
            permModuleOpt = Optional.ofNullable(response.getInstance());
        }
        return permModuleOpt;
    }

    /**
     * View module gets sequence 2; edit, edit sharing and delete follow with 3, 4 and 5, though
     * they are created in a different order.
     */
    private void createNewViewFeedbackPermissions() {
        Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_view",
                MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.view", SUB_MODULE_FEEDBACK, true, 2);
        createPermissionOptions(feedbackModule);
    }

    private void createNewEditFeedbackPermissions() {
        Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_edit",
                MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.edit", SUB_MODULE_FEEDBACK, true, 3);
        createPermissionOptions(feedbackModule);
    }

    private void createNewDeleteFeedbackPermissions() {
        Optional<PermissionModules> feedbackModule = createPermissionModule("prm_feed_give_delete",
                MODULE_NAME, "com.lantetia.apps.core.permissions.feature.feedback.delete", SUB_MODULE_FEEDBACK, true, 5);
        createPermissionOptions(feedbackModule);
    }

    /**
     * Created last but given sequence 4, between edit (3) and delete (5); its feature key ends in
     * visibility, not edit sharing.
     */
    private void createNewEditFeedbackSharingPermissions() {
        Optional<PermissionModules> feedbackModule = createPermissionModule(
                "prm_feed_give_edit_sharing", MODULE_NAME,
                "com.lantetia.apps.core.permissions.feature.feedback.visibility", SUB_MODULE_FEEDBACK, true, 4);
        createPermissionOptions(feedbackModule);
    }
}
