/*
 * Stores and reads per-company key/value settings through the settings DAO. It validates values
 * and the caller's permissions before saves, mirrors mapped keys to Jira add-on properties, and
 * publishes an event when the default user time zone changes. It also manages user access: limited
 * rollout moves users between the USER and NO_ACCESS roles, group-based access reconciles roles
 * with Jira group membership, and user data sync refreshes stored users from Jira and imports
 * group members. HRMS sync reads JSON files over SFTP using the stored connection settings, passes
 * users or teams to the user and team services, and logs per-record success counts. Several
 * services are fetched from BeanCreator at call time, and user data sync and role updates are
 * refused while a matching one-time job is running.
 */
package com.lantetia.apps.service.settings.impl;

import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.HrmsSyncTypeEnum;
import com.lantetia.apps.event.setting.SettingUpdatedEvent;
import com.lantetia.apps.event.user.UserCreatedEvent;
import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.directory.HrmsSyncLog;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.rest.v1.settings.InitialSetupRequest;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.PermissionDataService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.scheduler.DataSyncJobService;
import com.lantetia.apps.service.scheduler.HrmsSyncService;
import com.lantetia.apps.service.scheduler.JobService;
import com.lantetia.apps.service.scheduler.UserRoleUpdateJobService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.CryptoUtil;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.SftpClientUtil;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.HrmsSyncLogVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.settings.LeaveSettingVo;
import com.lantetia.apps.vo.settings.SettingVo;
import com.lantetia.apps.vo.settings.SftpSettingsVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Concrete subclasses supply the collaborators through the constructor; dao, roleDao, userDao and
 * appModules are protected so subclasses can use them directly.
 */
public abstract class AbstractSettingServiceImpl implements SettingService {
	private Logger logger = LoggerFactory.getLogger(AbstractSettingServiceImpl.class);
	protected final SettingDao<Setting> dao;
	protected final RoleDao<Role> roleDao;
	private final JiraService jiraService;
	private final UserService userService;
	private final TeamService teamService;
	private final I18n i18n;
	private final EventPublisherService eventPublisher;
	private final UserRoleUpdateJobService userRoleUpdateJobService;
	protected final UserDao<User> userDao;
	/**
	 * Raw value of the app.modules property. Date-settings support is decided by a plain substring
	 * test on it, so any module list containing that text enables the date keys in validateForm,
	 * updateDateSettings and initial setup.
	 */
	protected String appModules;
	private static final String NOT_ENOUGH_PERMISSIONS = "com.lantetia.apps.role.permissions.not.enough.permissions";
	private static final String FIELD_IS_REQUIRED = "com.lantetia.apps.core.field.is.required";
	private static final String USERS = "users";
	private static final String CORE_PERMISSIONS_ERROR_MSG = "com.lantetia.apps.core.permission.error";
	private static final String DATE_SETTINGS = "date-settings";
	private static final String SETTING_KEY_INVALID_MSG = "com.lantetia.apps.core.setting.key.invalid";

	/**
	 * The app.modules value is read once here, so later property changes are not seen by this
	 * instance; applicationPropertiesProvider itself is not kept.
	 */
	public AbstractSettingServiceImpl(SettingDao<Setting> dao, RoleDao<Role> roleDao, JiraService jiraService,
			UserService userService, I18n i18n, EventPublisherService eventPublisher, TeamService teamService,
			UserRoleUpdateJobService userRoleUpdateJobService, UserDao<User> userDao,
			ApplicationPropertiesProvider applicationPropertiesProvider) {
		this.dao = dao;
		this.roleDao = roleDao;
		this.jiraService = jiraService;
		this.userService = userService;
		this.i18n = i18n;
		this.eventPublisher = eventPublisher;
		this.teamService = teamService;
		this.userRoleUpdateJobService = userRoleUpdateJobService;
		this.userDao = userDao;
		this.appModules = applicationPropertiesProvider.getValue("app.modules");
	}

	@Override
	public Map<String, String> findAll(Long companyId) {
		// The map comes straight from the DAO, and the leave_name entry is added to that same map
		// when it has none, so callers see the name Leave unless a stored value exists.
		Map<String, String> result = this.dao.findAllSettings(companyId);
		if (!result.containsKey("leave_name")) {
			result.put("leave_name", "Leave");
		}
		return result;
	}

	@Override
	public Map<String, String> getUserAccessSettings(Long companyId) {
		// Each of the three keys is read on its own. A key with no stored row is left out of the
		// map rather than mapped to null, so callers must treat absence as unset.
		Map<String, String> result = new HashMap<>();

		Optional<Setting> upraiseAccess = this.dao.findByKey(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting());
		if (upraiseAccess.isPresent()) {
			result.put(SettingsEnum.UPRAISE_ACCESS.getSetting(), upraiseAccess.get().getValue());
		}

		Optional<Setting> groupAccessDefault = this.dao.findByKey(companyId,
				SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting());
		if (groupAccessDefault.isPresent()) {
			result.put(SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting(), groupAccessDefault.get().getValue());
		}

		Optional<Setting> groupAccessExceptions = this.dao.findByKey(companyId,
				SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting());
		if (groupAccessExceptions.isPresent()) {
			result.put(SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting(), groupAccessExceptions.get().getValue());
		}

		return result;
	}

	@Override
	public Map<String, String> findAll(Long companyId, User loggedInUser) {
		// Copied into a new map so the removals below do not touch the map that findAll(companyId)
		// returned.
		Map<String, String> result = new HashMap<>(findAll(companyId));
		ServiceResponse<Boolean> okrResponse = ServiceResponse.createInstance();
		// OKR manage rights are tested by running the same validation used for saves against a
		// throwaway response. Any error, including a failed bean lookup, counts as not having the
		// right and hides the OKR cron and progress keys.
		validateOkrSettings(okrResponse, loggedInUser);
		boolean hasManageOkrSettings = !okrResponse.hasAnyErrors();

		boolean hasShowSettingMenu = DirectoryPermission.hasShowSettingPage(loggedInUser);
		boolean hasManageHrmsSync = DirectoryPermission.hasManageHrmsSync(loggedInUser);
		// Internal flags and the leave visibility keys are always removed. SFTP host, user and
		// password are removed only for users without HRMS sync manage, date and Tempo keys only
		// for users without the settings page, and OKR cron and progress keys only for users
		// without OKR manage permission.
		result.entrySet()
				.removeIf(entry -> SettingsEnum.INITIAL_SETUP.getSetting().equals(entry.getKey())
						|| SettingsEnum.UPGRADE_VERSION.getSetting().equals(entry.getKey())
						|| SettingsEnum.PUBLISH_DIRECTORY.getSetting().equals(entry.getKey())
						|| SettingsEnum.PUBLISH_TEAMS.getSetting().equals(entry.getKey())
						|| SettingsEnum.EMP_SUCCESS_MIGRATION_PENDING.getSetting().equals(entry.getKey())
						|| SettingsEnum.ENT_PROPERTIES_MIGRATION_PENDING.getSetting().equals(entry.getKey())
						|| SettingsEnum.IS_BLACKLISTED.getSetting().equals(entry.getKey())
						|| ((hasManageHrmsSync == false)
								&& (SettingsEnum.SFTP_HOST.getSetting().equals(entry.getKey())
										|| SettingsEnum.SFTP_USER.getSetting().equals(entry.getKey())
										|| SettingsEnum.SFTP_PASSWORD.getSetting().equals(entry.getKey())))
						|| ((hasShowSettingMenu == false)
								&& (SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting().equals(entry.getKey())
										|| SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting().equals(entry.getKey())
										|| SettingsEnum.DATE_DAY_FORMAT.getSetting().equals(entry.getKey())
										|| SettingsEnum.DATE_DMY_FORMAT.getSetting().equals(entry.getKey())
										|| SettingsEnum.DATE_TIME_FORMAT.getSetting().equals(entry.getKey())
										|| SettingsEnum.TEMPO_ACCESS_TOKEN.getSetting().equals(entry.getKey())
										|| SettingsEnum.TEMPO_INTEGRATION_ENABLED.getSetting().equals(entry.getKey())))
						|| ((hasManageOkrSettings == false) && (SettingsEnum.JQL_CRON_EXPRESSION.getSetting()
								.equals(entry.getKey())
								|| SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting().equals(entry.getKey())
								|| SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting().equals(entry.getKey())))
						|| SettingsEnum.LEAVE_DEFAULT_VISIBILITY.getSetting().equals(entry.getKey())
						|| SettingsEnum.LEAVE_SETTING_ENFORCE_VISIBILITY.getSetting().equals(entry.getKey())
						|| SettingsEnum.LEAVE_SETTING_ENFORCED_TEAMS.getSetting().equals(entry.getKey())
						|| SettingsEnum.LEAVE_SETTING_ENFORCED_USERS.getSetting().equals(entry.getKey()));

		return result;
	}

	/**
	 * Form validation is the only check on this path. Callers acting for a user go through the
	 * three-argument overload, which applies the permission rules first.
	 */
	@Override
	public ServiceResponse<Setting> save(Long companyId, Setting settingVo) {
		ServiceResponse<Setting> response = new ServiceResponse<>();
		validateForm(settingVo, response);
		if (!response.hasAnyErrors()) {
			Setting setting = this.dao.save(companyId, settingVo);
			response.setInstance(setting);
			// Keys that SettingsEnum maps to a non-blank add-on property name are also written to
			// Jira through jiraService, using the saved entity's value.
			String addonProp = SettingsEnum.getaddonProperty(setting.getKey());
			if (StringUtils.isNotBlank(addonProp)) {
				this.jiraService.updateAddonProperty(setting.getCompanyId(),
						SettingsEnum.getaddonProperty(setting.getKey()), setting.getValue());
			}
			// Only a DEFAULT_USER_TIMEZONE save produces an event; other keys pass through
			// publishSettingUpdated without effect.
			publishSettingUpdated(setting);
		}
		return response;
	}

	@Override
	public ServiceResponse<Setting> save(Long companyId, User loggedInUser, Setting settingVo) {
		ServiceResponse<Setting> response = new ServiceResponse<>();
		// Permission errors end the call before the value is validated, so a rejected key never
		// reaches validateForm or the DAO.
		validatePermissions(settingVo, response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}

		return save(companyId, settingVo);
	}

