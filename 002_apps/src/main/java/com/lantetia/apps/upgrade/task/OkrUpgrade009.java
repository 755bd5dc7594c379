/*
 * Rewrites the epic and non-epic progress-calculation settings of one company as upgrade version
 * 58. Each key is looked up separately. A stored value is parsed from JSON into an
 * IssueProgressSettingsVo and passed through correctSettings, with true for the epic key and false
 * for the non-epic key. It is then turned back into JSON and saved under the same key. A key with
 * no stored value stays absent, so a company without these settings gets no new rows.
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
	 * Version that this task reports through getUpgradeVersion.
	 */
	private UpgradeVersion uv = UpgradeVersion.valueOf(58);	
	private final SettingService settingService;
	private Logger logger = LoggerFactory.getLogger(OkrUpgrade009.class);

	@Inject
	public OkrUpgrade009(SettingService settingService) {
		this.settingService = settingService;
	}

	@Override
	public UpgradeVersion getUpgradeVersion() {
		return this.uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {		
		Optional<Setting> oldEpicOpt = settingService.findByKey(companyId, SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting());
		if (oldEpicOpt.isPresent()) {			
			// The stored value must parse as IssueProgressSettingsVo JSON. If it fails here, the
			// method stops before the non-epic key is read.
			IssueProgressSettingsVo vo = CustomObjectMapper.getObject(oldEpicOpt.get().getValue(), IssueProgressSettingsVo.class);			
			vo.correctSettings(true);
			SettingVo settingProCalcEpic = new SettingVo(companyId, SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting(), CustomObjectMapper.getJson(vo));
			settingService.save(companyId, settingProCalcEpic);			
		}
		
		Optional<Setting> oldNonEpicOpt = settingService.findByKey(companyId, SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting());
		if (oldNonEpicOpt.isPresent()) {			
			IssueProgressSettingsVo vo = CustomObjectMapper.getObject(oldNonEpicOpt.get().getValue(), IssueProgressSettingsVo.class);
			vo.correctSettings(false);
			SettingVo settingProCalcNonEpic = new SettingVo(companyId, SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting(), CustomObjectMapper.getJson(vo));
			settingService.save(companyId, settingProCalcNonEpic);
		}
		logger.error("Upgrade VERSION_58 is executed");
	}

}
