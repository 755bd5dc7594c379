/*
 * Seeds OKR confidence status defaults for one company as upgrade version 20. upgrade first saves
 * the score-based and manual confidence status settings as "false" when each is absent. It then
 * makes sure each of five status types exists, creating one only when findConfidenceStatusByType
 * finds none. The three scored types get integer ranges 0–3 for AT_RISK, 4–6 for LAGGING and 7–10
 * for ON_TRACK, which cover 0 to 10 with no gap or overlap; NOT_AVAILABLE and NOT_APPLICABLE get
 * no range. Names come from i18n label keys, and the scheduler job is started last, after every
 * type is ensured.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.scheduler.OkrSchedulerService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.ConfidenceStatusVo;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade002 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(20);

    private final ObjectiveService objectiveService;
    /**
     * Used only for the one-time job started at the end of upgrade.
     */
    private final OkrSchedulerService okrSchedulerService;
    private final SettingService settingService;
    /**
     * Resolves each status label key to the text that is stored as the status name at the time the
     * task runs.
     */
    private final I18n i18n;

    private Logger logger = LoggerFactory.getLogger(OkrUpgrade002.class);

    @Inject
    public OkrUpgrade002(ObjectiveService objectiveService,
                         OkrSchedulerService okrSchedulerService, SettingService settingService, I18n i18n) {
        this.objectiveService = objectiveService;
        this.okrSchedulerService = okrSchedulerService;
        this.settingService = settingService;
        this.i18n = i18n;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {

        // Each setting is written only when missing, so a company that already set either mode
        // keeps its value.
        Optional<Setting> confStatusScore = settingService.findByKey(companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting());
        if (!confStatusScore.isPresent()) {
            SettingVo settingVo = new SettingVo(companyId, SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting(), "false");
            settingService.save(companyId, settingVo);
        }

        Optional<Setting> confStatusManual = settingService.findByKey(companyId, SettingsEnum.OKR_CONF_STATUS_MANUAL_ENABLED.getSetting());
        if (!confStatusManual.isPresent()) {
            SettingVo settingVo = new SettingVo(companyId, SettingsEnum.OKR_CONF_STATUS_MANUAL_ENABLED.getSetting(), "false");
            settingService.save(companyId, settingVo);
        }

        // On Track
        Optional<ConfidenceStatus> onTrackOpt = objectiveService.findConfidenceStatusByType(companyId, ConfidenceStatusEnum.ON_TRACK.getType());
        // Every status follows the same check-then-create pattern keyed by type, so a rerun
        // creates nothing for types already present.
        if (!onTrackOpt.isPresent()) {
            ConfidenceStatusVo onTrackVo = ConfidenceStatusVo.init()
                    .name(i18n.getText(ConfidenceStatusEnum.ON_TRACK.getLabelKey()))
                    .colorCode("#14892c")
                    .companyId(companyId)
                    .confStatusType(ConfidenceStatusEnum.ON_TRACK.getType())
                    .scoreRangeFrom(7)
                    .scoreRangeTo(10)
                    .build();
            // addConfStatusSetting receives the company id both as an argument and inside the
            // value object.
            objectiveService.addConfStatusSetting(companyId, onTrackVo);
        }

        // Lagging
        Optional<ConfidenceStatus> laggingOpt = objectiveService.findConfidenceStatusByType(companyId, ConfidenceStatusEnum.LAGGING.getType());
        // LAGGING starts at 4, one above the top of AT_RISK, and ends at 6, one below the start of
        // ON_TRACK.
        if (!laggingOpt.isPresent()) {
            ConfidenceStatusVo laggingVo = ConfidenceStatusVo.init()
                    .name(i18n.getText(ConfidenceStatusEnum.LAGGING.getLabelKey()))
                    .colorCode("#f6c342")
                    .companyId(companyId)
                    .confStatusType(ConfidenceStatusEnum.LAGGING.getType())
                    .scoreRangeFrom(4)
                    .scoreRangeTo(6)
                    .build();
            objectiveService.addConfStatusSetting(companyId, laggingVo);
        }

        // AT Risk
        Optional<ConfidenceStatus> atRiskOpt = objectiveService.findConfidenceStatusByType(companyId,  ConfidenceStatusEnum.AT_RISK.getType());
        if (!atRiskOpt.isPresent()) {
            ConfidenceStatusVo atRiskVo = ConfidenceStatusVo.init()
                    .name(i18n.getText(ConfidenceStatusEnum.AT_RISK.getLabelKey()))
                    .colorCode("#d04437")
                    .companyId(companyId)
                    .confStatusType(ConfidenceStatusEnum.AT_RISK.getType())
                    .scoreRangeFrom(0)
                    .scoreRangeTo(3)
                    .build();
            objectiveService.addConfStatusSetting(companyId, atRiskVo);
        }

        // NOT_AVAILABLE
        Optional<ConfidenceStatus> notAvailableOpt = objectiveService.findConfidenceStatusByType(companyId, ConfidenceStatusEnum.NOT_AVAILABLE.getType());
        if (!notAvailableOpt.isPresent()) {
            // Built without scoreRangeFrom or scoreRangeTo, so this type gets no score range; the
            // same holds for NOT_APPLICABLE below.
            ConfidenceStatusVo notAvailableVo = ConfidenceStatusVo.init()
                    .name(i18n.getText(ConfidenceStatusEnum.NOT_AVAILABLE.getLabelKey()))
                    .colorCode("#ababab")
                    .companyId(companyId)
                    .confStatusType(ConfidenceStatusEnum.NOT_AVAILABLE.getType())
                    .build();
            objectiveService.addConfStatusSetting(companyId, notAvailableVo);
        }

        // NOT_APPLICABLE
        Optional<ConfidenceStatus> notApplicableOpt = objectiveService.findConfidenceStatusByType(companyId, ConfidenceStatusEnum.NOT_APPLICABLE.getType());
        if (!notApplicableOpt.isPresent()) {
            ConfidenceStatusVo notApplicableVo = ConfidenceStatusVo.init()
                    .name(i18n.getText(ConfidenceStatusEnum.NOT_APPLICABLE.getLabelKey()))
                    .colorCode("#4a6785")
                    .companyId(companyId)
                    .confStatusType(ConfidenceStatusEnum.NOT_APPLICABLE.getType())
                    .build();
            objectiveService.addConfStatusSetting(companyId, notApplicableVo);
        }

        // Called on every run, even when every setting and status already existed and nothing was
        // inserted.
        okrSchedulerService.okrConfStatusUpdateOneTimeJob(companyId, Boolean.FALSE);
        logger.error("Upgrade VERSION_20 is executed");
    }

}