	/**
	 * Saves the feature toggles from the settings page as one batch. The order is page permission
	 * first, then a whitelist of twelve keys, where the first unknown key returns at once with
	 * only that error. After that every entry's value is validated, and at least one feature
	 * setting must be on. Nothing is saved unless all of these pass.
	 */
	@Override
	public ServiceResponse<Map<String, String>> updateFeatureSettings(Long companyId, User loggedInUser,
			List<Setting> settingVos) {
		ServiceResponse<Map<String, String>> response = new ServiceResponse<>();
		if (!DirectoryPermission.hasShowSettingPage(loggedInUser)) {
			return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.permission.error"));
		}

		for (Setting setting : settingVos) {
			if (!SettingsEnum.ORGANISATION_NAME.getSetting().equals(setting.getKey())
					&& !SettingsEnum.CALENDAR_ENABLED.getSetting().equals(setting.getKey())
					&& !SettingsEnum.LEAVE_ENABLED.getSetting().equals(setting.getKey())
					&& !SettingsEnum.OKR_ENABLED.getSetting().equals(setting.getKey())
					&& !SettingsEnum.FEEDBACK_ENABLED.getSetting().equals(setting.getKey())
					&& !SettingsEnum.FORM_ENABLED.getSetting().equals(setting.getKey())
					&& !SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting().equals(setting.getKey())
					&& !SettingsEnum.DEFAULT_ISSUE_PANEL_ENABLED.getSetting().equals(setting.getKey())
					&& !SettingsEnum.DEFAULT_CF_ENABLED.getSetting().equals(setting.getKey())
					&& !SettingsEnum.CF_ENABLED_EXCEPTIONS.getSetting().equals(setting.getKey())
					&& !SettingsEnum.DEFAULT_OKR_ENABLED.getSetting().equals(setting.getKey())
					&& !SettingsEnum.OKR_ENABLED_EXCEPTIONS.getSetting().equals(setting.getKey())) {
				return response.addErrorMessage(
						this.i18n.getText("com.lantetia.apps.core.setting.key.invalid", setting.getKey()));
			}
		}

		// Only keys accepted by SettingsEnum.isFeatureSetting take part, and Boolean.parseBoolean
		// accepts true in any letter case, so TRUE counts as on while 1 or yes count as off. A
		// batch whose feature keys are all false, or that has no feature key at all (an empty list
		// included), gets the no-feature error.
		boolean featureSelected = false;
		for (Setting s : settingVos) {
			if (SettingsEnum.isFeatureSetting(s.getKey())) {
				boolean checked = Boolean.parseBoolean(s.getValue());
				featureSelected = featureSelected || checked;
			}
			// validateForm runs on every entry, not only on feature keys, so an over-long
			// organisation name is reported in the same response as the no-feature error.
			validateForm(s, response);
		}

		if (!featureSelected) {
			response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.settings.no.feature.selected"));
		}
		if (!response.hasAnyErrors()) {
			saveSettings(companyId, settingVos, response);
		}
		return response;
	}

	@Override
	public ServiceResponse<Map<String, String>> updateSettings(Long companyId, List<Setting> settingVos) {
		ServiceResponse<Map<String, String>> response = new ServiceResponse<>();
		for (Setting s : settingVos) {
			validateForm(s, response);
		}
		if (!response.hasAnyErrors()) {
			saveSettings(companyId, settingVos, response);
		}
		return response;
	}

	@Override
	public ServiceResponse<Map<String, String>> updateDateSettings(Long companyId, User loggedInUser,
			List<Setting> settingVos) {
		ServiceResponse<Map<String, String>> response = new ServiceResponse<>();
		if (!DirectoryPermission.hasShowSettingPage(loggedInUser)) {
			return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.permission.error"));
		}

		// The whole batch is rejected, naming the first offending key, when the date-settings
		// module is absent or any key is outside the five date keys. This runs before
		// saveSettings, so nothing is stored on rejection. The values themselves are not run
		// through validateForm.
		for (Setting setting : settingVos) {
			if ((!this.appModules.contains("date-settings")
					|| (!SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting().equals(setting.getKey())
							&& !SettingsEnum.DATE_TIME_FORMAT.getSetting().equals(setting.getKey())
							&& !SettingsEnum.DATE_DAY_FORMAT.getSetting().equals(setting.getKey())
							&& !SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting().equals(setting.getKey())
							&& !SettingsEnum.DATE_DMY_FORMAT.getSetting().equals(setting.getKey()))) == true) {
				return response
						.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.setting.key.invalid", setting.getKey()));
			}
		}

		saveSettings(companyId, settingVos, response);
		return response;
	}

	/**
	 * For each setting, in list order, this method first removes the issue-panel project
	 * properties derived from the old value. It then saves, mirrors to an add-on property, sets
	 * project properties from the new value and publishes the time zone event. deleteProjectAccess
	 * must run before dao.save because it reads the previous value back from the DAO; after the
	 * save it would see the new one. The response instance maps each saved key to its saved value.
	 */
	private void saveSettings(Long companyId, List<Setting> settingVos, ServiceResponse<Map<String, String>> response) {
		Map<String, String> result = new HashMap<>();
		for (Setting s : settingVos) {
			deleteProjectAccess(companyId, s.getKey());
			Setting setting = this.dao.save(companyId, s);
			result.put(setting.getKey(), setting.getValue());
			String addonProp = SettingsEnum.getaddonProperty(setting.getKey());
			if (StringUtils.isNotBlank(addonProp)) {
				this.jiraService.updateAddonProperty(setting.getCompanyId(),
						SettingsEnum.getaddonProperty(setting.getKey()), setting.getValue());
			}
			setProjectAccess(setting);
			// The event is built from the incoming setting rather than the saved entity;
			// publishSettingUpdated decides only by its key.
			publishSettingUpdated(s);
		}
		response.setInstance(result);
	}
	/**
	 * Only the issue panel exceptions key has project-level side effects. The old stored value is
	 * read as a JSON array of objects whose value member is a Jira project id, and each listed
	 * project has its issuePanelSettings property deleted. A missing row, a null value or the
	 * literal value made of two double quotes is skipped.
	 */
	private void deleteProjectAccess(Long companyId, String key) {
		if (SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting().equals(key)) {
			Optional<Setting> oldValue = this.dao.findByKey(companyId, key);
			if ((oldValue.isPresent()) && (((Setting) oldValue.get()).getValue() != null)
					&& (!((Setting) oldValue.get()).getValue().equals("\"\""))) {
				// Any parse or Jira failure is logged and swallowed, so the save in saveSettings
				// still goes ahead. A non-object element throws from getAsJsonObject and stops the
				// loop, leaving later projects untouched, while an object without a value member
				// is simply skipped.
				try {
					JsonParser parser = new JsonParser();
					JsonArray dataArray = parser.parse(((Setting) oldValue.get()).getValue()).getAsJsonArray();
					for (Iterator<JsonElement> jsonElements = dataArray.iterator(); jsonElements.hasNext();) {
						Optional.<JsonObject>ofNullable(((JsonElement) jsonElements.next()).getAsJsonObject())
								.map(j -> j.get("value"))
								.ifPresent(value -> this.jiraService.deleteProjectProperty(value.getAsLong(),
										"issuePanelSettings", "false"));
					}

				} catch (Exception e) {
					this.logger.error("Exception in deleteProjectAccess", e);
				}
			}
		}
	}

	/**
	 * Applies the new exceptions list: every listed project gets issuePanelSettings set to the
	 * opposite of the stored default. For example, a stored default of true and a value of
	 * [{"value":42}] set project 42 to false. A default of false, or any text other than true,
	 * sets it to true. When no default is stored, no property is written.
	 */
	private void setProjectAccess(Setting setting) {
		if ((setting.getKey() != null)
				&& (SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting().equals(setting.getKey()))) {
			// The default is read from the DAO at this moment, so within one saveSettings batch it
			// is the new default only if that key came earlier in the list.
			Optional<Setting> enabledValue = this.dao.findByKey(setting.getCompanyId(),
					SettingsEnum.DEFAULT_ISSUE_PANEL_ENABLED.getSetting());
			try {
				if ((enabledValue.isPresent()) && (setting.getValue() != null)
						&& (!"\"\"".equals(setting.getValue()))) {
					JsonParser parser = new JsonParser();
					JsonArray dataArray = parser.parse(setting.getValue()).getAsJsonArray();
					for (Iterator<JsonElement> jsonElements = dataArray.iterator(); jsonElements.hasNext();) {
						Optional.<JsonObject>ofNullable(((JsonElement) jsonElements.next()).getAsJsonObject())
								.map(j -> j.get("value"))
								.ifPresent(value -> this.jiraService.updateProjectProperty(Long.valueOf(value.getAsLong()),
										"issuePanelSettings",
										((Setting) enabledValue.get()).getValue().equals("true") ? "false" : "true"));
					}

				}

			} catch (Exception e) {
				this.logger.error("Exception in setProjectAccess", e);
			}
		}
	}

	@Override
	public Optional<Setting> findByKey(Long companyId, String settingsKey) {
		return this.dao.findByKey(companyId, settingsKey);
	}

	@Override
	public Set<Long> findAllCompaniesByTimeZone(Set<String> relatedTimeZone) {
		return this.dao.findAllCompaniesByTimeZone(relatedTimeZone);
	}

