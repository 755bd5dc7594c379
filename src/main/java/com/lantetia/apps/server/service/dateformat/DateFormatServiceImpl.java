/*
 * Resolves date-format and time-zone settings for a Jira server: getDateFormat maps a setting key
 * to the matching Jira look-and-feel date property, or to a time-zone ID, and falls back to the
 * caller's default otherwise. The time-zone path asks the injected TimeZoneService for the
 * logged-in user's zone, then the default zone, then uses the JVM zone. getDefaultTz reads the
 * default zone info directly.
 */
package com.lantetia.apps.server.service.dateformat;

import com.lantetia.apps.service.dateformat.DateFormatService;
import com.lantetia.apps.util.SettingsEnum;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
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
    protected DateFormatServiceImpl(
            TimeZoneService tzService) {
        this.tzService = tzService;
    }

    /**
     * The company ID is ignored; the result depends only on the key and the instance's properties.
     */
    public String getDateFormat(Long companyId, String settingKey, String defaultVal) {
        return getDateFormat(settingKey, defaultVal);
    }


    public String getDateFormat(String settingKey, String defaultVal) {
        // Starting from the caller's default means an unknown key, or a matching key whose
        // property is empty, returns defaultVal unchanged.
        String pattern = defaultVal;
        ApplicationProperties appProperties = ComponentAccessor.getApplicationProperties();
        // All four properties are read on every call, whatever the key.
        String timeFormat = appProperties.getDefaultBackedString("jira.lf.date.time");
        String dayFormat = appProperties.getDefaultBackedString("jira.lf.date.day");
        String dmyFormat = appProperties.getDefaultBackedString("jira.lf.date.dmy");
        String completeDateFormat = appProperties.getDefaultBackedString("jira.lf.date.complete");

        // For the time-zone key the result is a zone ID, not a date pattern, and defaultVal is not
        // used.
        if (SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting().equals(settingKey)){
            pattern = getGivenTimeZone();
        }


        if (SettingsEnum.DATE_TIME_FORMAT.getSetting().equals(settingKey) && !timeFormat.isEmpty()) {
            pattern = timeFormat;
        }

        if (SettingsEnum.DATE_DAY_FORMAT.getSetting().equals(settingKey) && !dayFormat.isEmpty()) {
            pattern = dayFormat;
        }

        if (SettingsEnum.DATE_DMY_FORMAT.getSetting().equals(settingKey) && !dmyFormat.isEmpty()) {
            pattern = dmyFormat;
        }

        if (SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting().equals(settingKey) && !completeDateFormat.isEmpty()) {
            pattern = completeDateFormat;
        }

        return pattern;
    }

    private String getGivenTimeZone() {
        // The JVM default zone is the last fallback, kept when the lookup below throws or yields
        // no info.
        String timezone = TimeZone.getDefault().getID();
        ApplicationUser user = null;
        try{
            user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
            JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(user);
            TimeZoneInfo timezoneInfo = tzService.getUserTimeZoneInfo(jiraServiceContext);
            if (timezoneInfo == null) {
                // With no user-specific zone, the Jira default zone for the same context is used.
                timezoneInfo = tzService.getDefaultTimeZoneInfo(jiraServiceContext);
            }
            timezone = timezoneInfo != null ? timezoneInfo.getTimeZoneId() : timezone;
        }catch(Exception e){
            logger.error("Error in getDateFormat ", e);
        }
        return timezone;
    }

    public TimeZone getDefaultTz(Long companyId) {
        // The service context has no user, so this reports the instance default whoever is logged
        // in; companyId is not used.
        TimeZoneInfo timezoneInfo = tzService.getDefaultTimeZoneInfo(new JiraServiceContextImpl(null));
        return timezoneInfo.toTimeZone();
    }
}
