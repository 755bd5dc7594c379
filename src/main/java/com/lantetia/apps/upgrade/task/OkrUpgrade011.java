/*
 * Fills in initials for the three OKR level names and for team labels at version 88. For each of
 * the company, team and individual levels, an initials setting is created only when it is missing
 * and the matching name setting exists, with the value computed by CommonUtils.getLevelInitials
 * from that name. Then every team label of the company is copied into a LabelVo, given initials
 * derived from its name and written back through the label DAO. Existing initials settings are
 * kept, but label initials are recomputed on every run.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.dao.directory.LabelDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade011 extends UpgradeTask {

	private UpgradeVersion uv = UpgradeVersion.valueOf(88);
	
	private final SettingService settingService;
	
	 private final LabelDao<Label> labelDao;
	
	private Logger logger = LoggerFactory.getLogger(OkrUpgrade011.class);

	@Inject
	public OkrUpgrade011(SettingService settingService, LabelDao<Label> labelDao) {
		super();
		this.settingService = settingService;
		this.labelDao = labelDao;
	}
	
	@Override
	public UpgradeVersion getUpgradeVersion() {
		return uv;
	}

	@Override
	public void upgrade(Long companyId, UpgradeVersion mv) {
	    // Initials are derived and never overwritten: a present initials setting skips the level,
	    // and a missing name setting leaves the initials missing as well.
	    Optional<Setting> settingOpt = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_COMPANY_NAME_INITIALS.getSetting());
	    if(!settingOpt.isPresent()) {
	        Optional<Setting> settingNameOpt = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_COMPANY_NAME.getSetting());
	        if(settingNameOpt.isPresent()) {
	            SettingVo vo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_COMPANY_NAME_INITIALS.getSetting()
                        ,CommonUtils.getLevelInitials(settingNameOpt.get().getValue()));
	            settingService.save(companyId, vo);
	        }
	    }
	    
	    // settingOpt is reused for the team level, which repeats the company-level check with the
	    // team name and initials keys.
	    settingOpt = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_TEAM_NAME_INITIALS.getSetting());
        if(!settingOpt.isPresent()) {
            Optional<Setting> settingNameOpt = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_TEAM_NAME.getSetting());
            if(settingNameOpt.isPresent()) {
                SettingVo vo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_TEAM_NAME_INITIALS.getSetting()
                        ,CommonUtils.getLevelInitials(settingNameOpt.get().getValue()));
                settingService.save(companyId, vo);
            }
        }
        
        // The individual level follows the same rule with its own name and initials keys.
        settingOpt = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_INDIVIDUAL_NAME_INITIALS.getSetting());
        if(!settingOpt.isPresent()) {
            Optional<Setting> settingNameOpt = settingService.findByKey(companyId, SettingsEnum.OKR_TYPE_INDIVIDUAL_NAME.getSetting());
            if(settingNameOpt.isPresent()) {
                SettingVo vo = new SettingVo(companyId, SettingsEnum.OKR_TYPE_INDIVIDUAL_NAME_INITIALS.getSetting()
                        ,CommonUtils.getLevelInitials(settingNameOpt.get().getValue()));
                settingService.save(companyId, vo);
            }
        }
        
        // Only labels of type Label.TEAM_LABEL are loaded; an empty list means no label updates at
        // all.
        List<Label> labels = labelDao.findAll(companyId, Label.TEAM_LABEL);
        for(Label label : labels) {
            LabelVo lblVo = LabelVo.populate(label);
            // Initials come from the current label name each time, so any existing label initials
            // are replaced. The update is sent with the LabelVo built by LabelVo.populate, not
            // with the entity that was loaded.
            lblVo.setLevelInitials(CommonUtils.getLevelInitials(lblVo.getName()));
            labelDao.update(companyId, lblVo);
        }
	    
	    logger.error("Upgrade VERSION_88 is executed");
	}

}