	/**
	 * Value checks per key. Errors accumulate rather than return, so one setting can get several
	 * messages and a batch reports every bad entry. Keys not named here pass unchecked.
	 */
	private void validateForm(Setting settingVo, ServiceResponse<?> response) {
		// The organisation name must be non-blank and at most 255 characters. This error is
		// attached to the field key, while the other checks add general messages.
		if ((SettingsEnum.ORGANISATION_NAME.getSetting().equals(settingVo.getKey()))
				&& ((StringUtils.isBlank(settingVo.getValue())) || (settingVo.getValue().length() > 255))) {
			response.addError(SettingsEnum.ORGANISATION_NAME.getSetting(),
					this.i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
		}
		if (((SettingsEnum.DEFAULT_KR_WEIGHT.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.DEFAULT_ALIGNMENT_WEIGHT.getSetting().equals(settingVo.getKey())))
				&& ((!NumberUtils.isCreatable(settingVo.getValue()))
						|| (NumberUtils.toDouble(settingVo.getValue()) < 0.0D)
						|| (NumberUtils.toDouble(settingVo.getValue()) > 10.0D))) {
			response.addErrorMessage(this.i18n.getText("com.lantetia.apps.okr.weightage.required"));
		}
		// Only true or false in any letter case is accepted; blank, yes or 1 fail.
		if ((SettingsEnum.SHOW_OKR_WEIGHT.getSetting().equals(settingVo.getKey()))
				&& ((StringUtils.isBlank(settingVo.getValue()))
						|| ((!Boolean.TRUE.toString().equalsIgnoreCase(settingVo.getValue()))
								&& (!Boolean.FALSE.toString().equalsIgnoreCase(settingVo.getValue()))))) {
			response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.invalid.boolean.value"));
		}
		// Date keys are refused whenever the module list lacks date-settings, whatever their
		// value.
		if ((!this.appModules.contains("date-settings"))
				&& ((SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DATE_TIME_FORMAT.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DATE_DAY_FORMAT.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DATE_DMY_FORMAT.getSetting().equals(settingVo.getKey())))) {
			response.addErrorMessage(
					this.i18n.getText("com.lantetia.apps.core.setting.key.invalid", settingVo.getKey()));
		}
	}

	/**
	 * Per-key permission and feature rules for single saves. The groups are independent if
	 * statements, so a key is tested against each group and errors accumulate. The first group is
	 * refused outright on this path; access, rollout and SFTP keys are written instead by
	 * updateUserAccess, updateGroupBasedAccess and saveSftpSettings.
	 */
	private void validatePermissions(Setting settingVo, ServiceResponse<?> response, User loggedInUser) {
		if ((SettingsEnum.LIMITED_ROLLOUT.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.INITIAL_SETUP.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.IS_BLACKLISTED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.UPGRADE_VERSION.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.ENT_PROPERTIES_MIGRATION_PENDING.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.EMP_SUCCESS_MIGRATION_PENDING.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.UPRAISE_ACCESS.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.SERVER_TO_CLOUD_MIGRATION_STATUS.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.FEEDBACK_DEFAULT_VISIBILITY.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_DEFAULT_VISIBILITY.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.TEMPO_ACCESS_TOKEN.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.TEMPO_INTEGRATION_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.SFTP_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.SFTP_HOST.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.SFTP_USER.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.SFTP_PASSWORD.getSetting().equals(settingVo.getKey()))) {
			response.addErrorMessage(
					this.i18n.getText("com.lantetia.apps.core.setting.key.invalid", settingVo.getKey()));
		}
		if ((SettingsEnum.CREATE_OKR_LABEL.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_REMINDERS_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.KR_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.METRIC_KR_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.LINK_ISSUE_ACTION_METRIC.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.TO_DO_KR_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.LINK_ISSUE_ACTION_TODO.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.ISSUE_AS_KR_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.JQL_CRON_EXPRESSION.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_CONF_STATUS_MANUAL_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_TYPE_COMPANY_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_TYPE_TEAM_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_TYPE_INDIVIDUAL_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_TYPE_COMPANY_NAME.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_TYPE_TEAM_NAME.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_TYPE_INDIVIDUAL_NAME.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_HIERARCHY_VISIBILITY_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_ISSUE_PROPERTIES_ENABLED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.OKR_MULTIPLE_ALIGNMENT_ENAMBED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.SHOW_OKR_WEIGHT.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.DEFAULT_KR_WEIGHT.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.DEFAULT_ALIGNMENT_WEIGHT.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.SHOW_OKR_PROGRESS_CHART.getSetting().equals(settingVo.getKey()))) {
			// Both the feature flag and the OKR manage permission are checked. The flag is read
			// for the logged-in user's company, not for the companyId passed to save.
			validateFeatureEnabled(response, loggedInUser.getCompanyId(), "okr_enabled");
			validateOkrSettings(response, loggedInUser);
		}
		if ((SettingsEnum.LINK_ISSUE_TO_FEEDBACK.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.LINK_OBJECTIVE_TO_FEEDBACK.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.LINK_KR_TO_FEEDBACK.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.CREATE_FEEDBACK_LABEL.getSetting().equals(settingVo.getKey()))) {
			// Feedback keys need feedback_enabled and must pass the feedback manage check.
			validateFeatureEnabled(response, loggedInUser.getCompanyId(), "feedback_enabled");
			validateFeedbackSettings(response, loggedInUser);
		}
		// Feature toggles, the leave name, date formats, the organisation name and the issue
		// panel, CF and OKR exception keys need the settings page permission. Without it they get
		// the general permission error.
		if ((!DirectoryPermission.hasShowSettingPage(loggedInUser))
				&& ((SettingsEnum.isFeatureSetting(settingVo.getKey()))
						|| (SettingsEnum.SETTING_LEAVE_NAME.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DATE_DAY_FORMAT.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DATE_DMY_FORMAT.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DATE_TIME_FORMAT.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.ORGANISATION_NAME.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DEFAULT_ISSUE_PANEL_ENABLED.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DEFAULT_CF_ENABLED.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.CF_ENABLED_EXCEPTIONS.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.DEFAULT_OKR_ENABLED.getSetting().equals(settingVo.getKey()))
						|| (SettingsEnum.OKR_ENABLED_EXCEPTIONS.getSetting().equals(settingVo.getKey())))) {
			response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.permission.error"));
		}
		if ((SettingsEnum.LEAVE_AVAILED_PAST_DATED.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.LEAVE_AVAILED_WITHOUT_APPROVAL.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.LEAVE_DEFAULT_VISIBILITY.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.LEAVE_SETTING_ENFORCE_VISIBILITY.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.LEAVE_SETTING_ENFORCED_TEAMS.getSetting().equals(settingVo.getKey()))
				|| (SettingsEnum.LEAVE_SETTING_ENFORCED_USERS.getSetting().equals(settingVo.getKey()))) {
			// Leave keys need leave_enabled and must pass the leave manage check, the same pair of
			// checks that updateLeaveSetting applies.
			validateFeatureEnabled(response, loggedInUser.getCompanyId(), "leave_enabled");
			validateLeaveSettings(response, loggedInUser);
		}
	}

	/**
	 * The permission service is fetched by bean name on each call. Any exception, including a
	 * missing bean, adds the permission error, so OKR saves are refused and findAll hides OKR keys
	 * when the check cannot run.
	 */
	private void validateOkrSettings(ServiceResponse<?> response, User loggedInUser) {
		try {
			PermissionDataService service = (PermissionDataService) BeanCreator
					.getBean("permissionDataServiceImpl", PermissionDataService.class);
			service.validateManageSetting(response, loggedInUser);
		} catch (Exception e) {
			this.logger.info("In validateOkrSettings {}", e.getMessage());
			response.addErrorMessage(this.i18n.getText(CORE_PERMISSIONS_ERROR_MSG));
		}
	}

	/**
	 * Same lookup for the feedback permission service, but an exception here is only logged and
	 * adds no error, so the outcome then rests on the feature-flag check alone.
	 */
	private void validateFeedbackSettings(ServiceResponse<?> response, User loggedInUser) {
		try {
			PermissionDataService service = (PermissionDataService) BeanCreator
					.getBean("feedbackPermissionDataServiceImpl", PermissionDataService.class);
			service.validateManageSetting(response, loggedInUser);
		} catch (Exception e) {
			this.logger.info("In validateFeedbackSettings {}", e.getMessage());
		}
	}

	/**
	 * Leave variant that behaves like the feedback one: exceptions are logged without adding an
	 * error.
	 */
	private void validateLeaveSettings(ServiceResponse<?> response, User loggedInUser) {
		try {
			PermissionDataService service = (PermissionDataService) BeanCreator
					.getBean("leavePermissionDataServiceImpl", PermissionDataService.class);
			service.validateManageSetting(response, loggedInUser);
		} catch (Exception e) {
			this.logger.info("In validateLeaveSettings {}", e.getMessage());
		}
	}

	/**
	 * Adds the generic feature-disabled message whenever isFeatureEnable returns false, which
	 * includes the case of a missing row.
	 */
	private void validateFeatureEnabled(ServiceResponse<?> response, Long companyId, String feature) {

		boolean enabled = isFeatureEnable(companyId, feature);

		if (enabled == false) {
			response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.feature.disabled.page.msg"));
		}

	}


	/**
	 * Indexes the DAO result by company id. A company with no row for the key is absent from the
	 * map, and if the DAO returns two rows for one company the later one wins.
	 */
	@Override
	public Map<Long, Setting> findByKeyAndCompanyIds(List<Long> companyIds, String key) {
		List<Setting> settings = this.dao.findByKeyAndCompanyIds(companyIds, key);
		Map<Long, Setting> map = new HashMap<>();
		for (Setting s : settings) {
			map.put(s.getCompanyId(), s);
		}
		return map;
	}

	/**
	 * Only DEFAULT_USER_TIMEZONE changes are announced; a null setting is accepted and ignored.
	 */
	private void publishSettingUpdated(Setting settingVo) {
		if ((settingVo != null) && (SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting().equals(settingVo.getKey()))) {
			SettingUpdatedEvent event = new SettingUpdatedEvent(settingVo);
			this.eventPublisher.publishEvent(event);
		}
	}

	/**
	 * The checks run against the logged-in user's company, while the saves go to companyId. Each
	 * key goes through the two-argument save, so validateForm and add-on mirroring apply, but the
	 * ServiceResponse returned by each save is not examined.
	 */
	@Override
	public ServiceResponse<LeaveSettingVo> updateLeaveSetting(Long companyId, User loggedInUser,
			LeaveSettingVo leaveSettingVo) {
		ServiceResponse<LeaveSettingVo> response = ServiceResponse.createInstance();
		validateFeatureEnabled(response, loggedInUser.getCompanyId(), "leave_enabled");
		validateLeaveSettings(response, loggedInUser);
		if (response.hasAnyErrors()) {
			return response;
		}
		try {
			// getDefaultVisibility() must be set; if it is null this line throws, and the catch
			// turns the exception message into the response error. Enforce visibility is saved
			// only when given, while enforced users and teams are always written, replacing the
			// stored values with whatever the getters return.
			save(companyId, new SettingVo(companyId, SettingsEnum.LEAVE_DEFAULT_VISIBILITY.getSetting(),
					leaveSettingVo.getDefaultVisibility().toString()));
			if (leaveSettingVo.getEnforceVisibility() != null) {
				save(companyId, new SettingVo(companyId, SettingsEnum.LEAVE_SETTING_ENFORCE_VISIBILITY.getSetting(),
						leaveSettingVo.getEnforceVisibility().toString()));
			}
			save(companyId, new SettingVo(companyId, SettingsEnum.LEAVE_SETTING_ENFORCED_USERS.getSetting(),
					leaveSettingVo.getEnforcedUsersStr()));
			save(companyId, new SettingVo(companyId, SettingsEnum.LEAVE_SETTING_ENFORCED_TEAMS.getSetting(),
					leaveSettingVo.getEnforcedTeamsStr()));
		} catch (Exception e) {
			this.logger.error("Exception in while updating leave settings ", e);
			return response.addErrorMessage(e.getMessage());
		}
		response.setInstance(leaveSettingVo);
		return response;
	}

	@Override
	public ServiceResponse<LeaveSettingVo> getLeaveSettings(Long companyId) {
		ServiceResponse<LeaveSettingVo> response = ServiceResponse.createInstance();
		validateFeatureEnabled(response, companyId, "leave_enabled");
		if (response.hasAnyErrors()) {
			return response;
		}
		LeaveSettingVo leaveSettingVo = new LeaveSettingVo();
		Map<String, String> settingsMap = findAll(companyId);
		for (Map.Entry<String, String> entry : settingsMap.entrySet()) {
			setLeaveSettingData((Map.Entry<String, String>) entry, leaveSettingVo, companyId);
		}
		response.setInstance(leaveSettingVo);
		return response;
	}

	/**
	 * A stored default visibility that is not an integer makes Integer.valueOf throw
	 * NumberFormatException, which is caught neither here nor in getLeaveSettings. Enforce
	 * visibility becomes false when null and otherwise follows Boolean.valueOf, so only true in
	 * any letter case gives true.
	 */
	private void setLeaveSettingData(Map.Entry<String, String> entry, LeaveSettingVo leaveSettingVo, Long companyId) {
		if (((String) entry.getKey()).equals(SettingsEnum.LEAVE_DEFAULT_VISIBILITY.getSetting())) {
			leaveSettingVo.setDefaultVisibility(Integer.valueOf((String) entry.getValue()));
		}
		if (((String) entry.getKey()).equals(SettingsEnum.LEAVE_SETTING_ENFORCE_VISIBILITY.getSetting())) {
			leaveSettingVo
					.setEnforceVisibility((entry.getValue() != null) ? Boolean.valueOf((String) entry.getValue())
							: Boolean.FALSE);
		}
		if (((String) entry.getKey()).equals(SettingsEnum.LEAVE_SETTING_ENFORCED_USERS.getSetting())) {
			leaveSettingVo.setEnforcedUsers(getEnforcedUsersList((String) entry.getValue(), companyId));
		}
		if (((String) entry.getKey()).equals(SettingsEnum.LEAVE_SETTING_ENFORCED_TEAMS.getSetting())) {
			leaveSettingVo.setEnforcedTeams(getEnforcedTeamsList((String) entry.getValue(), companyId));
		}
	}

	@Override
	public String getSettingLeaveName(Long companyId) {
		Optional<Setting> leaveObject = this.dao.findByKey(companyId, SettingsEnum.SETTING_LEAVE_NAME.getSetting());
		String leaveName = "Leave";
		if ((leaveObject.isPresent()) && (((Setting) leaveObject.get()).getValue() != null)) {
			leaveName = ((Setting) leaveObject.get()).getValue();
		}
		return leaveName;
	}

	@Override
	@Transactional
	public void updateUserRole(Long companyId, Boolean settingValue) {
		try {
			String addonProp = SettingsEnum.getaddonProperty(SettingsEnum.LIMITED_ROLLOUT.getSetting());
			if (StringUtils.isNotBlank(addonProp)) {
				this.jiraService.updateAddonProperty(companyId, SettingsEnum.LIMITED_ROLLOUT.getSetting(),
						settingValue.toString());
			}
			// Anything other than Boolean.TRUE, including null, selects the false direction for
			// the role choice.
			String changeFrom = (Boolean.TRUE.equals(settingValue) ? "USER" : "NO_ACCESS");
			String changeTo = (Boolean.TRUE.equals(settingValue) ? "NO_ACCESS" : "USER");
			Optional<Role> roleOpt = this.roleDao.findByName(companyId, changeTo);
			Optional<Role> roleFromOpt = this.roleDao.findByName(companyId, changeFrom);
			if ((roleOpt.isPresent()) && (roleFromOpt.isPresent())) {
				// pageable is never advanced: each pass reads page 0, holding up to 100 users of
				// the source role in id order.
				Sort sort = Sort.by(Sort.Direction.ASC, new String[] { "id" });
				int page = 0;
				int maxResult = 100;
				PageRequest pageable = PageRequest.of(page, maxResult, sort);
				List<Long> roleIds = new ArrayList<>();
				roleIds.add(((Role) roleFromOpt.get()).getId());
				UserFilter userFilter = UserFilter.init().roleIds(roleIds).build();
				// Updated users drop out of the role filter, so the first page is re-read until it is empty
				for (Page<User> usersPage = this.userDao.findAll(companyId, userFilter, pageable,
						new UserConverterConfig()); usersPage
								.hasContent(); usersPage = this.userDao.findAll(companyId, userFilter, pageable,
										new UserConverterConfig()))
					updateUserRole(companyId, usersPage.getContent(), (Role) roleOpt.get());
			}
		} catch (Exception e) {
			this.logger.error("Exception in updateUserRole method", e);
		}
	}

	/**
	 * Builds a UserVo for each user carrying the target role, then applies the roles one user at a
	 * time through bulkUpdateUsersRole.
	 */
	private void updateUserRole(Long companyId, List<User> userList, Role role) {
		List<User> userVos = userList.stream().map(u -> {
			UserVo vo = UserVo.populate(u);
			vo.setRole(RoleVo.populate(role));
			return vo;
		}).collect(Collectors.toList());
		bulkUpdateUsersRole(companyId, userVos);
	}

	/**
	 * Requires edit-user permission for any user. A TRUE instance only means the one-time job was
	 * scheduled; the sync itself runs later in userDataSync.
	 */
	@Override
	public ServiceResponse<Boolean> triggerUserSyncData(Long companyId, User loggedInUser, List<String> groups) {
		ServiceResponse<Boolean> response = new ServiceResponse<>();
		if (!DirectoryPermission.hasEditUserForAny(loggedInUser)) {
			response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.user.sync.permission.error"));
			return response;
		}
		validateUserDataSyncJobRunning(companyId, response);
		if (!response.hasAnyErrors()) {
			DataSyncJobService dataSyncJobService = (DataSyncJobService) BeanCreator.getBean(DataSyncJobService.class);
			dataSyncJobService.userDataSyncOneTimeJob(companyId, groups);
			response.setInstance(Boolean.TRUE);
		}
		return response;
	}

	private void validateUserDataSyncJobRunning(Long companyId, ServiceResponse<Boolean> response) {
		// The job name is built from companyId and the job id, and is looked up in the
		// one-time-job group.
		JobService jobService = (JobService) BeanCreator.getBean(JobService.class);
		boolean isJobRunning = jobService.isJobRunning(jobService.getJobName(companyId, "user-data-sync-one-time-job"),
				"one-time-job");
		if (isJobRunning) {
			response.addErrorMessage(
					this.i18n.getText("com.lantetia.apps.employee.garrison.settings.user.sync.job.error"));
		}
	}

	@Override
	public void userDataSync(Long companyId, List<String> groups) {
		bulkSyncUsers(companyId);
		if (!CollectionUtils.isEmpty(groups)) {
			importNewUsers(companyId, groups);
		}
	}

	/**
	 * Switches how users get access. The checks run in this order, and each returns at once:
	 * settings page permission, an access mode within ALL_USERS_ACCESS to JIRA_GROUP_BASED_ACCESS
	 * inclusive, a non-empty group list for group mode, a self-lockout check for group mode, and
	 * no role or group access job already running.
	 */
	@Override
	public ServiceResponse<Boolean> updateUserAccess(Long companyId, User loggedInUser, int upraiseAccess,
			boolean allowGroupBasedAccess, List<String> groups) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		if (!DirectoryPermission.hasShowSettingPage(loggedInUser)) {
			return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
		if ((upraiseAccess < Constants.ALL_USERS_ACCESS.intValue())
				|| (upraiseAccess > Constants.JIRA_GROUP_BASED_ACCESS.intValue())) {
			return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.settings.invalid.user.access.error"));
		}
		if ((Constants.JIRA_GROUP_BASED_ACCESS.equals(Integer.valueOf(upraiseAccess))) && (groups.isEmpty())) {
			return response
					.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.settings.jiragroups.update.error"));
		}
		// Self-lockout check. With allowGroupBasedAccess the listed groups gain access, so the
		// caller must be in one of them; without it the listed groups are excluded, so the caller
		// must be in none. For example, with groups [devs] and a caller in [qa], allow=true fails
		// and allow=false passes. If Jira returns no user, the caller has no groups, so allow=true
		// always fails.
		if (Constants.JIRA_GROUP_BASED_ACCESS.equals(Integer.valueOf(upraiseAccess))) {
			User jiraUser = this.jiraService.getUser(companyId, loggedInUser.getAccountId(), true);
			List<String> userGroups = (List<String>) Optional.<User>ofNullable(jiraUser).map(User::getGroupNames)
					.orElse(Collections.emptyList());
			if (((allowGroupBasedAccess) && (userGroups.stream().noneMatch(g -> groups.contains(g))))
					|| ((!allowGroupBasedAccess) && (userGroups.stream().anyMatch(g -> groups.contains(g))))) {
				return response.addErrorMessage(
						this.i18n.getText("com.lantetia.apps.core.settings.access.denied.for.self.error"));
			}
		}
		validateIsUserRoleUpdateJobRunning(companyId, response);
		if (response.hasAnyErrors()) {
			return response;
		}
		// The mode is saved before the rollout or group work runs, and it is mirrored to the
		// add-on property afterwards for every mode.
		SettingVo userAccess = new SettingVo(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting(),
				String.valueOf(upraiseAccess));
		this.dao.save(companyId, userAccess);
		// Modes below group mode go through limited rollout; group mode replaces rollout with
		// group rules.
		if (upraiseAccess < Constants.JIRA_GROUP_BASED_ACCESS.intValue()) {
			updateLimitedRollout(companyId, upraiseAccess);
		} else {
			updateGroupBasedAccess(companyId, allowGroupBasedAccess, groups);
		}
		this.jiraService.updateAddonProperty(companyId, SettingsEnum.UPRAISE_ACCESS.getaddonProperty(),
				String.valueOf(upraiseAccess));
		return response.setInstance(Boolean.TRUE);
	}

	/**
	 * ALL_USERS_ACCESS turns limited rollout off, and any other mode below group mode turns it on.
	 * The default role is switched first, then the job that moves existing users is scheduled with
	 * the saved boolean.
	 */
	private void updateLimitedRollout(Long companyId, int upraiseAccess) {
		SettingVo settingVo = new SettingVo();
		settingVo.setKey(SettingsEnum.LIMITED_ROLLOUT.getSetting());
		settingVo.setCompanyId(companyId);

		if (Constants.ALL_USERS_ACCESS.equals(Integer.valueOf(upraiseAccess))) {
			settingVo.setValue(Boolean.FALSE.toString());
		} else {
			settingVo.setValue(Boolean.TRUE.toString());
		}
		Setting setting = this.dao.save(companyId, settingVo);
		changeDefaultRole(companyId, setting);
		this.userRoleUpdateJobService.userRoleUpdateOneTimeJob(companyId,
				Boolean.parseBoolean(setting.getValue()));
	}

	/**
	 * True makes NO_ACCESS the default role and false makes USER the default. Other keys, or a
	 * role that cannot be found, leave the default unchanged.
	 */
	private void changeDefaultRole(Long companyId, Setting setting) {
		if (SettingsEnum.LIMITED_ROLLOUT.getSetting().equals(setting.getKey())) {
			String roleName = Boolean.parseBoolean(setting.getValue()) ? "NO_ACCESS" : "USER";
			Optional<Role> role = this.roleDao.findByName(companyId, roleName);
			if (role.isPresent()) {
				this.roleDao.setDefault(companyId, (Role) role.get());
			}
		}
	}

	/**
	 * Stores the allow flag and the groups joined with commas (an empty list stores an empty
	 * string). It then forces limited rollout off so that USER becomes the default role, mirrors
	 * that flag to Jira when an add-on property is mapped, and schedules the job that applies the
	 * group rules to existing users.
	 */
	@Override
	public void updateGroupBasedAccess(Long companyId, boolean allowGroups, List<String> groupList) {
		SettingVo groupAccessSetting = new SettingVo(companyId, SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting(),
				Boolean.toString(allowGroups));
		this.dao.save(companyId, groupAccessSetting);

		SettingVo groupAccessExceptions = new SettingVo(companyId, SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting(),
				String.join(",", groupList));
		this.dao.save(companyId, groupAccessExceptions);

		SettingVo settingVo = new SettingVo();
		settingVo.setKey(SettingsEnum.LIMITED_ROLLOUT.getSetting());
		settingVo.setCompanyId(companyId);
		settingVo.setValue(Boolean.FALSE.toString());

		Setting savedSetting = this.dao.save(companyId, settingVo);
		changeDefaultRole(companyId, savedSetting);

		String addonProp = SettingsEnum.getaddonProperty(SettingsEnum.LIMITED_ROLLOUT.getSetting());
		if (StringUtils.isNotBlank(addonProp)) {
			this.jiraService.updateAddonProperty(companyId, SettingsEnum.LIMITED_ROLLOUT.getSetting(),
					Boolean.FALSE.toString());
		}

		this.userRoleUpdateJobService.userGroupAccessUpdateJob(companyId);
	}

	/**
	 * Either the role update job or the group access job blocks the change. The second job is
	 * looked up only when the first is not running.
	 */
	private void validateIsUserRoleUpdateJobRunning(Long companyId, ServiceResponse<Boolean> response) {
		JobService jobService = (JobService) BeanCreator.getBean(JobService.class);
		boolean isJobRunning = jobService.isJobRunning(
				jobService.getJobName(companyId, "user-role-update-onetime-job"), "one-time-job");
		if (!isJobRunning) {
			isJobRunning = jobService.isJobRunning(jobService.getJobName(companyId, "group-access-update-job"),
					"one-time-job");
		}
		if (isJobRunning) {
			response.addErrorMessage(this.i18n
					.getText("com.lantetia.apps.employee.garrison.settings.limitedrollout.update.job.error"));
		}
	}

	@Override
	public boolean isFeatureEnable(Long companyId, String key) {
		boolean enabled = false;
		Optional<Setting> featureEnabled = findByKey(companyId, key);
		if ((featureEnabled != null) && (featureEnabled.isPresent())) {
			enabled = Boolean.valueOf(((Setting) featureEnabled.get()).getValue()).booleanValue();
		}
		return enabled;
	}

	@Override
	public void updateGroupRole(Long companyId, Boolean allowGroupAccess, String groups) {
		try {
			// Jira group members are gathered once and keyed by account id. A group that fails to
			// load aborts the update, so its members are not moved to NO_ACCESS.
			List<String> groupList = StringSplitter.splitToList(groups);

			Map<String, User> groupUsersMap = getGroupUserAccountIds(companyId, groupList);
			Set<String> groupAccountIds = groupUsersMap.keySet();

			if (Boolean.TRUE.equals(allowGroupAccess)) {
				updateGroupUserRole(companyId, groupAccountIds, groupUsersMap);
			} else {
				Optional<Role> defaultRoleOpt = this.roleDao.findDefault(companyId);
				List<User> noAccessUsers = this.userService.findByRoleName(companyId, "NO_ACCESS");
				List<User> includeList = new ArrayList<>();
				// When there is no default role the loop adds no one, so no user is restored.
				for (User user : (List<User>) Optional.<List>ofNullable(noAccessUsers).orElse(Collections.emptyList())) {
					if ((!groupAccountIds.contains(user.getAccountId())) && defaultRoleOpt.isPresent()) {
						UserVo vo = UserVo.populate(user);
						vo.setRole(RoleVo.populate(defaultRoleOpt.get()));
						includeList.add(vo);
					}
				}
				bulkUpdateUsersRole(companyId, includeList);

				Optional<Role> noAccessRoleOpt = this.roleDao.findByName(companyId, "NO_ACCESS");
				// Group members are matched against stored users by account id, so members who
				// have no stored user are not created on this path.
				List<User> groupUsers = this.userService.findByAccountIds(companyId, groupAccountIds);
				List<User> excludeList = new ArrayList<>();
				for (User user : (List<User>) Optional.<List>ofNullable(groupUsers).orElse(Collections.emptyList())) {
					if (noAccessRoleOpt.isPresent()) {
						UserVo vo = UserVo.populate(user);
						vo.setRole(RoleVo.populate(noAccessRoleOpt.get()));
						excludeList.add(vo);
					}
				}
				bulkUpdateUsersRole(companyId, excludeList);
			}
		} catch (Exception e) {
			this.logger.error("Exception in updateGroupRole method", e);
		}
	}

	/**
	 * Walks active users in pages of 50. A group member holding NO_ACCESS gets the default role,
	 * group members with any other role are left alone, and every active user outside the groups
	 * gets NO_ACCESS. Each seen account id is removed from groupAccountIds, so what remains
	 * afterwards are members with no active stored user, and these are handed to
	 * groupAccessCreateNewUsers.
	 */
	private void updateGroupUserRole(Long companyId, Set<String> groupAccountIds, Map<String, User> groupUsersMap) {
		Optional<Role> noAccessRoleOpt = this.roleDao.findByName(companyId, "NO_ACCESS");
		Optional<Role> defaultAccessRoleOpt = this.roleDao.findDefault(companyId);
		int pageSize = 50;
		PageRequest pageRequest = PageRequest.of(0, pageSize);
		List<Integer> statusIds = new LinkedList<>();
		statusIds.add(User.ACTIVE);
		UserFilter userFilter = UserFilter.init().statusIds(statusIds).build();
		UserConverterConfig userConverterConfig = new UserConverterConfig(new RoleConverterConfig()); do {
			Page<User> currentPage = this.userService.findAll(companyId, userFilter, pageRequest, null,
					userConverterConfig);
			List<User> users = currentPage.getContent();
			List<User> includeList = new LinkedList<>();
			List<User> excludeList = new LinkedList<>();
			for (User user : users) {
				if ((groupAccountIds.contains(user.getAccountId())) && ("NO_ACCESS".equals(user.getRole().getName())))
					defaultAccessRoleOpt.ifPresent(role -> {
						UserVo vo = UserVo.populate(user);
						vo.setRole(RoleVo.populate(role));
						includeList.add(vo);
					});
				if (!groupAccountIds.contains(user.getAccountId())) {
					noAccessRoleOpt.ifPresent(role -> {
						UserVo vo = UserVo.populate(user);
						vo.setRole(RoleVo.populate(role));
						excludeList.add(vo);
					});
				}
				// groupAccountIds is the key view of groupUsersMap, so this removal also drops the
				// entry from that map; the leftover ids still find their users there.
				groupAccountIds.remove(user.getAccountId());
			}
			bulkUpdateUsersRole(companyId, includeList);
			bulkUpdateUsersRole(companyId, excludeList);
			// Roles change but the filter is on status only, so updated users stay in the filtered
			// set and page offsets do not shift. The loop stops on a page with fewer than 50
			// users, so with 100 active users a third, empty page is read.
			pageRequest = PageRequest.of(pageRequest.getPageNumber() + 1, 50);
			pageSize = currentPage.getNumberOfElements();
		} while (pageSize == 50);
		groupAccessCreateNewUsers(companyId, groupAccountIds, groupUsersMap, (Role) defaultAccessRoleOpt.orElse(null));
	}

	/**
	 * Creates a user with the default role for each leftover member whose Jira status is active
	 * and who has no stored row at all, so inactive or deleted stored users are not duplicated.
	 * When there is no default role, nothing is created.
	 */
	private void groupAccessCreateNewUsers(Long companyId, Set<String> groupAccountIds,
			Map<String, User> groupUsersMap, Role defaultRole) {
		if (defaultRole != null) {
			for (String accountId : groupAccountIds) {
				User user = (User) groupUsersMap.get(accountId);
				if ((user != null) && (User.ACTIVE.equals(user.getStatus()))) {
					User dbUser = (User) this.userDao.findByAccountId(companyId, accountId,
							new UserConverterConfig());
					if (dbUser == null) {
						UserVo vo = UserVo.populate(user);
						vo.setRole(RoleVo.populate(defaultRole));
						this.userService.create(companyId, vo);
					}
				}
			}
		}
	}

	/**
	 * distinct() removes repeated group memberships only when the User objects are equal. An
	 * account id that still repeats makes Collectors.toMap throw IllegalStateException, which
	 * updateGroupRole logs.
	 */
	private Map<String, User> getGroupUserAccountIds(Long companyId, List<String> groupList) {
		List<User> users = getGroupUsers(companyId, groupList, true);
		return (Map<String, User>) users.stream().distinct()
				.collect(Collectors.toMap(u -> u.getAccountId(), Function.<User>identity()));
	}

	/**
	 * Makes one userService call per user, using the role already set on each UserVo.
	 */
	private void bulkUpdateUsersRole(Long companyId, List<User> users) {
		for (User user : users) {
			this.userService.updateUserRole(companyId, user.getId(), user.getRole());
		}
	}

	@Override
	public void bulkUpdateUsers(Long companyId, List<User> users) {
		for (User user : users) {
			UserVo userVo = UserVo.populate(user);
			this.userService.updateJiraUserDetails(companyId, userVo);
		}
	}

	/**
	 * Saves the HRMS SFTP settings and then tests the connection. The instance reports the test,
	 * not the save: FALSE when validation failed or the stored settings could not connect, and
	 * TRUE after a successful test or after sync was disabled.
	 */
	@Override
	@Transactional
	public ServiceResponse<Boolean> saveSftpSettings(Long companyId, User loggedInUser, SftpSettingsVo sftpSettingsVo) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		if (!DirectoryPermission.hasManageHrmsSync(loggedInUser)) {
			return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
		// A null enable flag is an error. A false flag skips field validation and saves only
		// SFTP_ENABLED, leaving the stored host, user and password as they were.
		if (sftpSettingsVo.isEnableHrmsSync() == null) {
			response.addError("enableHrmsSync", this.i18n.getText("com.lantetia.apps.core.field.is.required"));
		}
		if (Boolean.TRUE.equals(sftpSettingsVo.isEnableHrmsSync())) {
			validateSaveSftpSettings(companyId, sftpSettingsVo, response);
		}
		if (!response.hasAnyErrors()) {
			save(companyId,
					new SettingVo(companyId, SettingsEnum.SFTP_ENABLED.getSetting(), sftpSettingsVo.isEnableHrmsSync().toString()));
			if (Boolean.TRUE.equals(sftpSettingsVo.isEnableHrmsSync())) {
				save(companyId, new SettingVo(companyId, SettingsEnum.SFTP_HOST.getSetting(), sftpSettingsVo.getHostName()));
				save(companyId, new SettingVo(companyId, SettingsEnum.SFTP_PORT.getSetting(), sftpSettingsVo.getPort()));
				save(companyId, new SettingVo(companyId, SettingsEnum.SFTP_USER.getSetting(), sftpSettingsVo.getUserName()));
				// The password is written only when getChangePassword is TRUE.
				// validateSaveSftpSettings sets that flag after encrypting a supplied password, so
				// the stored value is the encrypted one, and a password that was not supplied
				// keeps its stored value.
				if (Boolean.TRUE.equals(sftpSettingsVo.getChangePassword())) {
					save(companyId,
							new SettingVo(companyId, SettingsEnum.SFTP_PASSWORD.getSetting(), sftpSettingsVo.getPassword()));
				}
				save(companyId,
						new SettingVo(companyId, SettingsEnum.SFTP_FILE_DIR.getSetting(), sftpSettingsVo.getDirectory()));

				// The test reads the settings back from storage rather than using the request, so
				// it checks what was saved, including the stored password when none was supplied.
				// A result of 1 is handled as the failure case.
				SftpSettingsVo settings = getSftpSettings(companyId);
				int connectType = SftpClientUtil.checkSftpConnect(settings);
				if (connectType == 1) {
					response.setInstance(Boolean.FALSE);
				} else {
					response.setInstance(Boolean.TRUE);
				}
			} else {
				response.setInstance(Boolean.TRUE);
			}
		} else {
			response.setInstance(Boolean.FALSE);
		}
		return response;
	}

	/**
	 * Field rules for enabling SFTP; each error is attached to its field name.
	 */
	private void validateSaveSftpSettings(Long companyId, SftpSettingsVo sftpSettingsVo,
			ServiceResponse<?> response) {
		if ((StringUtils.isBlank(sftpSettingsVo.getHostName())) || (StringUtils.length(sftpSettingsVo.getHostName()) > 255)) {
			response.addError("hostName", this.i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
		}
		if (StringUtils.length(sftpSettingsVo.getDirectory()) > 255) {
			response.addError("directory", this.i18n.getText("com.lantetia.apps.core.field.cannot.greater.than.255"));
		}
		// NumberUtils.toInt returns 0 for text that is not an integer, so abc and 0 are both
		// rejected as invalid ports, while 22 passes.
		if (StringUtils.isBlank(sftpSettingsVo.getPort())) {
			response.addError("port", this.i18n.getText("com.lantetia.apps.core.field.is.required"));
		} else if (NumberUtils.toInt(sftpSettingsVo.getPort()) == 0) {
			response.addError("port",
					this.i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.port.invalid"));
		}
		if (StringUtils.isBlank(sftpSettingsVo.getUserName())) {
			response.addError("userName", this.i18n.getText("com.lantetia.apps.core.field.is.required"));
		}
		Optional<Setting> sftpEnabled = this.dao.findByKey(companyId, SettingsEnum.SFTP_ENABLED.getSetting());
		Optional<Setting> sftpUser = this.dao.findByKey(companyId, SettingsEnum.SFTP_USER.getSetting());
		// A password is required when SFTP_ENABLED has never been stored, when the caller asks to
		// change it, or when sync was set up without a stored user. Otherwise a blank password is
		// allowed and the stored one is kept.
		if ((!sftpEnabled.isPresent()) || ((sftpEnabled.isPresent()) && (Boolean.TRUE.equals(sftpSettingsVo.getChangePassword()))) || ((sftpEnabled.isPresent()) && (!sftpUser.isPresent()))) {
			if (StringUtils.isBlank(sftpSettingsVo.getPassword())) {
				response.addError("password", this.i18n.getText("com.lantetia.apps.core.field.is.required"));
			} else {
				try {
					// The request object is modified in place: its password becomes the ciphertext
					// and changePassword is forced to TRUE, which is what makes saveSftpSettings
					// store it. If encryption fails, the exception message is used as the i18n
					// key.
					String encryptedPassword = CryptoUtil.encrypt(sftpSettingsVo.getPassword());
					sftpSettingsVo.setPassword(encryptedPassword);
					sftpSettingsVo.setChangePassword(Boolean.TRUE);
				} catch (Exception e) {
					response.addError("password", this.i18n.getText(e.getMessage()));
				}
			}
		}
	}
	@Override
	@Transactional
	public ServiceResponse<JsonObject> getHrmsSyncData(Long companyId, User loggedInUser, SftpSettingsVo sftpSettingsVo) {
		ServiceResponse<JsonObject> response = ServiceResponse.createInstance();
		if (!DirectoryPermission.hasManageHrmsSync(loggedInUser)) {
			return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
		Optional<Setting> sftpEnabled = this.dao.findByKey(companyId, SettingsEnum.SFTP_ENABLED.getSetting());
		boolean isSftpEnabled = false;
		if (sftpEnabled.isPresent()) {
			isSftpEnabled = Boolean.TRUE.equals(Boolean.parseBoolean(((Setting) sftpEnabled.get()).getValue()));
		}
		if (!isSftpEnabled) {
			return response
					.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.auto.sync.disabled"));
		}
		if (StringUtils.isBlank(sftpSettingsVo.getFileName())) {
			response.addError("fileName",
					this.i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.valid.json.file.required"));
			return response;
		}
		if (StringUtils.length(sftpSettingsVo.getFileName()) > 255) {
			response.addError("fileName", this.i18n.getText("com.lantetia.apps.core.field.cannot.greater.than.255"));
			return response;
		}

		SftpSettingsVo settings = getSftpSettings(companyId);
		int connectType = SftpClientUtil.checkSftpConnect(settings);
		if (connectType == 1) {
			response.addErrorMessage(
					this.i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.sftp.connect.error"));
			return response;
		}

		settings.setFileName(sftpSettingsVo.getFileName());
		ServiceResponse<JsonObject> readFileResponse = SftpClientUtil.readHrmsFile(settings, connectType);
		if (readFileResponse.hasAnyErrors()) {
			response.addErrorMessages(readFileResponse.getErrorMessages());
			return response;
		}
		try {
			JsonObject jsonData = (JsonObject) readFileResponse.getInstance();
			// Only a document with a users or teams member is returned; any other JSON object
			// gives neither an instance nor an error. A null or non-object instance throws inside
			// the try and is reported as file not found.
			if (jsonData.has(USERS)) {
				response.setInstance(jsonData);
			} else if (jsonData.has("teams")) {
				response.setInstance(jsonData);
			}
		} catch (Exception e) {
			response.addErrorMessage(
					this.i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.file.not.fount.error"));
		}
		return response;
	}

	@Override
	@Transactional
	public void hrmsSyncAutoRun(Long companyId, String timeZone) {
		Optional<Setting> sftpEnabled = this.dao.findByKey(companyId, SettingsEnum.SFTP_ENABLED.getSetting());
		boolean isSftpEnabled = false;
		if (sftpEnabled.isPresent()) {
			isSftpEnabled = Boolean.TRUE.equals(Boolean.parseBoolean(((Setting) sftpEnabled.get()).getValue()));
		}
		if (isSftpEnabled) {
			String dateSuffix = "";
			if (StringUtils.isBlank(timeZone)) {
				dateSuffix = DateFormatter.formatDate(new Date(), false, "yyyy-MM-dd");
			} else {
				dateSuffix = DateFormatter.formatDate(new Date(), "yyyy-MM-dd", timeZone);
			}
			dateSuffix = dateSuffix.replace("-", "");
			String userfileName = "UsersData" + dateSuffix + ".json";
			hrmsSyncData(companyId, userfileName, HrmsSyncTypeEnum.AUTO.getType());
			String teamfileName = "TeamsData" + dateSuffix + ".json";
			hrmsSyncData(companyId, teamfileName, HrmsSyncTypeEnum.AUTO.getType());
		}
	}

	@Override
	@Transactional
	public ServiceResponse<Boolean> hrmsSyncTrigger(Long companyId, User loggedInUser, SftpSettingsVo sftpSettingsVo) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		if (!DirectoryPermission.hasManageHrmsSync(loggedInUser)) {
			return response.addErrorMessage(this.i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
		if (StringUtils.isBlank(sftpSettingsVo.getFileName())) {
			response.addError("fileName",
					this.i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.valid.json.file.required"));
			return response;
		}
		if (StringUtils.length(sftpSettingsVo.getFileName()) > 255) {
			response.addError("fileName", this.i18n.getText("com.lantetia.apps.core.field.cannot.greater.than.255"));
			return response;
		}

		Optional<Setting> sftpEnabled = this.dao.findByKey(companyId, SettingsEnum.SFTP_ENABLED.getSetting());
		boolean isSftpEnabled = false;
		if (sftpEnabled.isPresent()) {
			isSftpEnabled = Boolean.TRUE.equals(Boolean.parseBoolean(((Setting) sftpEnabled.get()).getValue()));
		}
		if (!isSftpEnabled) {
			response.addErrorMessage(
					this.i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.auto.sync.disabled"));
		}
		if (!response.hasAnyErrors()) {
			HrmsSyncService hrmsSyncService = (HrmsSyncService) BeanCreator.getBean(HrmsSyncService.class);
			hrmsSyncService.hrmsSyncOneTimeJob(companyId, sftpSettingsVo.getFileName(),
					HrmsSyncTypeEnum.MANUAL.getType());
		}
		return response;
	}

	@Override
	@Transactional
	public void hrmsSyncData(Long companyId, String fileName, Integer hrmsSyncType) {
		SftpSettingsVo settings = getSftpSettings(companyId);
		int connectType = SftpClientUtil.checkSftpConnect(settings);
		if (connectType == 1) {
			return;
		}
		settings.setFileName(fileName);
		ServiceResponse<JsonObject> readFileResponse = SftpClientUtil.readHrmsFile(settings, connectType);
		if (readFileResponse.hasAnyErrors()) {
			return;
		}
		try {
			JsonObject jsonData = (JsonObject) readFileResponse.getInstance();
			if (jsonData.has(USERS)) {
				JsonObject resultObject = this.userService.hrmsSyncUserData(companyId, jsonData);
				saveHrmsLog(companyId, hrmsSyncType, settings, resultObject);
			} else if (jsonData.has("teams")) {
				JsonObject resultObject = this.teamService.hrmsSyncTeamData(companyId, jsonData);
				saveHrmsLog(companyId, hrmsSyncType, settings, resultObject);
			}
		} catch (Exception e) {
			this.logger.error("Error in hrmsSyncData job", e);
		}
	}

	/**
	 * Builds the connection settings from the unfiltered findAll map, so the password is the
	 * stored encrypted value. The enable flag stays null when no row exists, and fileName is left
	 * unset for the caller to fill in.
	 */
	private SftpSettingsVo getSftpSettings(Long companyId) {
		SftpSettingsVo settings = new SftpSettingsVo();
		Map<String, String> allSettings = findAll(companyId);
		settings.setEnableHrmsSync((allSettings.get(SettingsEnum.SFTP_ENABLED.getSetting()) != null)
				? Boolean.valueOf((String) allSettings.get(SettingsEnum.SFTP_ENABLED.getSetting()))
				: null);
		settings.setHostName(allSettings.get(SettingsEnum.SFTP_HOST.getSetting()));
		settings.setPort(allSettings.get(SettingsEnum.SFTP_PORT.getSetting()));
		settings.setUserName(allSettings.get(SettingsEnum.SFTP_USER.getSetting()));
		settings.setPassword(allSettings.get(SettingsEnum.SFTP_PASSWORD.getSetting()));
		settings.setDirectory(allSettings.get(SettingsEnum.SFTP_FILE_DIR.getSetting()));
		return settings;
	}

	/**
	 * Summarises a sync result for the log. totalCount is the size of the users or teams array.
	 * Each record is then classed by the success and fail statuses on its sub-objects and on
	 * itself: partial when both occur, ok when there are only successes, fail when there are only
	 * failures. A record with no recognised status counts in the total only, so ok, partial and
	 * fail can add up to less than the total.
	 */
	private void saveHrmsLog(Long companyId, Integer hrmsSyncType, SftpSettingsVo settings, JsonObject resultObject) {
		Long totalCount = Long.valueOf(0L);
		Long okCount = Long.valueOf(0L);
		Long partialCount = Long.valueOf(0L);
		Long failCount = Long.valueOf(0L);
		if (resultObject.has(USERS)) {
			JsonArray userArray = resultObject.get(USERS).getAsJsonArray();
			totalCount = Long.valueOf(userArray.size());
			for (JsonElement userEle : userArray) {
				Long attrSuccessCount = Long.valueOf(0L);
				Long attrFailCount = Long.valueOf(0L);

				JsonObject userObj = userEle.getAsJsonObject();
				String status = null;
				// A designation, manager or team entry that is not a JSON object makes
				// getAsJsonObject throw. The exception reaches the catch in hrmsSyncData, and no
				// log row is written.
				if (userObj.has("designation")) {
					JsonObject desiObj = userObj.get("designation").getAsJsonObject();
					status = desiObj.has("status") ? desiObj.get("status").getAsString() : null;
					if (("success").equals(status)) {
						attrSuccessCount = Long.valueOf(attrSuccessCount.longValue() + 1L);
					} else if (("fail").equals(status)) {
						attrFailCount = Long.valueOf(attrFailCount.longValue() + 1L);
					}
				}
				if (userObj.has("manager")) {
					JsonObject managerObj = userObj.get("manager").getAsJsonObject();
					status = managerObj.has("status") ? managerObj.get("status").getAsString() : null;
					if (("success").equals(status)) {
						attrSuccessCount = Long.valueOf(attrSuccessCount.longValue() + 1L);
					} else if (("fail").equals(status)) {
						attrFailCount = Long.valueOf(attrFailCount.longValue() + 1L);
					}
				}
				if (userObj.has("teams")) {
					JsonArray userTeamsArray = userObj.get("teams").getAsJsonArray();
					for (JsonElement teamEle : userTeamsArray) {
						JsonObject teamObj = teamEle.getAsJsonObject();
						status = teamObj.has("status") ? teamObj.get("status").getAsString() : null;
						if (("success").equals(status)) {
							attrSuccessCount = Long.valueOf(attrSuccessCount.longValue() + 1L);
						} else if (("fail").equals(status)) {
							attrFailCount = Long.valueOf(attrFailCount.longValue() + 1L);
						}
					}
				}
				status = userObj.has("status") ? userObj.get("status").getAsString() : null;
				if (("success").equals(status)) {
					attrSuccessCount = Long.valueOf(attrSuccessCount.longValue() + 1L);
				} else if (("fail").equals(status)) {
					attrFailCount = Long.valueOf(attrFailCount.longValue() + 1L);
				}

				// Example: designation success, manager fail, two teams success and the user's own
				// status success give 4 successes and 1 failure, so the user counts as partial.
				if ((attrSuccessCount.longValue() > 0L) && (attrFailCount.longValue() > 0L)) {
					partialCount = Long.valueOf(partialCount.longValue() + 1L);
				} else if ((attrSuccessCount.longValue() > 0L) && (attrFailCount.longValue() == 0L)) {
					okCount = Long.valueOf(okCount.longValue() + 1L);
				} else if ((attrFailCount.longValue() > 0L) && (attrSuccessCount.longValue() == 0L)) {
					failCount = Long.valueOf(failCount.longValue() + 1L);
				}
			}
		} else if (resultObject.has("teams")) {
			JsonArray teamArray = resultObject.get("teams").getAsJsonArray();
			totalCount = Long.valueOf(teamArray.size());
			for (JsonElement teamEle : teamArray) {
				Long attrSuccessCount = Long.valueOf(0L);
				Long attrFailCount = Long.valueOf(0L);

				JsonObject teamObj = teamEle.getAsJsonObject();
				String status = null;
				if (teamObj.has("teamLead")) {
					JsonObject tlObj = teamObj.get("teamLead").getAsJsonObject();
					status = tlObj.has("status") ? tlObj.get("status").getAsString() : null;
					if (("success").equals(status)) {
						attrSuccessCount = Long.valueOf(attrSuccessCount.longValue() + 1L);
					} else if (("fail").equals(status)) {
						attrFailCount = Long.valueOf(attrFailCount.longValue() + 1L);
					}
				}
				if (teamObj.has("parentTeam")) {
					JsonObject parentObj = teamObj.get("parentTeam").getAsJsonObject();
					status = parentObj.has("status") ? parentObj.get("status").getAsString() : null;
					if (("success").equals(status)) {
						attrSuccessCount = Long.valueOf(attrSuccessCount.longValue() + 1L);
					} else if (("fail").equals(status)) {
						attrFailCount = Long.valueOf(attrFailCount.longValue() + 1L);
					}
				}
				if (teamObj.has("teamType")) {
					JsonObject typeObj = teamObj.get("teamType").getAsJsonObject();
					status = typeObj.has("status") ? typeObj.get("status").getAsString() : null;
					if (("success").equals(status)) {
						attrSuccessCount = Long.valueOf(attrSuccessCount.longValue() + 1L);
					} else if (("fail").equals(status)) {
						attrFailCount = Long.valueOf(attrFailCount.longValue() + 1L);
					}
				}
				if (teamObj.has("description")) {
					JsonObject descObj = teamObj.get("description").getAsJsonObject();
					status = descObj.has("status") ? descObj.get("status").getAsString() : null;
					if (("success").equals(status)) {
						attrSuccessCount = Long.valueOf(attrSuccessCount.longValue() + 1L);
					} else if (("fail").equals(status)) {
						attrFailCount = Long.valueOf(attrFailCount.longValue() + 1L);
					}
				}
				status = teamObj.has("status") ? teamObj.get("status").getAsString() : null;
				if (("success").equals(status)) {
					attrSuccessCount = Long.valueOf(attrSuccessCount.longValue() + 1L);
				} else if (("fail").equals(status)) {
					attrFailCount = Long.valueOf(attrFailCount.longValue() + 1L);
				}

				if ((attrSuccessCount.longValue() > 0L) && (attrFailCount.longValue() > 0L)) {
					partialCount = Long.valueOf(partialCount.longValue() + 1L);
				} else if ((attrSuccessCount.longValue() > 0L) && (attrFailCount.longValue() == 0L)) {
					okCount = Long.valueOf(okCount.longValue() + 1L);
				} else if ((attrFailCount.longValue() > 0L) && (attrSuccessCount.longValue() == 0L)) {
					failCount = Long.valueOf(failCount.longValue() + 1L);
				}
			}
		}
		// The whole result JSON is stored as text alongside the counts, host, file name and
		// directory.
		HrmsSyncLogVo logVo = new HrmsSyncLogVo(hrmsSyncType, settings.getHostName(), settings.getFileName(),
				settings.getDirectory(), totalCount, okCount, partialCount, failCount, resultObject.toString());

		this.dao.saveHrmsSyncLog(companyId, logVo);
	}

	@Override
	@Transactional
	public Page<HrmsSyncLog> getHrmsSyncLogs(Long companyId, Pageable pageable) {
		return this.dao.getHrmsSyncLogs(companyId, pageable);
	}

	@Override
	public Map<String, String> findDateSettings(Long companyId) {
		Map<String, String> allSettings = findAll(companyId);
		Map<String, String> dateSettings = new HashMap<>();
		dateSettings.put(SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting(),
				allSettings.getOrDefault(SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting(), TimeZone.getDefault().getID()));
		dateSettings.put(SettingsEnum.DATE_TIME_FORMAT.getSetting(),
				allSettings.getOrDefault(SettingsEnum.DATE_TIME_FORMAT.getSetting(), "h:mm a"));
		dateSettings.put(SettingsEnum.DATE_DAY_FORMAT.getSetting(),
				allSettings.getOrDefault(SettingsEnum.DATE_DAY_FORMAT.getSetting(), "EEEE h:mm a"));
		dateSettings.put(SettingsEnum.DATE_DMY_FORMAT.getSetting(),
				allSettings.getOrDefault(SettingsEnum.DATE_DMY_FORMAT.getSetting(), "d/MMM/yy"));
		dateSettings.put(SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting(),
				allSettings.getOrDefault(SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting(), "d/MMM/yy h:mm a"));
		return dateSettings;
	}

	/**
	 * Groups are fetched one at a time; a group that fails is logged and skipped, or with
	 * abortOnError ends the fetch with an exception. A user in several groups appears once per group.
	 */
	private List<User> getGroupUsers(Long companyId, List<String> groupList, boolean abortOnError) {
		List<User> allGroupUsers = new LinkedList<>();
		for (String group : groupList) {
			try {
				List<User> usersInGroup = this.jiraService.getUsersInGroup(companyId, group);
				if ((usersInGroup != null) && (!usersInGroup.isEmpty())) {
					allGroupUsers.addAll(usersInGroup);
				}
			} catch (Exception e) {
				this.logger.error("Error in getGroupUsers for group = {}", group, e);
				if (abortOnError) {
					throw new IllegalStateException(e);
				}
			}
		}
		return allGroupUsers;
	}
	/**
	 * Creates stored users, with the default role, for members of the given groups who are not yet
	 * stored. Groups that fail to load are skipped because abortOnError is false. The in-memory
	 * member list is cut into slices of 100, so each slice costs one findByAccountIds query.
	 */
	private void importNewUsers(Long companyId, List<String> groups) {
		int pageSize = 100;
		PageRequest pageRequest = PageRequest.of(0, pageSize);
		List<User> jiraSoftwareUsers = getGroupUsers(companyId, groups, false);
		Set<String> createdAccountIds = new HashSet<>();
		do {
			List<User> subList;
			Page<User> currentPage = null;
			int fromIndex = (int) pageRequest.getOffset();
			// Slices are taken by offset. With 230 members the slices are 0-100, 100-200 and
			// 200-230, and the loop stops after the short one; with exactly 200 a final empty
			// slice 200-200 is read.
			if (fromIndex + pageRequest.getPageSize() > jiraSoftwareUsers.size()) {
				subList = jiraSoftwareUsers.subList(fromIndex, jiraSoftwareUsers.size());
			} else {
				subList = jiraSoftwareUsers.subList(fromIndex, fromIndex + pageRequest.getPageSize());
			}
			currentPage = new PageImpl<>(subList, pageRequest, jiraSoftwareUsers.size());
			List<User> users = currentPage.getContent();

			Set<String> accountIds = new HashSet<>();
			for (User user : users) {
				if (user.getAccountId() != null) {
					accountIds.add(user.getAccountId());
				}
			}
			List<User> dbUsers = this.userService.findByAccountIds(companyId, accountIds);
			Map<String, User> map = (Map<String, User>) ((List<User>) Optional.ofNullable(dbUsers).orElse(Collections.<User>emptyList())).stream()
					.map(user -> user)
					.collect(Collectors.toMap(u -> u.getAccountId(), Function.<User>identity()));
			for (User user : users) {
				User dbUser = map.get(user.getAccountId());
				// createdAccountIds stops a member listed under several groups from being created
				// twice: the first occurrence creates the user and Set.add returns false for the
				// rest. The database lookup covers only the current slice, so this set is what
				// catches repeats that fall in later slices.
				if ((dbUser == null) && (createdAccountIds.add(user.getAccountId()))) {
					UserVo userVo = UserVo.populate(user);
					userVo.setCompanyId(companyId);
					// The default role is looked up for each created user; when there is none, the
					// user is created without a role set.
					Optional<Role> roleOpt = this.roleDao.findDefault(companyId);
					roleOpt.ifPresent(role -> userVo.setRole(RoleVo.populate(role)));
					this.userService.create(companyId, userVo);
				}
			}
			pageRequest = PageRequest.of(pageRequest.getPageNumber() + 1, 100);
			pageSize = currentPage.getNumberOfElements();
		} while (pageSize == 100);
	}

	/**
	 * Refreshes every stored user from Jira, 100 per page in id order. The filter includes active,
	 * deleted and inactive users, so marking a user DELETED keeps it in the filtered set and the
	 * id-ordered pages do not shift between passes. Updates go through the bulkUpdateUsers method
	 * of the SettingService bean.
	 */
	private void bulkSyncUsers(Long companyId) {
		SettingService sService = (SettingService) BeanCreator.getBean(SettingService.class);
		int pageSize = 100;
		Sort sort = Sort.by(Sort.Direction.ASC, new String[] { "id" });
		PageRequest pageRequest = PageRequest.of(0, pageSize, sort);
		List<Integer> statusIds = new LinkedList<>();
		statusIds.add(User.ACTIVE);
		statusIds.add(User.DELETED);
		statusIds.add(User.INACTIVE);
		UserFilter userFilter = UserFilter.init().statusIds(statusIds).build();
		do {
			Page<User> currentPage = this.userService.findAll(companyId, userFilter, pageRequest, null,
					new UserConverterConfig());
			List<User> dbUsers = currentPage.getContent();
			Set<String> accountIds = new HashSet<>();
			for (User user : dbUsers) {
				if (user.getAccountId() != null) {
					accountIds.add(user.getAccountId());
				}
			}
			// Makes one Jira call per page for that page's account ids; users with a null account
			// id are not sent.
			Set<User> users = this.jiraService.getUsersForBulkSync(companyId, accountIds);
			Map<String, User> map = (Map<String, User>) users.stream().map(user -> user)
					.collect(Collectors.toMap(u -> u.getAccountId(), Function.<User>identity()));
			setJiraInfo(dbUsers, map);

			sService.bulkUpdateUsers(companyId, new ArrayList<>(dbUsers));

			pageRequest = PageRequest.of(pageRequest.getPageNumber() + 1, 100);
			pageSize = currentPage.getNumberOfElements();
		} while (pageSize == 100);
	}

	/**
	 * A user found in Jira takes its status, and also its display name and a fresh modified time
	 * unless the stored display name is exactly Opted out user. A user that Jira did not return is
	 * marked DELETED.
	 */
	private void setJiraInfo(List<User> dbUsers, Map<String, User> map) {
		for (User dbUser : dbUsers) {
			User jiraUser = (User) map.get(dbUser.getAccountId());
			if (jiraUser != null) {
				dbUser.setStatus(jiraUser.getStatus());
				if (!dbUser.getDisplayName().equals("Opted out user")) {
					dbUser.setDisplayName(jiraUser.getDisplayName());
					dbUser.setJiraInfoModified(DateFormatter.getCurrentDate());
				}
			} else {
				dbUser.setStatus(User.DELETED);
			}
		}
	}

	/**
	 * Parses the stored id list with StringSplitter, loads those users and keeps only the ACTIVE
	 * ones. Any failure is logged and the list built so far is returned; for an id that does not
	 * parse, that list is empty.
	 */
	private List<UserVo> getEnforcedUsersList(String userIdsString, Long companyId) {
		List<UserVo> usersLst = new ArrayList<>();
		try {
			List<Long> enforcedUsers = StringSplitter.splitToLongList(userIdsString);
			if (!enforcedUsers.isEmpty()) {
				List<User> usersList = this.userService.findByIds(companyId, enforcedUsers);
				((List<User>) usersList.stream().filter(x -> x.getStatus().equals(User.ACTIVE))
						.collect(Collectors.toList()))
						.forEach(x -> usersLst.add(UserVo.populate(x)));
			}
		} catch (Exception e) {
			this.logger.error("Exception in getEnforcedUsersList method", e);
		}
		return usersLst;
	}

	/**
	 * Team counterpart of getEnforcedUsersList: deleted teams are dropped, and failures are logged
	 * with the list built so far returned.
	 */
	private List<TeamVo> getEnforcedTeamsList(String teamIdsString, Long companyId) {
		List<TeamVo> teamsLst = new ArrayList<>();
		try {
			List<Long> enforcedTeams = StringSplitter.splitToLongList(teamIdsString);
			if (!enforcedTeams.isEmpty()) {
				List<Team> teamsList = this.teamService.findByIds(companyId, enforcedTeams);
				((List<Team>) teamsList.stream().filter(x -> !x.getDeleted())
						.collect(Collectors.toList())).forEach(x -> teamsLst.add(TeamVo.populate(x)));
			}
		} catch (Exception e) {
			this.logger.error("Exception in getEnforcedTeamsList method", e);
		}
		return teamsLst;
	}

	/**
	 * One-time onboarding, refused once INITIAL_SETUP is stored as true. After validation it
	 * creates the admin users, stores the default time zone when the date module is on, and
	 * publishes a UserCreatedEvent for each created user. Only then is setup marked done, so a
	 * failure before that point leaves setup open to retry. The returned instance is the status
	 * from the Jira add-on property update.
	 */
	@Override
	public ServiceResponse<Integer> updateInitialSetup(Long companyId, InitialSetupRequest requestParams) {
		ServiceResponse<Integer> response = ServiceResponse.createInstance();
		Optional<Setting> settingVoOpt = this.dao.findByKey(companyId, SettingsEnum.INITIAL_SETUP.getSetting());
		boolean isSetupDone = (settingVoOpt.isPresent())
				&& (Boolean.parseBoolean(((Setting) settingVoOpt.get()).getValue()));
		if (isSetupDone) {
			return response
					.addErrorMessage(this.i18n.getText("com.lantetia.apps.core.settings.initial.setup.done"));
		}

		validateUpdateInitialSetup(companyId, requestParams, response);
		if (response.hasAnyErrors()) {
			return response;
		}

		ServiceResponse<List<User>> userResponse = this.userService.createAdminUsers(companyId,
				requestParams.getUsers());
		// Saved through the DAO directly, so validateForm does not run, but the time zone event is
		// still published.
		if ((this.appModules.contains("date-settings")) && (!StringUtils.isBlank(requestParams.getDefaultTimeZone()))) {
			SettingVo settingVo = new SettingVo(companyId, SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting(),
					requestParams.getDefaultTimeZone());

			this.dao.save(companyId, settingVo);
			publishSettingUpdated(settingVo);
		}
		List<User> allUsers = userResponse.getInstance();
		for (User userCreated : allUsers) {
			UserVo source = UserVo.populate(userCreated);
			source.setCompanyId(companyId);
			UserCreatedEvent defaultSchemesToUserEvent = new UserCreatedEvent(source);
			this.eventPublisher.publishEvent(defaultSchemesToUserEvent);
		}

		SettingVo initialSetupSetting = new SettingVo();
		initialSetupSetting.setKey(SettingsEnum.INITIAL_SETUP.getSetting());
		initialSetupSetting.setValue(Boolean.TRUE.toString());
		initialSetupSetting.setCompanyId(companyId);
		this.dao.save(companyId, initialSetupSetting);
		Integer status = this.jiraService.updateAddonProperty(companyId,
				SettingsEnum.INITIAL_SETUP.getaddonProperty(), "true");
		response.setInstance(status);
		return response;
	}

	/**
	 * Every listed user must have Jira application access and an active Jira account, and all
	 * failing users are named together in one error. The time zone is required only when the
	 * date-settings module is on.
	 */
	private void validateUpdateInitialSetup(Long companyId, InitialSetupRequest requestParams,
			ServiceResponse<Integer> response) {
		if (CollectionUtils.isEmpty(requestParams.getUsers())) {
			response.addError("users",
					this.i18n.getText("com.lantetia.apps.employee.garrison.settings.onboarding.error"));
		} else {
			List<String> noAccessUsers = new ArrayList<>();
			for (UserVo userVo : requestParams.getUsers()) {
				checkUserAccess(companyId, userVo, noAccessUsers);
			}
			if (!CollectionUtils.isEmpty(noAccessUsers)) {
				response.addError("users",
						this.i18n.getText("com.lantetia.apps.core.service.directory.invalid.user.list.error",
								String.join(", ", noAccessUsers)));
			}
		}
		if ((this.appModules.contains("date-settings")) && (StringUtils.isBlank(requestParams.getDefaultTimeZone()))) {
			response.addError("defaultTimeZone", this.i18n.getText("com.lantetia.apps.core.field.is.required"));
		}
	}

	/**
	 * The Jira user is fetched only when application access is granted. A user failing either test
	 * is recorded by display name.
	 */
	private void checkUserAccess(Long companyId, UserVo userVo, List<String> noAccessUsers) {
		boolean hasAccess = this.jiraService.hasApplicationAccess(companyId, userVo.getAccountId());
		if (!hasAccess) {
			noAccessUsers.add(userVo.getDisplayName());
		} else {
			User jiraUser = this.jiraService.getUser(companyId, userVo.getAccountId(), false);
			if (!User.ACTIVE.equals(jiraUser.getStatus())) {
				noAccessUsers.add(userVo.getDisplayName());
			}
		}
	}

	@Override
	public boolean healthCheck() {
		return this.dao.healthCheck();
	}

	/**
	 * Deletes the row for the key, with no permission check and no add-on or project side effects.
	 */
	@Override
	@Transactional
	public void delete(Long companyId, String key) {
		this.dao.delete(companyId, key);
	}
}
