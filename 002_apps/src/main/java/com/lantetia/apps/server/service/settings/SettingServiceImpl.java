/*
 * Builds the date and time settings for the app from Jira's look-and-feel properties, and stores
 * the default time zone setting. findDateSettings puts four format strings read from Jira
 * application properties into a map, plus a time zone id from getDefaultTimeZone. That time zone
 * comes from the logged-in user's Jira zone, then Jira's default zone, then the JVM default.
 * saveJiraDefaultTz persists a setting only when its key is the default user time zone key.
 */
package com.lantetia.apps.server.service.settings;

import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.scheduler.UserRoleUpdateJobService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.service.settings.impl.AbstractSettingServiceImpl;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.timezone.TimeZoneInfo;
import com.atlassian.jira.timezone.TimeZoneService;
import com.atlassian.jira.user.ApplicationUser;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Settings service class. Extends @AbstractSettingServiceImpl.
 *
 */
@Component
public class SettingServiceImpl extends AbstractSettingServiceImpl implements SettingService {

	/**
	 * Jira's time zone service; only getDefaultTimeZone uses it.
	 */
	private final TimeZoneService tzService;
  
	/**
	 * All collaborators except tzService go to the abstract base, which provides the dao field
	 * that saveJiraDefaultTz writes through.
	 */
	@Inject
	public SettingServiceImpl(SettingDao<Setting> dao, RoleDao<Role> roleDao, JiraService jiraService,
			UserService userService, I18n i18n, TimeZoneService tzService, EventPublisherService eventPublisher,
			TeamService teamService, UserRoleUpdateJobService userRoleUpdateJobService, UserDao<User> userDao,
			ApplicationPropertiesProvider applicationPropertiesProvider) {
		super(dao, roleDao, jiraService, userService, i18n, eventPublisher, teamService, userRoleUpdateJobService,
				userDao, applicationPropertiesProvider);
		this.tzService = tzService;
	}

	/**
	 * This method is used for finding date settings
	 * 
	 * @return dateSettings
	 */
	@Override
	public Map<String, String> findDateSettings(Long companyId) {
		Map<String, String> dateSettings = new HashMap<>();
		// getDefaultBackedString returns the configured Jira property, or Jira's shipped default
		// when none is set, so each format below is always filled from Jira.
		ApplicationProperties appProperties = ComponentAccessor.getApplicationProperties();
		String timeFormat = appProperties.getDefaultBackedString("jira.lf.date.time");
		String dayFormat = appProperties.getDefaultBackedString("jira.lf.date.day");
		String dmyFormat = appProperties.getDefaultBackedString("jira.lf.date.dmy");
		String completeDateFormat = appProperties.getDefaultBackedString("jira.lf.date.complete");
		// The keys come from SettingsEnum, so the map holds five entries. The zone is resolved
		// anew on every call for whoever is logged in.
		dateSettings.put(SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting(), getDefaultTimeZone());
		dateSettings.put(SettingsEnum.DATE_TIME_FORMAT.getSetting(), timeFormat);
		dateSettings.put(SettingsEnum.DATE_DAY_FORMAT.getSetting(), dayFormat);
		dateSettings.put(SettingsEnum.DATE_DMY_FORMAT.getSetting(), dmyFormat);
		dateSettings.put(SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting(), completeDateFormat);
		return dateSettings;
	}

	/**
	 * Falls back step by step. For example, if the user has no zone of their own and Jira's
	 * default is Europe/Paris, the result is Europe/Paris. If both lookups yield null, it is the
	 * JVM zone read first.
	 */
	private String getDefaultTimeZone() {
		String tz = TimeZone.getDefault().getID();
		ApplicationUser user = null;
		try {
			// getLoggedInUser gives null on an anonymous request, so the service context below is
			// then built for no user.
			user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			JiraServiceContext jiraContext = new JiraServiceContextImpl(user);
			TimeZoneInfo tzInfo = tzService.getUserTimeZoneInfo(jiraContext);
			if (tzInfo == null) {
				tzInfo = tzService.getDefaultTimeZoneInfo(jiraContext);
			}
			// Keeps the JVM zone id from the first line when both Jira lookups return null.
			tz = tzInfo != null ? tzInfo.getTimeZoneId() : tz;
		} catch (Throwable e) {
			// ignore
		}
		// Any Throwable raised by the lookups is swallowed, so callers still get the JVM zone
		// instead of an error.
		return tz;
	}

	/**
	 * This method is used for saving default jira time zone
	 * 
	 * @param tzSetting
	 * 
	 */
	@Override
	@Transactional
	public void saveJiraDefaultTz(Long companyId, SettingVo tzSetting) {
		// A null setting, or one with any other key, is dropped without error. A matching one is
		// saved for the given company within this method's transaction.
		if (tzSetting != null && SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting().equals(tzSetting.getKey())) {
			dao.save(companyId, tzSetting);
		}
	}	
	
}
