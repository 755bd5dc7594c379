/*
 * Seeds weight-related settings for a company at version 79. SHOW_OKR_WEIGHT is written as "true"
 * only when the company has no value for it, so an existing choice is kept on a rerun. The default
 * key result weight and the default alignment weight are then both saved as "5" every time,
 * replacing whatever was stored.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade010 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(79);
	
	private final SettingService settingService;
	
	private Logger logger = LoggerFactory.getLogger(OkrUpgrade010.class);

	@Inject
	public OkrUpgrade010(SettingService settingService) {
		super();
		this.settingService = settingService;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
	    Optional<Setting> showWeightOpt = settingService.findByKey(companyId, SettingsEnum.SHOW_OKR_WEIGHT.getSetting());
	    
	    // Only a missing key is filled in; a stored false is left untouched.
	    if (!showWeightOpt.isPresent()) {
	        SettingVo vo = new SettingVo(companyId, SettingsEnum.SHOW_OKR_WEIGHT.getSetting()
	                , Boolean.TRUE.toString());
	        
	        settingService.save(companyId, vo);
	    }
	    
	    // One value serves both defaults; its text form "5" is what gets stored for each key.
	    Integer defaultWeight = 5;
	    SettingVo vo = new SettingVo(companyId, SettingsEnum.DEFAULT_KR_WEIGHT.getSetting()
                , defaultWeight.toString());
        settingService.save(companyId, vo);
        
        // vo is pointed at a new SettingVo for the alignment key, so each save call gets its own
        // object.
        vo = new SettingVo(companyId, SettingsEnum.DEFAULT_ALIGNMENT_WEIGHT.getSetting()
                , defaultWeight.toString());
        settingService.save(companyId, vo);
	    
	    logger.error("Upgrade VERSION_79 is executed");
	}

}
