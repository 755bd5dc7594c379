/*
 * Reschedules timezone-driven jobs when the setting that changed is the company's default user
 * timezone. The new timezone value is converted to a time string with DateFormatter.
 * DistributionSchedulerService is then asked to create an instance-level job for that company and
 * timezone, and afterwards to re-create the form reminder jobs, all in one transaction.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.setting.SettingUpdatedEvent;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.scheduler.DistributionSchedulerService;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.SettingsEnum;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FormDefaultTimezoneUpdatedEventHandler {

    private final DistributionSchedulerService schedulerService;

    @Inject
    public FormDefaultTimezoneUpdatedEventHandler(DistributionSchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }

    @EventListener(SettingUpdatedEvent.class)
    @Transactional
    public void defaultTimezoneUpdatedEventListener(SettingUpdatedEvent event) {
        Setting setting = event.getSource();
        // Every SettingUpdatedEvent reaches this method. A null source, or a setting with any
        // other key, leaves the schedules untouched.
        if (setting != null && setting.getKey().equals(SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting())) {
            String timeZoneTime = DateFormatter.getTimeZoneTime(setting.getValue());
            schedulerService.createInstanceTimeZoneBasedJob(timeZoneTime, setting.getValue(), setting.getCompanyId());
            schedulerService.createFormReminderJobs();
        }
    }

}
