/*
 * Reacts to user creation and user timezone changes by reading the user's timezone, deriving a
 * time string for it with DateFormatter, and asking OkrReminderService to create a daily reminder
 * job from that time and zone. Both listeners share the same private job-creation step.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.user.UserCreatedEvent;
import com.lantetia.apps.event.user.UserTimezoneUpdatedEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.scheduler.OkrReminderService;
import com.lantetia.apps.util.DateFormatter;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * on user creation or user timezone update it creates the daily reminder job for the user's timezone
 *
 */
@Component("okrTimeZoneUpdateHandler")
public class OkrUserTimezoneUpdatedEventHandler {

    private Logger logger = LoggerFactory.getLogger(OkrUserTimezoneUpdatedEventHandler.class);
    private final OkrReminderService okrReminderService;

    @Inject
    public OkrUserTimezoneUpdatedEventHandler(OkrReminderService okrReminderService) {
        this.okrReminderService = okrReminderService;
    }

    @EventListener(UserCreatedEvent.class)
    public void defaultSchemesToUserEventListener(UserCreatedEvent event) {
        User user = event.getSource();
        // On creation, failures are logged with the user's account id and swallowed, so they do
        // not reach the publisher of the event.
        try {
            updateScheduledJobs(user);
        } catch (Exception e) {
            logger.error("Error updating scheduledJobs for user: " + user.getAccountId(), e);
        }
    }

    @EventListener(UserTimezoneUpdatedEvent.class)
    public void userUpdatedEventListener(UserTimezoneUpdatedEvent event) {
        // Unlike the creation listener, this listener has no catch, so any exception propagates to
        // the code that published the event.
        updateScheduledJobs(event.getSource());
    }

    private void updateScheduledJobs(User user) {
        String timeZone = user.getTimeZone();
        // The derived time string and the raw timezone are both passed on, so the job is keyed to
        // the user's zone.
        String result = DateFormatter.getTimeZoneTime(timeZone);
        okrReminderService.createTimeZoneBasedDailyJob(result, timeZone);
    }

}
