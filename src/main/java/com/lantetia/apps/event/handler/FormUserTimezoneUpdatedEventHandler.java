/*
 * Keeps timezone-based daily scheduling in step with users: when a user is created or changes
 * timezone, the user's timezone string goes to DistributionSchedulerService to create a
 * timezone-based daily job. Both listeners share one private helper. Only the creation path
 * catches and logs failures, so a failure on a timezone update propagates to the caller. The
 * role-update listener only logs the user's account id. No method here is transactional.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.event.user.UserCreatedEvent;
import com.lantetia.apps.event.user.UserRoleUpdatedEvent;
import com.lantetia.apps.event.user.UserTimezoneUpdatedEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.scheduler.DistributionSchedulerService;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name instead of the default name derived from the class.
 */
@Component(value = "formTimeZoneUpdateHandler")
public class FormUserTimezoneUpdatedEventHandler {

	private Logger logger = LoggerFactory.getLogger(FormUserTimezoneUpdatedEventHandler.class);
	private final DistributionSchedulerService distributionSchedulerService;
	private final JiraService jiraService;

	@Inject
	public FormUserTimezoneUpdatedEventHandler(DistributionSchedulerService distributionSchedulerService,
			JiraService jiraService) {
		this.distributionSchedulerService = distributionSchedulerService;
		this.jiraService = jiraService;
	}

	@EventListener(UserCreatedEvent.class)
	public void defaultSchemesToUserEventListener(UserCreatedEvent event) {
		User user = event.getSource();
		try {
			logger.info("form UserCreatedEvent for user : {}", user.getAccountId());
			createTimeZoneBasedDailyJob(user);
		} catch (Exception e) {
			logger.error("Error creating timeZoneBasedDailyJob for user: " + user.getAccountId(), e);
		}
	}

	@EventListener(UserTimezoneUpdatedEvent.class)
	public void userUpdatedEventListener(UserTimezoneUpdatedEvent event) {
		createTimeZoneBasedDailyJob(event.getSource());
	}

	/**
	 * Only the timezone string reaches the scheduler, so the job request carries no user identity.
	 * A null timezone is passed on unchanged.
	 */
	private void createTimeZoneBasedDailyJob(User user) {
		String timeZone = user.getTimeZone();
		distributionSchedulerService.createTimeZoneBasedDailyJob(timeZone);
	}

	@EventListener(UserRoleUpdatedEvent.class)
	public void userRoleUpdated(UserRoleUpdatedEvent event) {
		User user = event.getSource();
		try {
			logger.info("form UserRoleUpdatedEvent for user : {}", user.getAccountId());
			String isLicensed =  "";
        } catch (Exception e) {
            logger.error("Error updating jira show form menu property for user: " + user.getAccountId(), e);
		}
	}

}
