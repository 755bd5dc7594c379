/*
 * Resolves a date-format pattern or a timezone ID for a settings key from Jira's global
 * look-and-feel properties and the current user's timezone. Both getDateFormat overloads end in
 * the two-argument version, which starts from the caller's default and replaces it only when the
 * key matches a known setting and the matching Jira value is non-empty. The timezone key goes
 * through the injected TimeZoneService instead, and getDefaultTz returns the instance-wide default
 * timezone.
 */
package com.lantetia.apps.server.service.dateformat;

import static com.lantetia.apps.util.SettingsEnum.DATE_COMPLETE_DATE_FORMAT;
import static com.lantetia.apps.util.SettingsEnum.DATE_DAY_FORMAT;
import static com.lantetia.apps.util.SettingsEnum.DATE_DMY_FORMAT;
import static com.lantetia.apps.util.SettingsEnum.DATE_TIME_FORMAT;
import static com.lantetia.apps.util.SettingsEnum.DEFAULT_USER_TIMEZONE;

import com.lantetia.apps.service.dateformat.DateFormatService;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;

import java.util.TimeZone;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DateFormatServiceImpl implements DateFormatService {

	private static final Logger logger = LoggerFactory.getLogger(DateFormatServiceImpl.class);
	private final TimeZoneService tzService;

	@Inject
	protected DateFormatServiceImpl(TimeZoneService tzService) {
		this.tzService = tzService;
	}

	@Override
	public String getDateFormat(Long companyId, String settingKey, String defaultVal) {
		return getDateFormat(settingKey, defaultVal);
	}

	@Override
	public String getDateFormat(String settingKey, String defaultVal) {
		String pattern = defaultVal;
		// All four Jira properties are read on every call, whichever key was asked for.
		ApplicationProperties appProperties = ComponentAccessor.getApplicationProperties();
		String timeFormat = appProperties.getDefaultBackedString(APKeys.JIRA_LF_DATE_TIME);
		String dayFormat = appProperties.getDefaultBackedString(APKeys.JIRA_LF_DATE_DAY);
		String dmyFormat = appProperties.getDefaultBackedString(APKeys.JIRA_LF_DATE_DMY);
		String completeDateFormat = appProperties.getDefaultBackedString(APKeys.JIRA_LF_DATE_COMPLETE);

		if (DEFAULT_USER_TIMEZONE.getSetting().equals(settingKey)) {
			pattern = getGivenTimeZone();
		}

		// For example, the time-format key with an empty Jira time format skips this branch, so
		// defaultVal is returned unchanged.
		if (DATE_TIME_FORMAT.getSetting().equals(settingKey) && !timeFormat.isEmpty()) {
			pattern = timeFormat;

		}

		if (DATE_DAY_FORMAT.getSetting().equals(settingKey) && !dayFormat.isEmpty()) {
			pattern = dayFormat;

		}

		if (DATE_DMY_FORMAT.getSetting().equals(settingKey) && !dmyFormat.isEmpty()) {
			pattern = dmyFormat;

		}

		if (DATE_COMPLETE_DATE_FORMAT.getSetting().equals(settingKey) && !completeDateFormat.isEmpty()) {
			pattern = completeDateFormat;

		}
		return pattern;
	}

	private String getGivenTimeZone() {
		// The JVM default timezone ID is the fallback when both lookups give null or any step
		// throws.
		String timezone = TimeZone.getDefault().getID();
		ApplicationUser user = null;
		try {
			user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(user);
			// Tries the logged-in user's timezone first, then the instance default for the same
			// context.
			TimeZoneInfo timezoneInfo = tzService.getUserTimeZoneInfo(jiraServiceContext);
			if (timezoneInfo == null) {
				timezoneInfo = tzService.getDefaultTimeZoneInfo(jiraServiceContext);
			}
			timezone = timezoneInfo != null ? timezoneInfo.getTimeZoneId() : timezone;
		} catch (Exception e) {
			logger.error("Error in getDateFormat ", e);
		}
		return timezone;
	}

	@Override
	public TimeZone getDefaultTz(Long companyId) {
		// A context with no user makes only the instance-wide default apply; companyId is not
		// read.
		TimeZoneInfo timezoneInfo = tzService.getDefaultTimeZoneInfo(new JiraServiceContextImpl(null));
		return timezoneInfo.toTimeZone();
	}
}
