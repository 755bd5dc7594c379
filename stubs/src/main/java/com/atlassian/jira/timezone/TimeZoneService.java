// Stand-in for the host's time zone service: the host default (application property) and each user's zone (user preference).
package com.atlassian.jira.timezone;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;

import org.springframework.stereotype.Component;

@Component
public class TimeZoneService {
	private final ApplicationProperties applicationProperties;
	private final UserPreferencesManager preferencesManager;

	public TimeZoneService(ApplicationProperties applicationProperties, UserPreferencesManager preferencesManager) {
		this.applicationProperties = applicationProperties;
		this.preferencesManager = preferencesManager;
	}

	public TimeZoneInfo getDefaultTimeZoneInfo(JiraServiceContext context) {
		return new TimeZoneInfo(applicationProperties.getString(ApplicationProperties.DEFAULT_TIME_ZONE));
	}

	/** The user's own zone, else the default. */
	public TimeZoneInfo getUserTimeZoneInfo(JiraServiceContext context) {
		ApplicationUser user = context == null ? null : context.getLoggedInApplicationUser();
		String zone = preferencesManager.getExtendedPreferences(user).getString(UserPreferencesManager.TIME_ZONE);
		return zone == null ? getDefaultTimeZoneInfo(context) : new TimeZoneInfo(zone);
	}
}
