/*
 * Supplies date and time-zone settings read from the running Jira instance, and keeps a user's
 * default time zone through the inherited settings DAO. findDateSettings gathers four Jira
 * date-format properties plus a resolved time zone into one map keyed by SettingsEnum names. The
 * zone comes from getDefaultTimeZone, which tries the logged-in user, then Jira's default, and
 * finally the JVM default. saveJiraDefaultTz persists only the time-zone setting.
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

@Component
public class SettingServiceImpl extends AbstractSettingServiceImpl implements SettingService {

	/**
	 * This is Jira's time-zone service. getDefaultTimeZone uses it to resolve the user's zone and
	 * then Jira's default zone.
	 */
	private final TimeZoneService tzService;

	@Inject
	public SettingServiceImpl(SettingDao<Setting> dao, RoleDao<Role> roleDao, JiraService jiraService, UserService userService, I18n i18n,
			TimeZoneService tzService, EventPublisherService eventPublisher, TeamService teamService,
			UserRoleUpdateJobService userRoleUpdateJobService, UserDao<User> userDao,
			ApplicationPropertiesProvider applicationPropertiesProvider) {
		// The remaining collaborators belong to the base class. Only the time-zone service is kept
		// here.
		super(dao, roleDao, jiraService, userService, i18n, eventPublisher, teamService, userRoleUpdateJobService, userDao,
				applicationPropertiesProvider);
		this.tzService = tzService;
	}

	/**
	 * Builds a fresh map on each call, with five entries keyed by SettingsEnum names. The four
	 * format values are read straight from Jira's application properties, and none of them is
	 * stored locally.
	 */
	public Map<String, String> findDateSettings(Long companyId) {
		Map<String, String> dateSettings = new HashMap<>();
		// getDefaultBackedString returns the administrator's value when one is set, otherwise
		// Jira's shipped default for that key.
		ApplicationProperties appProperties = ComponentAccessor.getApplicationProperties();
		String timeFormat = appProperties.getDefaultBackedString("jira.lf.date.time");
		String dayFormat = appProperties.getDefaultBackedString("jira.lf.date.day");
		String dmyFormat = appProperties.getDefaultBackedString("jira.lf.date.dmy");
		String completeDateFormat = appProperties.getDefaultBackedString("jira.lf.date.complete");

		// The zone entry is resolved on every call, so it follows the user who is logged in at the
		// time of the request.
		dateSettings.put(SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting(), getDefaultTimeZone());
		dateSettings.put(SettingsEnum.DATE_TIME_FORMAT.getSetting(), timeFormat);
		dateSettings.put(SettingsEnum.DATE_DAY_FORMAT.getSetting(), dayFormat);
		dateSettings.put(SettingsEnum.DATE_DMY_FORMAT.getSetting(), dmyFormat);
		dateSettings.put(SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting(), completeDateFormat);

		return dateSettings;
	}

	/**
	 * Resolution order is the user's own zone, then Jira's default zone, then the JVM default. The
	 * last applies if either lookup throws or both return null.
	 */
	private String getDefaultTimeZone() {
		String tz = TimeZone.getDefault().getID();
		ApplicationUser user = null;
		try {
			// When no one is logged in this yields null, and the lookups below then run with an
			// anonymous service context.
			user = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
			JiraServiceContext jiraContext = new JiraServiceContextImpl(user);

			TimeZoneInfo tzInfo = tzService.getUserTimeZoneInfo(jiraContext);
			if (tzInfo == null) {
				tzInfo = tzService.getDefaultTimeZoneInfo(jiraContext);
			}
			// The JVM default set at the start survives only when both Jira lookups gave null.
			tz = (tzInfo != null) ? tzInfo.getTimeZoneId() : tz;
		} catch (Throwable e) {
			// fall back to the JVM default time zone
		}
		return tz;
	}

	/**
	 * Persists the setting only when it is the default-user-timezone key. A null setting or any
	 * other key is silently ignored and nothing is written.
	 */
	@Override
	@Transactional
	public void saveJiraDefaultTz(Long companyId, SettingVo tzSetting) {
		if (tzSetting != null && SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting().equals(tzSetting.getKey())) {
			dao.save(companyId, tzSetting);
		}
	}

}
