/*
 * Seeds a company with default feedback data. It creates four tags, nine feedback labels and three
 * settings, then two permission modules with one permission row per role for each module.
 * initSetup runs the steps in a fixed order, and each step takes only the company id. Tag and
 * label names, descriptions and colour codes are read through i18n at seeding time, so the stored
 * text depends on the locale active then. Permission modules are looked up by a fixed id with no
 * company and are created only if absent. Tags, labels, settings and permission rows are created
 * here with no existence check.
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

/**
 * Spring component with one public entry point, initSetup; every collaborator comes in through the
 * constructor and is held in a final field.
 */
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
    public FeedbackInitialSetupServiceImpl(I18n i18n,
                                           FeedbackTagService feedbackTagService,
                                           LabelService labelService,
                                           SettingService settingService,
                                           PermissionModulesService permissionModulesService,
                                           RoleService roleService,
                                           PermissionsService permissionsService, JiraService jiraService, UserService userService) {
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
     * Runs the four seeding steps in order and passes the same companyId to each. The permission
     * step uses none of the tags, labels or settings created before it.
     */
    @Override
    public void initSetup(final Long companyId) {
        addDefaultTags(companyId);
        addDefaultLabels(companyId);
        addDefaultSettings(companyId);
        addDefaultPermissions(companyId);
    }

    /**
     * Creates four tags, each built from the i18n keys ending in first to fourth. The explicit
     * order value 1 to 4 matches that suffix, and Boolean.TRUE is passed as the last argument to
     * all four.
     */
    private void addDefaultTags(Long companyId) {
        FeedbackTagVo feedbackTagVo = new FeedbackTagVo(companyId,
                i18n.getText("com.lantetia.apps.feedback.tag.name.first"),
                i18n.getText("com.lantetia.apps.feedback.tag.description.first"),
                Integer.valueOf(1),
                i18n.getText("com.lantetia.apps.feedback.tag.colorCode.first"),
                Boolean.TRUE);
        // The variable is reassigned to a new FeedbackTagVo after each create, so every create
        // call gets its own object rather than a mutated earlier one.
        feedbackTagService.create(companyId, feedbackTagVo);
        feedbackTagVo = new FeedbackTagVo(companyId,
                i18n.getText("com.lantetia.apps.feedback.tag.name.second"),
                i18n.getText("com.lantetia.apps.feedback.tag.description.second"),
                Integer.valueOf(2),
                i18n.getText("com.lantetia.apps.feedback.tag.colorCode.second"),
                Boolean.TRUE);
        feedbackTagService.create(companyId, feedbackTagVo);
        feedbackTagVo = new FeedbackTagVo(companyId,
                i18n.getText("com.lantetia.apps.feedback.tag.name.third"),
                i18n.getText("com.lantetia.apps.feedback.tag.description.third"),
                Integer.valueOf(3),
                i18n.getText("com.lantetia.apps.feedback.tag.colorCode.third"),
                Boolean.TRUE);
        feedbackTagService.create(companyId, feedbackTagVo);
        feedbackTagVo = new FeedbackTagVo(companyId,
                i18n.getText("com.lantetia.apps.feedback.tag.name.fourth"),
                i18n.getText("com.lantetia.apps.feedback.tag.description.fourth"),
                Integer.valueOf(4),
                i18n.getText("com.lantetia.apps.feedback.tag.colorCode.fourth"),
                Boolean.TRUE);
        feedbackTagService.create(companyId, feedbackTagVo);
    }

    /**
     * Creates nine labels of type Label.FEEDBACK_LABEL, each with Boolean.FALSE as the last
     * constructor argument; only the i18n name key differs between them.
     */
    private void addDefaultLabels(Long companyId) {

        LabelVo labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.first"), Label.FEEDBACK_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);
        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.second"), Label.FEEDBACK_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);
        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.third"), Label.FEEDBACK_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);
        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.forth"), Label.FEEDBACK_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);
        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.fifth"), Label.FEEDBACK_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);
        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.sixth"), Label.FEEDBACK_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);
        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.seventh"), Label.FEEDBACK_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);
        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.eight"), Label.FEEDBACK_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);
        labelVo = new LabelVo(companyId, i18n.getText("com.lantetia.apps.feedback.label.nine"), Label.FEEDBACK_LABEL, Boolean.FALSE);
        labelService.create(companyId, labelVo);
    }

    /**
     * Saves three settings as strings: CREATE_FEEDBACK_LABEL as "false",
     * FEEDBACK_DEFAULT_VISIBILITY as "1" and FEEDBACK_ENABLED as "true". Anything reading them
     * gets text back, not typed values.
     */
    private void addDefaultSettings(Long companyId) {

        SettingVo settingVo = new SettingVo(companyId, SettingsEnum.CREATE_FEEDBACK_LABEL.getSetting(), "false");
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId, SettingsEnum.FEEDBACK_DEFAULT_VISIBILITY.getSetting(), "1");
        settingService.save(companyId, settingVo);

        settingVo = new SettingVo(companyId, SettingsEnum.FEEDBACK_ENABLED.getSetting(), "true");
        settingService.save(companyId, settingVo);
    }

    /**
     * Makes sure the manage and show-menu modules exist, then creates a row for each of the two
     * modules for every company role except NO_ACCESS.
     */
    private void addDefaultPermissions(final Long companyId) {

        // Starts from an empty response so that both the found path and the create path leave the
        // module in manageFeedResponse.getInstance(), which the role loop links to.
        ServiceResponse<PermissionModules> manageFeedResponse = ServiceResponse.createInstance();
        PermissionModulesVo manageFeedVo = new PermissionModulesVo("prm_feed_manage",
                "com.lantetia.apps.core.permissions.module.feedback",
                "com.lantetia.apps.core.permissions.feature.feedback.manage",
                "com.lantetia.apps.core.permissions.submodule.generic",
                true, 2);
        // The lookup uses the fixed id alone, with no company. Once the module exists, later
        // setups for any company reuse it instead of creating another.
        Optional<PermissionModules> manageFeed = permissionModulesService.findById(manageFeedVo.getId());
        if (manageFeed.isPresent()) {
            manageFeedResponse.setInstance(manageFeed.get());
        } else {
            // When the module is absent, the create response replaces the empty one, and its
            // instance is what the manage permission rows point at.
            manageFeedResponse = permissionModulesService.create(manageFeedVo);
        }

        ServiceResponse<PermissionModules> showFeedMenuResponse = ServiceResponse.createInstance();
        // Same find-or-create pattern for the show-menu module. It passes 1 as the last argument
        // where the manage module passes 2.
        PermissionModulesVo showFeedMenuVo = new PermissionModulesVo("prm_feed_show_menu", "com.lantetia.apps.core.permissions.module.feedback", "com.lantetia.apps.core.permissions.feature.feedback.show.menu", "com.lantetia.apps.core.permissions.submodule.generic", true, 1);
        Optional<PermissionModules> showFeedMenu = permissionModulesService.findById(showFeedMenuVo.getId());
        if (showFeedMenu.isPresent()) {
            showFeedMenuResponse.setInstance(showFeedMenu.get());
        } else {
            showFeedMenuResponse = permissionModulesService.create(showFeedMenuVo);
        }

        // Roles are loaded for this company only. With N roles, none of them named NO_ACCESS, the
        // loop creates 2N permission rows.
        final List<Role> roles = roleService.findAll(companyId);
        userService.findByCompanyId(companyId);

        for (final Role role : roles) {

            // NO_ACCESS roles get no row for either module.
            if ("NO_ACCESS".equals(role.getName())) {
                continue;
            }

            PermissionsVo manageFeedCreatePermVo = new PermissionsVo();
            manageFeedCreatePermVo.setRole(role);
            manageFeedCreatePermVo.setPermModule(manageFeedResponse.getInstance());

            // Manage grant: USER and COMPANY_OKR get FALSE, while HR_ADMIN and SUPER_ADMIN get
            // TRUE. A role with any other name still reaches create, but setPermission is never
            // called on its VO. Example: HR_ADMIN yields one manage row with TRUE.
            if ("USER".equals(role.getName()) || "COMPANY_OKR".equals(role.getName())) {
                manageFeedCreatePermVo.setPermission(Boolean.FALSE);
            } else if ("HR_ADMIN".equals(role.getName())
                    || "SUPER_ADMIN".equals(role.getName())) {
                manageFeedCreatePermVo.setPermission(Boolean.TRUE);
            }
            permissionsService.create(companyId, manageFeedCreatePermVo);

            PermissionsVo showFeedMenuPermVo = new PermissionsVo();
            showFeedMenuPermVo.setRole(role);
            showFeedMenuPermVo.setPermModule(showFeedMenuResponse.getInstance());

            // Show-menu grant is TRUE for the four named roles; other names are created without
            // setPermission being called. So USER ends with a show-menu row of TRUE but a manage
            // row of FALSE.
            if ("USER".equals(role.getName()) || "HR_ADMIN".equals(role.getName()) || "SUPER_ADMIN".equals(role.getName()) || "COMPANY_OKR".equals(role.getName())) {
                showFeedMenuPermVo.setPermission(Boolean.TRUE);
            }
            permissionsService.create(companyId, showFeedMenuPermVo);
        }
    }

}
