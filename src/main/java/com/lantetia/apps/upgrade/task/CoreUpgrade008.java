/*
 * Stores how access is granted for upgrade version 56 and mirrors that value to an add-on
 * property. When the LIMITED_ROLLOUT feature is enabled, the UPRAISE_ACCESS value becomes
 * USER_BASED_ACCESS; otherwise it becomes ALL_USERS_ACCESS, each turned into text by
 * String.valueOf. The same string is first saved as a company setting and then sent through
 * jiraService, so both places hold one value.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CoreUpgrade008 extends UpgradeTask {

    /**
     * Version reported through getUpgradeVersion and named in the closing log line.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(56);
    private final SettingService settingService;
    private final JiraService jiraService;
    private Logger logger = LoggerFactory.getLogger(CoreUpgrade008.class);

    @Inject
    public CoreUpgrade008(SettingService settingService, JiraService jiraService) {
        this.settingService = settingService;
        this.jiraService = jiraService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        boolean limitedRollout = settingService.isFeatureEnable(companyId, SettingsEnum.LIMITED_ROLLOUT.getSetting());
        String upraiseAccess = limitedRollout ? String.valueOf(Constants.USER_BASED_ACCESS) : String.valueOf(Constants.ALL_USERS_ACCESS);
        SettingVo vo = new SettingVo(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting(), upraiseAccess);
        settingService.save(companyId, vo);
        // Runs after the local save; if this call throws, the save above has already been
        // requested and the log line below is not written.
        jiraService.updateAddonProperty(companyId, SettingsEnum.UPRAISE_ACCESS.getaddonProperty(), upraiseAccess);
        logger.error("Upgrade VERSION_56 is executed");
    }
}
