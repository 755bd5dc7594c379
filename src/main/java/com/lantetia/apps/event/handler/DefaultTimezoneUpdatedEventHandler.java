/*
 * Spring component that watches setting changes and, when the changed setting is the default user
 * timezone, asks HrmsSyncService to create a daily job for that company based on the new timezone
 * value. Changes to any other setting are ignored.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.setting.SettingUpdatedEvent;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.scheduler.HrmsSyncService;
import com.lantetia.apps.util.SettingsEnum;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class DefaultTimezoneUpdatedEventHandler {

    private final HrmsSyncService hrmsSyncService;

    @Inject
    public DefaultTimezoneUpdatedEventHandler(HrmsSyncService hrmsSyncService) {
        this.hrmsSyncService = hrmsSyncService;
    }

    /**
     *
     * This event will get registered as soon as SettingUpdatedEvent is triggered
     *
     * @param event
     */
    @EventListener(SettingUpdatedEvent.class)
    public void createEventListener(SettingUpdatedEvent event) {
        Setting setting = event.getSource();
        // SettingUpdatedEvent fires for every setting key, so the method returns early on a null
        // source or any other key. The constant is the receiver of equals, so a null key gives
        // false instead of throwing.
        if(setting == null || !SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting().equals(setting.getKey())) return;
        // The setting's stored value is passed on as the timezone without parsing.
        hrmsSyncService.createTimeZoneBasedDailyJob(setting.getCompanyId(), setting.getValue());
    }
}
