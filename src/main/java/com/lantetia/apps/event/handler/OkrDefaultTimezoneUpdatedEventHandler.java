/*
 * Listens to every setting update but acts only on the default user timezone key. For that key it
 * looks up the same company's JQL cron setting and rebuilds the timezone-based jobs in both
 * scheduler services, all inside one transaction.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.setting.SettingUpdatedEvent;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.scheduler.OkrJqlUpdateService;
import com.lantetia.apps.service.scheduler.OkrSchedulerService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.SettingsEnum;

import java.util.Optional;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * on settings update of default timezone it will create the timezone based scheduled jobs for the new timezone
 *
 */
@Component
public class OkrDefaultTimezoneUpdatedEventHandler {

    private final SettingService settingService;
    private final OkrJqlUpdateService jqlUpdateService;
    private final OkrSchedulerService schedulerService;

    @Inject
    public OkrDefaultTimezoneUpdatedEventHandler(SettingService settingService, OkrJqlUpdateService jqlUpdateService, OkrSchedulerService schedulerService) {
        this.settingService = settingService;
        this.jqlUpdateService = jqlUpdateService;
        this.schedulerService = schedulerService;
    }

    @EventListener(SettingUpdatedEvent.class)
    @Transactional
    public void defaultTimezoneUpdatedEventListener (SettingUpdatedEvent event) {
        Setting setting = event.getSource();
        // Updates to any other key, or an event with no source setting, are ignored.
        if (setting != null && setting.getKey().equals(SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting())) {
            Optional<Setting> cronSetting = settingService.findByKey(setting.getCompanyId(), SettingsEnum.JQL_CRON_EXPRESSION.getSetting());
            // Cron stays null when the company has no stored cron setting, and that null is passed
            // through to the JQL job service.
            String cron = null;
            if(cronSetting.isPresent()){
                cron = cronSetting.get().getValue();
            }
            // The new timezone value and company id go to the JQL job service first, together with
            // the cron, and then to the general scheduler service.
            jqlUpdateService.createTimeZoneBasedJob(setting.getValue(), cron, setting.getCompanyId());
            schedulerService.createTimeZoneBasedJob(setting.getValue(), setting.getCompanyId());
        }
    }

}
