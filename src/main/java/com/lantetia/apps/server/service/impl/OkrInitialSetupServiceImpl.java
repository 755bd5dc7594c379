/*
 * Prepares a new organization by running the base setup in AbstractOkrInitialSetupServiceImpl and
 * then saving three key-result settings as enabled. Spring creates the class as a component and
 * injects its services. The constructor passes all of them unchanged to the base class, which
 * holds them, and the settingService used here is one of those.
 */
package com.lantetia.apps.server.service.impl;

import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.OkrInitialSetupService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.impl.AbstractOkrInitialSetupServiceImpl;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionOptionService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class OkrInitialSetupServiceImpl extends AbstractOkrInitialSetupServiceImpl implements OkrInitialSetupService {

    /**
     * The argument order must match the superclass constructor, which takes these twelve services
     * in the same order.
     */
    @Inject
    public OkrInitialSetupServiceImpl(I18n i18n, ViewDao<View> viewDao,
                                      ObjectiveCycleService objectiveCycleService, LabelService labelService,
                                      SettingService settingService, PermissionModulesService permissionModulesService,
                                      PermissionsService permissionsService, PermissionOptionService permissionOptionService,
                                      JiraService jiraService, UserService userService, RoleService roleService,
                                      ObjectiveService objectiveService) {
        super(i18n, viewDao, objectiveCycleService, labelService, settingService,
                permissionModulesService, permissionsService, permissionOptionService,
                jiraService, userService, roleService, objectiveService);
    }

    @Override
    public void initSetup(Long OrganizationId) {
        // The base setup runs first, so the three saves that follow come after anything it stores.
        // Within this method they are the last writes for their keys.
        super.initSetup(OrganizationId);
        addCloudDefaultSettings(OrganizationId);
    }

    /**
     * Saves the metric, to-do and issue key-result settings, each with the string value "true".
     * Every SettingVo carries the organization id, and save is also given that id.
     */
    private void addCloudDefaultSettings(Long OrganizationId) {
        SettingVo metricSettingVo = new SettingVo(OrganizationId, SettingsEnum.METRIC_KR_ENABLED.getSetting(), "true");
        settingService.save(OrganizationId, metricSettingVo);
        SettingVo toDoSettingVo = new SettingVo(OrganizationId, SettingsEnum.TO_DO_KR_ENABLED.getSetting(), "true");
        settingService.save(OrganizationId, toDoSettingVo);
        SettingVo settingVo = new SettingVo(OrganizationId, SettingsEnum.ISSUE_AS_KR_ENABLED.getSetting(), "true");
        settingService.save(OrganizationId, settingVo);
    }
}
