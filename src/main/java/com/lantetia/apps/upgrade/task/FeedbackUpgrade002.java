/*
 * Upgrade step for version 25 that saves three feedback link settings for a company: issues linked
 * on, objectives and KRs off. Unlike FeedbackUpgrade001, it saves each value without first looking
 * for a stored one.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FeedbackUpgrade002 extends UpgradeTask {
    /**
     * Returned by getUpgradeVersion to place this task at version 25.
     */
    private UpgradeVersion uv = UpgradeVersion.valueOf(25);
    private final SettingService settingService;
    private Logger logger = LoggerFactory.getLogger(FeedbackUpgrade002.class);

    @Inject
    public FeedbackUpgrade002(SettingService SettingService){
        this.settingService = SettingService;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // Boolean.TRUE.toString() gives "true", the same text FeedbackUpgrade001 stores literally.
        SettingVo settingVo = new SettingVo(companyId, SettingsEnum.LINK_ISSUE_TO_FEEDBACK.getSetting(),Boolean.TRUE.toString());
        settingService.save(companyId,settingVo);
        // Objective and KR linking are both saved as "false".
        SettingVo settingVo1 = new SettingVo(companyId, SettingsEnum.LINK_OBJECTIVE_TO_FEEDBACK.getSetting(),Boolean.FALSE.toString());
        settingService.save(companyId,settingVo1);
        SettingVo settingVo2 = new SettingVo(companyId, SettingsEnum.LINK_KR_TO_FEEDBACK.getSetting(),Boolean.FALSE.toString());
        settingService.save(companyId,settingVo2);
        // Logged at error level on every run, after all three saves.
        logger.error("Upgrade VERSION_25 is executed");
    }
}
