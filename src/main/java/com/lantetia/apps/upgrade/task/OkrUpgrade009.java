/*
 * Rewrites the company's two stored progress-calculation settings, one for epics and one for
 * non-epics, at version 58. For each key that exists, the stored JSON value is read into an
 * IssueProgressSettingsVo, passed through correctSettings, turned back into JSON and saved under
 * the same key. A key that is absent stays absent, since nothing is created here. The two blocks
 * run one after the other and neither depends on the other.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.objective.IssueProgressSettingsVo;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade009 extends UpgradeTask {

	/**
	 * Version this step is tied to, handed out by getUpgradeVersion.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(58);
	
    private final SettingService settingService;
	
	private Logger logger = LoggerFactory.getLogger(OkrUpgrade009.class);

	@Inject
	public OkrUpgrade009(SettingService settingService) {
		super();
        this.settingService = settingService;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
	    // The epic key is handled first; its value object gets true in correctSettings, while the
	    // non-epic one below gets false, and the value object decides what that flag changes.
	    Optional<Setting> oldEpicOpt = settingService.findByKey(companyId, SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting());
	    
	    if (oldEpicOpt.isPresent()) {
	        IssueProgressSettingsVo vo = CustomObjectMapper.getObject(oldEpicOpt.get().getValue(), IssueProgressSettingsVo.class);
	        vo.correctSettings(true);
	        
            // The corrected object is saved under the same epic key it was read from, so the old
            // value is replaced rather than kept alongside.
            SettingVo settingProCalcEpic = new SettingVo(companyId, SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting(),
                    CustomObjectMapper.getJson(vo));
            settingService.save(companyId, settingProCalcEpic);
	    }
	    
	    // The non-epic key gets the same read, correct and save sequence, whether or not the epic
	    // key was found.
	    Optional<Setting> oldNonEpicOpt = settingService.findByKey(companyId, SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting());
        
        if (oldNonEpicOpt.isPresent()) {
            IssueProgressSettingsVo vo = CustomObjectMapper.getObject(oldNonEpicOpt.get().getValue(), IssueProgressSettingsVo.class);
            vo.correctSettings(false);
            
            SettingVo settingProCalcNonEpic = new SettingVo(companyId
                    , SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting(), CustomObjectMapper.getJson(vo));
            settingService.save(companyId, settingProCalcNonEpic);
        }
	    
	    logger.error("Upgrade VERSION_58 is executed");
	}

}
