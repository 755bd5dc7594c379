/*
 * Stores the default time zone returned by jiraServerUtil as the company's DEFAULT_USER_TIMEZONE
 * setting, as the upgrade task for UpgradeVersion 96.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.server.util.JiraServerUtil;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.TimeZone;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CoreServerUpgrade012 extends UpgradeTask {

    private UpgradeVersion                  uv   = UpgradeVersion.valueOf(96);
    private final JiraServerUtil jiraServerUtil;
    private final SettingService settingService;
    private       Logger                    logger = LoggerFactory.getLogger(CoreServerUpgrade012.class);

    @Inject
    public CoreServerUpgrade012(SettingService settingService, JiraServerUtil jiraServerUtil) {
        this.jiraServerUtil = jiraServerUtil;
        this.settingService = settingService;
    }

    @Override public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    /**
     * @see UpgradeTask#upgrade(Long, UpgradeVersion)
     */

    @Override public void upgrade(Long companyId, UpgradeVersion mv) {
        // The zone is stored by its ID string rather than as an offset; for example, a zone whose
        // ID is "UTC" is saved with the value "UTC" under the DEFAULT_USER_TIMEZONE key for
        // companyId.
        TimeZone tz = jiraServerUtil.getJiraDefaultTz();
        SettingVo tzSetting = new SettingVo(companyId, SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting(), tz.getID());

        // saveJiraDefaultTz receives companyId twice: directly and inside the SettingVo built
        // above.
        settingService.saveJiraDefaultTz(companyId, tzSetting);

        // Reached only if reading and saving the zone did not throw.
        logger.error("Upgrade VERSION_96 is executed");
    }
}
