/*
 * Seeds a company with its feedback defaults: four tags, nine labels, three settings, and two
 * feedback permission modules with per-role grants. The single public entry point runs the four
 * private steps in a fixed order. Each step builds value objects from localized text or fixed
 * values and passes them to the matching service's create or save method. Between calls the class
 * holds only its injected services, so each run hands a new set of records to those services for
 * the given company. Only the permission modules are looked up first and reused when they already
 * exist.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.service.FeedbackInitialSetupService;
import com.lantetia.apps.service.FeedbackTagService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.feedback.FeedbackTagVo;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionsVo;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FeedbackInitialSetupServiceImpl implements FeedbackInitialSetupService {

    private final I18n i18n;
    private final FeedbackTagService feedbackTagService;
    private final LabelService labelService;
    private final SettingService settingService;
    private final PermissionModulesService permissionModulesService;
    private final RoleService roleService;
    private final PermissionsService permissionsService;
    private final JiraService jiraService;
    private final UserService userService;
    private static Logger logger = LoggerFactory.getLogger(FeedbackInitialSetupServiceImpl.class);

    @Inject
    public FeedbackInitialSetupServiceImpl(I18n i18n, FeedbackTagService feedbackTagService, LabelService labelService,
                                           SettingService settingService, PermissionModulesService permissionModulesService,
                                           RoleService roleService, PermissionsService permissionsService,
                                           JiraService jiraService, UserService userService) {
        this.i18n = i18n;
        this.feedbackTagService = feedbackTagService;
        this.labelService = labelService;
        this.settingService = settingService;
        this.permissionModulesService = permissionModulesService;
        this.roleService = roleService;
        this.permissionsService = permissionsService;
        this.jiraService = jiraService;
        this.userService = userService;
    }

    /**
     * Runs tags, labels, settings and permissions in that order. No step checks what an earlier
     * one returned, and if any call throws, the remaining steps for this company do not run.
     */
    @Override
    public void initSetup(Long companyId) {
        this.addDefaultTags(companyId);
        this.addDefaultLabels(companyId);
        this.addDefaultSettings(companyId);
        this.addDefaultPermissions(companyId);
    }

    /**
     * Each tag takes its name, description and colour code from message keys ending first to
     * fourth. The numeric argument 1 to 4 follows the same sequence, and the final flag is true
     * for all four.
     */
    private void addDefaultTags(Long companyId) {
        FeedbackTagVo feedbackTagVo = new FeedbackTagVo(companyId,
                i18n.getText("com.lantetia.apps.feedback.tag.name.first"),
                i18n.getText("com.lantetia.apps.feedback.tag.description.first"),
                1,
                i18n.getText("com.lantetia.apps.feedback.tag.colorCode.first"), true);
        feedbackTagService.create(companyId, feedbackTagVo);

        feedbackTagVo = new FeedbackTagVo(companyId,
                i18n.getText("com.lantetia.apps.feedback.tag.name.second"),
                i18n.getText("com.lantetia.apps.feedback.tag.description.second"),
                2,
                i18n.getText("com.lantetia.apps.feedback.tag.colorCode.second"), true);
        feedbackTagService.create(companyId, feedbackTagVo);

        feedbackTagVo = new FeedbackTagVo(companyId,
                i18n.getText("com.lantetia.apps.feedback.tag.name.third"),
                i18n.getText("com.lantetia.apps.feedback.tag.description.third"),
                3,
                i18n.getText("com.lantetia.apps.feedback.tag.colorCode.third"), true);
        feedbackTagService.create(companyId, feedbackTagVo);

        feedbackTagVo = new FeedbackTagVo(companyId,
                i18n.getText("com.lantetia.apps.feedback.tag.name.fourth"),
                i18n.getText("com.lantetia.apps.feedback.tag.description.fourth"),
                4,
                i18n.getText("com.lantetia.apps.feedback.tag.colorCode.fourth"), true);
        feedbackTagService.create(companyId, feedbackTagVo);
    }

    /**
     * Creates nine labels of type FEEDBACK_LABEL, each named from a localized key and with the
     * boolean flag false. The key suffixes are used as spelled here (forth, eight, nine), so the
     * message bundle must define exactly those keys.
     */
    private void addDefaultLabels(Long companyId) {
        LabelVo labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.first"),
                Label.FEEDBACK_LABEL, false);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.second"),
                Label.FEEDBACK_LABEL, false);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.third"),
                Label.FEEDBACK_LABEL, false);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.forth"),
                Label.FEEDBACK_LABEL, false);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.fifth"),
                Label.FEEDBACK_LABEL, false);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.sixth"),
                Label.FEEDBACK_LABEL, false);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.seventh"),
                Label.FEEDBACK_LABEL, false);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.eight"),
                Label.FEEDBACK_LABEL, false);
        labelService.create(companyId, labelVo);

        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.nine"),
                Label.FEEDBACK_LABEL, false);
        labelService.create(companyId, labelVo);
    }

    /**
     * Setting values are passed as strings, so anything reading them must parse "false", "1" and
     * "true" back into their types. The company id goes both to save and into each value object.
     */
    private void addDefaultSettings(Long companyId) {
        SettingVo settingVo = new SettingVo(companyId,
                SettingsEnum.CREATE_FEEDBACK_LABEL.getSetting(), "false");
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId,
                SettingsEnum.FEEDBACK_DEFAULT_VISIBILITY.getSetting(), "1");
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId,
                SettingsEnum.FEEDBACK_ENABLED.getSetting(), "true");
        settingService.save(companyId, settingVo);
    }

    /**
     * Makes sure the two feedback permission modules exist, then records a yes/no permission on
     * both for each of the company's roles.
     */
    private void addDefaultPermissions(Long companyId) {

        // Starts as an empty response. It is either filled with the existing module or replaced by
        // the response from create, so the role loop reads the module from one place whichever
        // branch ran.
        ServiceResponse<PermissionModules> manageFeedResponse = ServiceResponse.createInstance();
        PermissionModulesVo manageFeedVo = new PermissionModulesVo("prm_feed_manage",
                "com.lantetia.apps.core.permissions.module.feedback",
                "com.lantetia.apps.core.permissions.feature.feedback.manage",
                "com.lantetia.apps.core.permissions.submodule.generic", true, 2);
        // findById takes only the module id, not the company. A module created during one
        // company's setup is therefore found and reused by every later setup instead of being
        // created again.
        Optional<PermissionModules> manageFeed = this.permissionModulesService.findById(manageFeedVo.getId());
        if (manageFeed.isPresent()) {
            manageFeedResponse.setInstance(manageFeed.get());
        } else {
            manageFeedResponse = this.permissionModulesService.create(manageFeedVo);
        }

        ServiceResponse<PermissionModules> showFeedMenuResponse = ServiceResponse.createInstance();
        PermissionModulesVo showFeedMenuVo = new PermissionModulesVo("prm_feed_show_menu",
                "com.lantetia.apps.core.permissions.module.feedback",
                "com.lantetia.apps.core.permissions.feature.feedback.show.menu",
                "com.lantetia.apps.core.permissions.submodule.generic", true, 1);
        // Same find-or-create step for the menu-visibility module.
        Optional<PermissionModules> showFeedMenu = this.permissionModulesService.findById(showFeedMenuVo.getId());
        if (showFeedMenu.isPresent()) {
            showFeedMenuResponse.setInstance(showFeedMenu.get());
        } else {
            showFeedMenuResponse = this.permissionModulesService.create(showFeedMenuVo);
        }


        // Roles must already exist for the company at this point. An empty list leaves both
        // modules without any role permissions.
        List<Role> roles = roleService.findAll(companyId);

        userService.findByCompanyId(companyId);

        // Each role except NO_ACCESS gets two permission records, one per module. NO_ACCESS gets
        // none.
        for (Role role : roles) {
            if ("NO_ACCESS".equals(role.getName())) {
                continue;
            }

            // Role names are compared with String.equals, so the matching is case-sensitive.
            PermissionsVo manageFeedCreatePermVo = new PermissionsVo();
            manageFeedCreatePermVo.setRole(role);
            manageFeedCreatePermVo.setPermModule(manageFeedResponse.getInstance());
            // user and company OKR roles cannot manage feedback; HR and super admins can
            if ("USER".equals(role.getName()) ||
                    "COMPANY_OKR".equals(role.getName())) {
                manageFeedCreatePermVo.setPermission(false);
            } else if ("HR_ADMIN".equals(role.getName()) ||
                    "SUPER_ADMIN".equals(role.getName())) {
                manageFeedCreatePermVo.setPermission(true);
            }

            // A role whose name matches none of the four checked names reaches this call without
            // setPermission having been called. It keeps whatever value a new PermissionsVo starts
            // with.
            permissionsService.create(companyId, manageFeedCreatePermVo);

            PermissionsVo showFeedMenuPermVo = new PermissionsVo();
            showFeedMenuPermVo.setRole(role);
            showFeedMenuPermVo.setPermModule(showFeedMenuResponse.getInstance());
            // Worked cases: USER gets manage false and show-menu true, HR_ADMIN gets true for
            // both, and any other role except NO_ACCESS has neither setter called.
            if ("USER".equals(role.getName()) ||
                    "HR_ADMIN".equals(role.getName()) ||
                    "SUPER_ADMIN".equals(role.getName()) ||
                    "COMPANY_OKR".equals((role.getName()))) {
                showFeedMenuPermVo.setPermission(true);
            }

            permissionsService.create(companyId, showFeedMenuPermVo);
        }

    }

}
