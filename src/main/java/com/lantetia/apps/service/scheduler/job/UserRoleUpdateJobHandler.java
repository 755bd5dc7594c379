/*
 * Job entry points for role and group-access updates, each fetching the SettingService into a
 * shared field at call time. The group-access job reads three company settings and calls
 * updateGroupRole only when access mode is Jira-group based and both the default and exceptions
 * settings exist.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.SettingsEnum;

import java.util.AbstractMap;
import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UserRoleUpdateJobHandler {

    SettingService settingService;

    @Transactional
    public void runUserRoleUpdateJob(Long companyId, Boolean settingValue) {

        settingService = BeanCreator.getBean(SettingService.class);
        settingService.updateUserRole(companyId, settingValue);

    }
    
    public void runUserGroupAccessUpdateJob(Long companyId) {
    	
        settingService = BeanCreator.getBean(SettingService.class);
        
        final Optional<Setting> userAccessOpt = settingService.findByKey(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting());
        
        // A missing setting or null value gives false; a non-numeric value becomes 0 through
        // NumberUtils.toInt before the comparison with JIRA_GROUP_BASED_ACCESS.
        final boolean jiraGroupAccessEnabled = userAccessOpt.map(Setting::getValue).map(NumberUtils::toInt).map(val -> Constants.JIRA_GROUP_BASED_ACCESS.equals(val)).orElse(Boolean.FALSE);
        
        if(jiraGroupAccessEnabled) {
        	
        	final Optional<Setting> groupAccessOpt = settingService.findByKey(companyId, SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting());
        	
        	final Optional<Setting> jiraGroupsOpt = settingService.findByKey(companyId, SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting());
        	
        	// The pair is built only when both settings are present; if either is missing, nothing
        	// is updated.
        	groupAccessOpt.flatMap(groupAccess ->
        		jiraGroupsOpt.map(jiraGroups -> new AbstractMap.SimpleEntry<>(groupAccess.getValue(), jiraGroups.getValue()))
            ).ifPresent((entry) -> {
            	// Boolean.parseBoolean gives true only for "true" in any letter case; any other
            	// text, including null, gives false.
            	boolean allowGroups = Boolean.parseBoolean(entry.getKey());
            	String jiraGroups = entry.getValue();
            	settingService.updateGroupRole(companyId, allowGroups, jiraGroups);
            });
        	
        }
        
        
    }

}
