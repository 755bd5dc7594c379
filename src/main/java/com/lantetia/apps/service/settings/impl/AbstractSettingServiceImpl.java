/*
 * Keeps per-company key/value settings, checking permissions and feature flags before each write
 * and mirroring selected keys to addon and project properties through the Jira service. The save
 * paths, save and saveSettings, validate with validateForm, write through the DAO, push the mapped
 * addon property, and publish an event when the default time zone changes. User access changes
 * rewrite user roles in pages: limited rollout swaps USER and NO_ACCESS, and group access grants
 * or removes access by group membership. The class also syncs user status and names from Jira,
 * imports new group users, and runs HRMS sync by reading JSON files over SFTP and logging a count
 * of outcomes per record. appModules, read once in the constructor, decides whether the date
 * setting keys are accepted.
 */
package com.lantetia.apps.service.settings.impl;

import static com.lantetia.apps.util.SettingsEnum.*;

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
import java.util.Map.Entry;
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
import org.springframework.data.domain.Sort.Direction;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Declared abstract, so it is used only through a subclass; every collaborator comes in through
 * the constructor and is held in a final field, except logger and appModules.
 */
public abstract class AbstractSettingServiceImpl implements SettingService {

  private Logger logger = LoggerFactory.getLogger(AbstractSettingServiceImpl.class);

  /**
   * Setting persistence shared by all methods; most calls are scoped by a companyId, so one
   * company's values never mix with another's.
   */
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
   * Raw text of the app.modules property. Every check on it uses String.contains, so any value
   * holding the substring date-settings turns on the date keys in validateForm, updateDateSettings
   * and initial setup.
   */
  protected String appModules;

  /**
   * Message key used when the caller lacks the settings page permission (user access) or the HRMS
   * sync manage permission (the SFTP paths).
   */
  private static final String NOT_ENOUGH_PERMISSIONS =
      "com.lantetia.apps.role.permissions.not.enough.permissions";
  private static final String FIELD_IS_REQUIRED =
      "com.lantetia.apps.core.field.is.required";
  private static final String USERS = "users";
  private static final String CORE_PERMISSIONS_ERROR_MSG =
      "com.lantetia.apps.core.permission.error";
  /**
   * Module token searched for in appModules; validateUpdateInitialSetup repeats the same literal
   * instead of this constant.
   */
  private static final String DATE_SETTINGS = "date-settings";
  private static final String SETTING_KEY_INVALID_MSG =
      "com.lantetia.apps.core.setting.key.invalid";

  /**
   * Only app.modules is read from the properties provider, once, here; the provider itself is not
   * kept, so later property changes are not picked up.
   */
  public AbstractSettingServiceImpl(final SettingDao<Setting> dao,
      final RoleDao<Role> roleDao, final JiraService jiraService,
      final UserService userService, final I18n i18n, final EventPublisherService eventPublisher,
      TeamService teamService, UserRoleUpdateJobService userRoleUpdateJobService,
      UserDao<User> userDao, ApplicationPropertiesProvider applicationPropertiesProvider) {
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
    // The DAO's map is changed in place when leave_name is missing, so it must be a mutable map.
    Map<String, String> result = dao.findAllSettings(companyId);
    // Gives callers a display name even for companies that never saved one; a stored value, even
    // an empty one, is kept as is.
    if (!result.containsKey("leave_name")) {
      result.put("leave_name", "Leave");
    }
    return result;
  }

  @Override
  public Map<String, String> getUserAccessSettings(Long companyId) {
    // Each of the three access keys is looked up on its own; a key with no stored row is left out,
    // so an empty map means none of them has been set.
    Map<String, String> result = new HashMap<>();
    Optional<Setting> upraiseAccess = dao.findByKey(companyId,
        SettingsEnum.UPRAISE_ACCESS.getSetting());
    if (upraiseAccess.isPresent()) {
      result.put(SettingsEnum.UPRAISE_ACCESS.getSetting(), upraiseAccess.get().getValue());
    }
    Optional<Setting> groupAccessDefault = dao.findByKey(companyId,
        SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting());
    if (groupAccessDefault.isPresent()) {
      result.put(SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting(), groupAccessDefault.get().getValue());
    }
    Optional<Setting> groupAccessExceptions = dao.findByKey(companyId,
        SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting());
    if (groupAccessExceptions.isPresent()) {
      result.put(SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting(), groupAccessExceptions.get().getValue());
    }
    return result;
  }



  @Override
  public Map<String, String> findAll(Long companyId, User loggedInUser) {
    // Copied into a new HashMap so the removeIf below never alters the map returned by the
    // one-argument findAll.
    Map<String, String> result = new HashMap<>(findAll(companyId));
    // The OKR manage check reports through a response object, so it is run into a throwaway
    // response and the presence of errors becomes the permission flag.
    ServiceResponse<Boolean> okrResponse = ServiceResponse.createInstance();
    validateOkrSettings(okrResponse, loggedInUser);
    boolean hasManageOkrSettings = !okrResponse.hasAnyErrors();
    boolean hasShowSettingMenu = DirectoryPermission.hasShowSettingPage(loggedInUser);
    // Internal flags and leave visibility keys are always hidden; SFTP host, user and password
    // only from users without HRMS sync manage, date and Tempo keys only from users without the
    // settings page, and OKR job and progress keys only from users who fail the OKR manage check.
    boolean hasManageHrmsSync = DirectoryPermission.hasManageHrmsSync(loggedInUser);
    // Because && binds tighter than ||, each permission flag guards only its own parenthesised
    // group of keys; every other listed key is removed for all users.
    result.entrySet()
        .removeIf(entry -> INITIAL_SETUP.getSetting().equals(entry.getKey())
            || UPGRADE_VERSION.getSetting().equals(entry.getKey())
            || PUBLISH_DIRECTORY.getSetting().equals(entry.getKey())
            || PUBLISH_TEAMS.getSetting().equals(entry.getKey())
            || EMP_SUCCESS_MIGRATION_PENDING.getSetting().equals(entry.getKey())
            || ENT_PROPERTIES_MIGRATION_PENDING.getSetting().equals(entry.getKey())
            || IS_BLACKLISTED.getSetting().equals(entry.getKey())
            || !hasManageHrmsSync
                && (SFTP_HOST.getSetting().equals(entry.getKey())
                    || SFTP_USER.getSetting().equals(entry.getKey())
                    || SFTP_PASSWORD.getSetting().equals(entry.getKey()))
            || Boolean.FALSE.equals(hasShowSettingMenu)
                && (DEFAULT_USER_TIMEZONE.getSetting().equals(entry.getKey())
                    || DATE_COMPLETE_DATE_FORMAT.getSetting().equals(entry.getKey())
                    || DATE_DAY_FORMAT.getSetting().equals(entry.getKey())
                    || DATE_DMY_FORMAT.getSetting().equals(entry.getKey())
                    || DATE_TIME_FORMAT.getSetting().equals(entry.getKey())
                    || TEMPO_ACCESS_TOKEN.getSetting().equals(entry.getKey())
                    || TEMPO_INTEGRATION_ENABLED.getSetting().equals(entry.getKey()))
            || (!hasManageOkrSettings)
                && (JQL_CRON_EXPRESSION.getSetting().equals(entry.getKey())
                    || PROGRESS_CALCULATION_EPIC.getSetting().equals(entry.getKey())
                    || PROGRESS_CALCULATION_NON_EPIC.getSetting().equals(entry.getKey()))
            || LEAVE_DEFAULT_VISIBILITY.getSetting().equals(entry.getKey())
            || LEAVE_SETTING_ENFORCE_VISIBILITY.getSetting().equals(entry.getKey())
            || LEAVE_SETTING_ENFORCED_TEAMS.getSetting().equals(entry.getKey())
            || LEAVE_SETTING_ENFORCED_USERS.getSetting().equals(entry.getKey()));
    return result;
  }

  @Override
  public ServiceResponse<Setting> save(Long companyId, Setting settingVo) {
    // When validateForm finds errors nothing is saved, the addon property is not touched and no
    // event is published; the response carries only the errors.
    ServiceResponse<Setting> response = new ServiceResponse<>();
    validateForm(settingVo, response);
    if (!response.hasAnyErrors()) {
      Setting setting = dao.save(companyId, settingVo);
      response.setInstance(setting);
      // The addon property name is looked up from the saved key; a blank name means the key has no
      // addon counterpart and only the stored row changes. The company id and value pushed come
      // from the entity the DAO returned.
      String addonProp = SettingsEnum.getaddonProperty(setting.getKey());
      if(StringUtils.isNotBlank(addonProp)) {
        jiraService.updateAddonProperty(setting.getCompanyId(), SettingsEnum
            .getaddonProperty(setting.getKey()), setting.getValue());
      }
      publishSettingUpdated(setting);
    }
    return response;
  }

  @Override
  public ServiceResponse<Setting> save(Long companyId, User loggedInUser, Setting settingVo) {
    ServiceResponse<Setting> response = new ServiceResponse<>();
    // The permission check runs first and returns early, so a forbidden key never reaches
    // validateForm or the DAO; allowed settings then follow the same path as the save without a
    // user.
    validatePermissions(settingVo, response, loggedInUser);
    if (response.hasAnyErrors()) {
      return response;
    }
    return save(companyId, settingVo);
  }

  @Override
  public ServiceResponse<Map<String, String>> updateFeatureSettings(Long companyId,
      User loggedInUser, List<Setting> settingVos) {
    ServiceResponse<Map<String, String>> response = new ServiceResponse<>();
    // Without the settings page permission the whole batch is refused before any key is inspected.
    if (!DirectoryPermission.hasShowSettingPage(loggedInUser)) {
      return response.addErrorMessage(i18n.getText(CORE_PERMISSIONS_ERROR_MSG));
    }
    // ORGANISATION_NAME is let through; any other key outside the listed feature and exception
    // keys ends the call with an error naming only the first bad key, and nothing in the batch is
    // saved.
    for(Setting setting : settingVos) {
      if(!ORGANISATION_NAME.getSetting().equals(setting.getKey())) {
        if(!(CALENDAR_ENABLED.getSetting().equals(setting.getKey())) &&
            !(LEAVE_ENABLED.getSetting().equals(setting.getKey()))
            && !(OKR_ENABLED.getSetting().equals(setting.getKey()))
            && !(FEEDBACK_ENABLED.getSetting().equals(setting.getKey()))
            && !(FORM_ENABLED.getSetting().equals(setting.getKey()))
            && !(ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting().equals(setting.getKey()))
            && !(DEFAULT_ISSUE_PANEL_ENABLED.getSetting().equals(setting.getKey()))
            && !(DEFAULT_CF_ENABLED.getSetting().equals(setting.getKey()))
            && !(CF_ENABLED_EXCEPTIONS.getSetting().equals(setting.getKey()))
            && !(DEFAULT_OKR_ENABLED.getSetting().equals(setting.getKey()))
            && !(OKR_ENABLED_EXCEPTIONS.getSetting().equals(setting.getKey()))) {
          return response
              .addErrorMessage(i18n.getText(SETTING_KEY_INVALID_MSG, setting.getKey()));
        }
      }
    }
    // At least one feature key in the batch must be true. Example: calendar false and leave true
    // ends with featureSelected true; all false, or no feature key at all, adds the no-feature
    // error. Boolean.parseBoolean counts anything but a case-insensitive true as false.
    boolean featureSelected = false;
    for (Setting s : settingVos) {
      if(SettingsEnum.isFeatureSetting(s.getKey())) {
        boolean checked = Boolean.parseBoolean(s.getValue());
        featureSelected = (featureSelected || checked);
      }
      // Form errors from every setting are collected into the same response, so one call reports
      // all bad values at once.
      validateForm(s, response);
    }
    if(!featureSelected) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.settings.no."
          + "feature.selected"));
    }
    // All or nothing: one form error or the no-feature error keeps the whole list from being
    // saved.
    if (!response.hasAnyErrors()) {
      saveSettings(companyId, settingVos, response);
    }
    return response;
  }

  @Override
  public ServiceResponse<Map<String, String>> updateSettings(Long companyId,
      List<Setting> settingVos) {
    ServiceResponse<Map<String, String>> response = new ServiceResponse<>();
    // Only the form rules are applied here, with no user permission check; the batch is saved only
    // if every setting passes.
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
      return response.addErrorMessage(i18n.getText(CORE_PERMISSIONS_ERROR_MSG));
    }
    // Each key must be one of the five date keys and the date-settings module must be on. The
    // first key that fails returns an error before anything is saved. validateForm is not run on
    // this path, so date values are stored as given.
    for (Setting setting : settingVos) {
      if (appModules
          .contains(DATE_SETTINGS) && ((DEFAULT_USER_TIMEZONE.getSetting().equals(setting.getKey()))
              || (DATE_TIME_FORMAT.getSetting().equals(setting.getKey()))
              || (DATE_DAY_FORMAT.getSetting().equals(setting.getKey()))
              || (DATE_COMPLETE_DATE_FORMAT.getSetting().equals(setting.getKey()))
              || (DATE_DMY_FORMAT.getSetting().equals(setting.getKey())))) {
        continue;
      } else {
        return response.addErrorMessage(i18n.getText(SETTING_KEY_INVALID_MSG, setting.getKey()));
      }
    }
    // An empty list still reaches saveSettings and comes back with an empty result map.
    saveSettings(companyId, settingVos, response);
    return response;
  }

  private void saveSettings(Long companyId, List<Setting> settingVos,
      ServiceResponse<Map<String, String>> response) {
    // The result maps each key to the value the DAO returned, and it becomes the response
    // instance.
    Map<String, String> result = new HashMap<>();
    for (Setting s : settingVos) {
      // Old issue panel exceptions must be cleared before the save, because deleteProjectAccess
      // reads the current row from the DAO and would see the new value once it is written.
      deleteProjectAccess(companyId, s.getKey());
      Setting setting = dao.save(companyId, s);
      result.put(setting.getKey(), setting.getValue());
      String addonProp = SettingsEnum.getaddonProperty(setting.getKey());
      if(StringUtils.isNotBlank(addonProp)) {
        jiraService.updateAddonProperty(setting.getCompanyId(), SettingsEnum
            .getaddonProperty(setting.getKey()), setting.getValue());
      }
      // After the save, the new exception list is pushed to project properties, then the time zone
      // event is published for the input setting rather than the saved entity.
      setProjectAccess(setting);
      publishSettingUpdated(s);
    }
    response.setInstance(result);
  }

  /**
   * Remove project access settings value from Project Properties
   */
  private void deleteProjectAccess(Long companyId, String key) {
    // Only the issue panel exceptions key has project properties to clear; every other key returns
    // at once.
    if (ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting().equals(key)) {
      Optional<Setting> oldValue = dao.findByKey(companyId, key);
      // Skipped when no row exists, when the value is null, or when it is the two-character text
      // of an empty JSON string.
      if (oldValue.isPresent() && oldValue.get().getValue() != null
          && !oldValue.get().getValue().equals("\"\"")) {
        try {
          JsonParser parser = new JsonParser();
          // The stored value is read as a JSON array of objects, each with a numeric value field;
          // the issuePanelSettings property is deleted on every project id found.
          JsonArray dataArray = parser.parse(oldValue.get().getValue()).getAsJsonArray();
          Iterator<JsonElement> jsonElements = dataArray.iterator();
          while (jsonElements.hasNext()) {
            Optional.ofNullable(jsonElements.next().getAsJsonObject())
            .map(j -> j.get("value"))
            .ifPresent(value -> jiraService
                .deleteProjectProperty(value.getAsLong(), "issuePanelSettings", "false"));
          }
        } catch (Exception e) {
          logger.error("Exception in deleteProjectAccess", e);          
        }
      }
    }
  }

  private void setProjectAccess(Setting setting) {
    if (setting.getKey() != null
        && ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting().equals(setting.getKey())) {
      // Exception projects get the opposite of the default: a stored default of exactly "true"
      // writes "false" to each listed project, and any other default writes "true". Example:
      // default "true" and value [{"value":10001}] sets project 10001 to "false".
      Optional<Setting> enabledValue = dao.findByKey(setting.getCompanyId(),
          DEFAULT_ISSUE_PANEL_ENABLED.getSetting());
      try {
        // Nothing is written when the default issue panel key has no stored row, or when the new
        // value is null or an empty JSON string.
        if (enabledValue.isPresent() && setting.getValue() != null
            && !"\"\"".equals(setting.getValue())) {
          JsonParser parser = new JsonParser();
          JsonArray dataArray = parser.parse(setting.getValue()).getAsJsonArray();
          Iterator<JsonElement> jsonElements = dataArray.iterator();
          while (jsonElements.hasNext()) {
            Optional.ofNullable(jsonElements.next().getAsJsonObject())
            .map(j -> j.get("value"))
            .ifPresent(value -> jiraService.updateProjectProperty(value.getAsLong(),
                "issuePanelSettings", enabledValue.get().getValue().equals("true") ? "false" : "true"));
          }
        }
      } catch (Exception e) {
        logger.error("Exception in setProjectAccess", e);
      }
    }
  }

  @Override
  public Optional<Setting> findByKey(Long companyId, String settingsKey) {
    return dao.findByKey(companyId, settingsKey);
  }

  @Override
  public Set<Long> findAllCompaniesByTimeZone(Set<String> relatedTimeZone) {
    return dao.findAllCompaniesByTimeZone(relatedTimeZone);
  }

  /**
   * Errors are added to the shared response instead of being returned, so batch callers gather
   * failures from every setting.
   */
  private void validateForm(Setting settingVo, ServiceResponse<?> response) {
    // The organisation name must be non-blank and at most 255 characters; the error is attached to
    // the field name.
    if (ORGANISATION_NAME.getSetting().equals(settingVo.getKey())
        && (StringUtils.isBlank(settingVo.getValue()) || settingVo.getValue().length() > 255)) {
      response.addError(ORGANISATION_NAME.getSetting(),
          i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
    }
    // Weights must be numeric and between 0 and 10 inclusive. Example: "10" passes, "10.5" fails
    // the upper bound, and "abc" fails NumberUtils.isCreatable before any range check.
    if ((SettingsEnum.DEFAULT_KR_WEIGHT.getSetting().equals(settingVo.getKey())
        || SettingsEnum.DEFAULT_ALIGNMENT_WEIGHT.getSetting().equals(settingVo.getKey()))
        && (!NumberUtils.isCreatable(settingVo.getValue())
            || NumberUtils.toDouble(settingVo.getValue()) < 0
            || NumberUtils.toDouble(settingVo.getValue()) > 10)) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.weightage.required"));
    }
    // The show-weight flag accepts only true or false, ignoring case; blank or any other text is
    // refused.
    if (SettingsEnum.SHOW_OKR_WEIGHT.getSetting().equals(settingVo.getKey())
        && (StringUtils.isBlank(settingVo.getValue())
            || ((!Boolean.TRUE.toString().equalsIgnoreCase(settingVo.getValue()))
                && (!Boolean.FALSE.toString().equalsIgnoreCase(settingVo.getValue()))))) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.invalid.boolean.value"));
    }

    // With the date-settings module off, all five date keys are refused on every path that calls
    // this method.
    if (!appModules.contains(DATE_SETTINGS)) {
      {
        if (DEFAULT_USER_TIMEZONE.getSetting().equals(settingVo.getKey())
            || DATE_TIME_FORMAT.getSetting().equals(settingVo.getKey())
            || DATE_DAY_FORMAT.getSetting().equals(settingVo.getKey())
            || DATE_COMPLETE_DATE_FORMAT.getSetting().equals(settingVo.getKey())
            || DATE_DMY_FORMAT.getSetting().equals(settingVo.getKey())) {
          response.addErrorMessage(
              i18n.getText(SETTING_KEY_INVALID_MSG, settingVo.getKey()));
        }
      }
    }
    
  }

  private void validatePermissions(Setting settingVo, ServiceResponse<?> response,
      User loggedInUser) {
    // Internal, access and SFTP keys can never be set through the user save path.
    if (LIMITED_ROLLOUT.getSetting().equals(settingVo.getKey())
        || INITIAL_SETUP.getSetting().equals(settingVo.getKey())
        || IS_BLACKLISTED.getSetting().equals(settingVo.getKey())
        || UPGRADE_VERSION.getSetting().equals(settingVo.getKey())
        || ENT_PROPERTIES_MIGRATION_PENDING.getSetting().equals(settingVo.getKey())
        || EMP_SUCCESS_MIGRATION_PENDING.getSetting().equals(settingVo.getKey())
        || GROUP_ACCESS_DEFAULT.getSetting().equals(settingVo.getKey())
        || GROUP_ACCESS_EXCEPTIONS.getSetting().equals(settingVo.getKey())
        || UPRAISE_ACCESS.getSetting().equals(settingVo.getKey())
        || SFTP_ENABLED.getSetting().equals(settingVo.getKey())
        || SFTP_HOST.getSetting().equals(settingVo.getKey())
        || SFTP_USER.getSetting().equals(settingVo.getKey())
        || SFTP_PASSWORD.getSetting().equals(settingVo.getKey())) {
      response.addErrorMessage(i18n.getText(SETTING_KEY_INVALID_MSG, settingVo.getKey()));
    }

    // Unlike the OKR, feedback and leave keys below, these keys are refused for every user,
    // whatever their permissions.
    if (SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting().equals(settingVo.getKey())) {
      response.addErrorMessage(i18n.getText(SETTING_KEY_INVALID_MSG, settingVo.getKey()));
    }
    
    if (SERVER_TO_CLOUD_MIGRATION_STATUS.getSetting().equals(settingVo.getKey())) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.setting.key.invalid",
          settingVo.getKey()));
    }
    if (FEEDBACK_DEFAULT_VISIBILITY.getSetting().equals(settingVo.getKey())
        || OKR_DEFAULT_VISIBILITY.getSetting().equals(settingVo.getKey())) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.setting.key.invalid",
          settingVo.getKey()));
    }

    if (TEMPO_ACCESS_TOKEN.getSetting().equals(settingVo.getKey())
        || TEMPO_INTEGRATION_ENABLED.getSetting().equals(settingVo.getKey())) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.setting.key.invalid",
          settingVo.getKey()));
    }
    
    // The OKR keys need both okr_enabled set for the user's own company and the OKR manage
    // permission. Both checks run, so one save can collect two errors. The feature flag is read
    // with loggedInUser.getCompanyId(), not the companyId given to save.
    if (SettingsEnum.CREATE_OKR_LABEL.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_REMINDERS_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.KR_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.METRIC_KR_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.LINK_ISSUE_ACTION_METRIC.getSetting().equals(settingVo.getKey())
        || SettingsEnum.TO_DO_KR_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.LINK_ISSUE_ACTION_TODO.getSetting().equals(settingVo.getKey())
        || SettingsEnum.ISSUE_AS_KR_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.JQL_CRON_EXPRESSION.getSetting().equals(settingVo.getKey())
        || SettingsEnum.PROGRESS_CALCULATION_EPIC.getSetting().equals(settingVo.getKey())
        || SettingsEnum.PROGRESS_CALCULATION_NON_EPIC.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_CONF_STATUS_SCORE_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_CONF_STATUS_MANUAL_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_TYPE_COMPANY_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_TYPE_TEAM_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_TYPE_INDIVIDUAL_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_TYPE_COMPANY_NAME.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_TYPE_TEAM_NAME.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_TYPE_INDIVIDUAL_NAME.getSetting().equals(settingVo.getKey())
        || SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_HIERARCHY_VISIBILITY_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_ISSUE_PROPERTIES_ENABLED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.OKR_MULTIPLE_ALIGNMENT_ENAMBED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.SHOW_OKR_WEIGHT.getSetting().equals(settingVo.getKey())
        || SettingsEnum.DEFAULT_KR_WEIGHT.getSetting().equals(settingVo.getKey())
        || SettingsEnum.DEFAULT_ALIGNMENT_WEIGHT.getSetting().equals(settingVo.getKey())
        || SettingsEnum.SHOW_OKR_PROGRESS_CHART.getSetting().equals(settingVo.getKey())) {
          validateFeatureEnabled(response,
              loggedInUser.getCompanyId(), "okr_enabled");
          validateOkrSettings(response, loggedInUser);
        }
    
    // Feedback keys need feedback_enabled and the feedback manage permission; a failure to look up
    // the permission service is only logged, so only the feature check can block them in that
    // case.
    if (SettingsEnum.LINK_ISSUE_TO_FEEDBACK.getSetting().equals(settingVo.getKey())
        || SettingsEnum.LINK_OBJECTIVE_TO_FEEDBACK.getSetting().equals(settingVo.getKey())
        || SettingsEnum.LINK_KR_TO_FEEDBACK.getSetting().equals(settingVo.getKey())
        || SettingsEnum.CREATE_FEEDBACK_LABEL.getSetting().equals(settingVo.getKey())) {
          validateFeatureEnabled(response,
              loggedInUser.getCompanyId(), "feedback_enabled");
          validateFeedbackSettings(response, loggedInUser);
        }
    // Feature toggles, the leave name, the date keys, the organisation name and the issue panel
    // and field exception keys all need the settings page permission.
    if (!DirectoryPermission.hasShowSettingPage(loggedInUser)
        && (SettingsEnum.isFeatureSetting(settingVo.getKey())
            || (SettingsEnum.SETTING_LEAVE_NAME.getSetting().equals(settingVo.getKey()))
            || (SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting().equals(settingVo.getKey()))
            || (SettingsEnum.DATE_COMPLETE_DATE_FORMAT.getSetting()
                .equals(settingVo.getKey()))
            || (SettingsEnum.DATE_DAY_FORMAT.getSetting().equals(settingVo.getKey()))
            || (SettingsEnum.DATE_DMY_FORMAT.getSetting().equals(settingVo.getKey()))
            || (SettingsEnum.DATE_TIME_FORMAT.getSetting().equals(settingVo.getKey()))
            || (SettingsEnum.ORGANISATION_NAME.getSetting().equals(settingVo.getKey()))
            || (SettingsEnum.ISSUE_PANEL_ENABLED_EXCEPTIONS.getSetting()
                .equals(settingVo.getKey()))
            || (SettingsEnum.DEFAULT_ISSUE_PANEL_ENABLED.getSetting().equals(settingVo.getKey()))
            || (SettingsEnum.DEFAULT_CF_ENABLED.getSetting().equals(settingVo.getKey()))
            || (SettingsEnum.CF_ENABLED_EXCEPTIONS.getSetting().equals(settingVo.getKey()))
            || (SettingsEnum.DEFAULT_OKR_ENABLED.getSetting().equals(settingVo.getKey()))
            || (SettingsEnum.OKR_ENABLED_EXCEPTIONS.getSetting().equals(settingVo.getKey())))) {
      response.addErrorMessage(i18n.getText(CORE_PERMISSIONS_ERROR_MSG));
    }

    // Leave keys need leave_enabled for the user's company and the leave manage permission.
    if (SettingsEnum.LEAVE_AVAILED_PAST_DATED.getSetting().equals(settingVo.getKey())
        || SettingsEnum.LEAVE_AVAILED_WITHOUT_APPROVAL.getSetting().equals(settingVo.getKey())
        || LEAVE_DEFAULT_VISIBILITY.getSetting().equals(settingVo.getKey())
        || LEAVE_SETTING_ENFORCE_VISIBILITY.getSetting().equals(settingVo.getKey())
        || LEAVE_SETTING_ENFORCED_TEAMS.getSetting().equals(settingVo.getKey())
        || LEAVE_SETTING_ENFORCED_USERS.getSetting().equals(settingVo.getKey())) {
      validateFeatureEnabled(response,
          loggedInUser.getCompanyId(), "leave_enabled");
      validateLeaveSettings(response, loggedInUser);
    }
  }

  /**
   * Permission service is looked up by bean name; a lookup or validation exception is logged and
   * added to the response as a permission error.
   */
  private void validateOkrSettings(ServiceResponse<?> response, User loggedInUser) {
    try {
      // Looked up by bean name on every call rather than injected, so a missing bean only shows up
      // here, as an exception.
      PermissionDataService service = BeanCreator
          .getBean("permissionDataServiceImpl", PermissionDataService.class);
      service.validateManageSetting(response, loggedInUser);
    } catch (Exception e) {
      logger.info("In validateOkrSettings {}", e.getMessage());
      response.addErrorMessage(i18n.getText(CORE_PERMISSIONS_ERROR_MSG));
    }
  }

  /**
   * Unlike the OKR check, an exception here is only logged; the response gets an error only if
   * validateManageSetting itself adds one.
   */
  private void validateFeedbackSettings(ServiceResponse<?> response, User loggedInUser) {
    try {
      PermissionDataService service = BeanCreator
          .getBean("feedbackPermissionDataServiceImpl", PermissionDataService.class);
      service.validateManageSetting(response, loggedInUser);
    } catch (Exception e) {
      logger.info("In validateFeedbackSettings {}", e.getMessage());
    }
  }

  /**
   * Same pattern as the feedback check: lookup or validation exceptions are logged at info level
   * and add no error.
   */
  private void validateLeaveSettings(ServiceResponse<?> response, User loggedInUser) {
    try {
      PermissionDataService service = BeanCreator
          .getBean("leavePermissionDataServiceImpl", PermissionDataService.class);
      service.validateManageSetting(response, loggedInUser);
    } catch (Exception e) {
      logger.info("In validateLeaveSettings {}", e.getMessage());
    }
  }

  private void validateFeatureEnabled(ServiceResponse<?> response, Long companyId, String feature) {
    // A missing row, a null value or any text other than a case-insensitive true counts as
    // disabled.
    boolean enabled = isFeatureEnable(companyId, feature);
    if (!enabled) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.feature.disabled.page.msg"));
    }
  }

  @Override
  public Map<Long, Setting> findByKeyAndCompanyIds(List<Long> companyIds, String key) {
    // The result is keyed by company id; if the DAO returns two rows for one company, the later
    // one in the list replaces the earlier.
    List<Setting> settings = dao.findByKeyAndCompanyIds(companyIds, key);
    Map<Long, Setting> map = new HashMap<>();
    for (Setting s : settings) {
      map.put(s.getCompanyId(), s);
    }
    return map;
  }

  /**
   * Publishes a setting updated event when the default user time zone is changed.
   */
  private void publishSettingUpdated(Setting settingVo) {
    // The null check lets callers pass a setting without checking it first; only the default user
    // time zone key raises the event.
    if (settingVo != null && DEFAULT_USER_TIMEZONE.getSetting().equals(settingVo.getKey())) {
      SettingUpdatedEvent event = new SettingUpdatedEvent(settingVo);
      eventPublisher.publishEvent(event);
    }
  }

  @Override
  public ServiceResponse<LeaveSettingVo> updateLeaveSetting(Long companyId, User loggedInUser,
      LeaveSettingVo leaveSettingVo) {
    // Both the feature flag and the permission use the logged-in user's company, while the saves
    // below use the companyId argument.
    ServiceResponse<LeaveSettingVo> response = ServiceResponse.createInstance();
    validateFeatureEnabled(response,
        loggedInUser.getCompanyId(), "leave_enabled");
    validateLeaveSettings(response, loggedInUser);
    if (response.hasAnyErrors()) {
      return response;
    }
    try {
      // Each value goes through the save without a user, so validateForm runs but the permission
      // checks do not. The responses of these saves are not inspected: only a thrown exception
      // becomes an error, carrying the exception message. Keys written before a throw are not
      // undone here.
      this.save(companyId, new SettingVo(companyId, LEAVE_DEFAULT_VISIBILITY.getSetting(),
          leaveSettingVo.getDefaultVisibility().toString()));
      // The enforce flag is written only when supplied, keeping the stored flag otherwise; default
      // visibility, users and teams are always written.
      if (leaveSettingVo.getEnforceVisibility() != null) {
        this.save(companyId, new SettingVo(companyId, LEAVE_SETTING_ENFORCE_VISIBILITY.getSetting(),
            leaveSettingVo.getEnforceVisibility().toString()));
      }
      this.save(companyId, new SettingVo(companyId, LEAVE_SETTING_ENFORCED_USERS.getSetting(),
          leaveSettingVo.getEnforcedUsersStr()));
      this.save(companyId, new SettingVo(companyId, LEAVE_SETTING_ENFORCED_TEAMS.getSetting(),
          leaveSettingVo.getEnforcedTeamsStr()));
    } catch (Exception e) {
      logger.error("Exception in while updating leave settings ", e);
      return response.addErrorMessage(e.getMessage());
    }
    response.setInstance(leaveSettingVo);
    return response;
  }

  @Override
  public ServiceResponse<LeaveSettingVo> getLeaveSettings(Long companyId) {
    ServiceResponse<LeaveSettingVo> response = ServiceResponse.createInstance();
    // A company with leave off gets only the disabled-feature error and no settings.
    validateFeatureEnabled(response, companyId, "leave_enabled");
    if (response.hasAnyErrors()) {
      return response;
    }
    LeaveSettingVo leaveSettingVo = new LeaveSettingVo();
    // Every company setting is scanned and setLeaveSettingData picks out the four leave keys; keys
    // with no stored row leave the VO fields at their defaults.
    Map<String, String> settingsMap = this.findAll(companyId);
    for(Entry<String, String> entry : settingsMap.entrySet()) {
      setLeaveSettingData(entry, leaveSettingVo, companyId);
    }


    response.setInstance(leaveSettingVo);
    return response;
  }

  private void setLeaveSettingData(Entry<String, String> entry, LeaveSettingVo leaveSettingVo,
      Long companyId) {
    if (entry.getKey().equals(LEAVE_DEFAULT_VISIBILITY.getSetting())) {
      // The stored visibility must be numeric text; Integer.valueOf throws NumberFormatException
      // otherwise, and nothing here catches it.
      leaveSettingVo.setDefaultVisibility(Integer.valueOf(entry.getValue()));
    }
    if (entry.getKey().equals(LEAVE_SETTING_ENFORCE_VISIBILITY.getSetting())) {
      // A null value becomes false; Boolean.valueOf also gives false for any text other than a
      // case-insensitive true.
      leaveSettingVo
          .setEnforceVisibility(
              entry.getValue() != null ? Boolean.valueOf(entry.getValue()) : Boolean.FALSE);
    }
    if (entry.getKey().equals(LEAVE_SETTING_ENFORCED_USERS.getSetting())) {
      // The stored id string is turned into users, keeping only active ones.
      leaveSettingVo.setEnforcedUsers(getEnforcedUsersList(entry.getValue(),
          companyId));
    }
    if (entry.getKey().equals(LEAVE_SETTING_ENFORCED_TEAMS.getSetting())) {
      leaveSettingVo.setEnforcedTeams(getEnforcedTeamsList(entry.getValue(),
          companyId));
    }
  }

  @Override
  public String getSettingLeaveName(Long companyId) {
    // Falls back to "Leave" when there is no row or its value is null; an empty stored string is
    // returned as it is.
    Optional<Setting> leaveObject = dao.findByKey(companyId, SettingsEnum.SETTING_LEAVE_NAME.getSetting());
    String leaveName = "Leave";
    if (leaveObject.isPresent() && leaveObject.get().getValue() != null) {
      leaveName = leaveObject.get().getValue();
    }
    return leaveName;
  }

  @Override
  @Transactional
  public void updateUserRole(Long companyId,
      Boolean settingValue) {
    try {
      // The Jira call runs only when LIMITED_ROLLOUT has an addon property mapping; the key passed
      // to it is the setting key itself.
      String addonProp = SettingsEnum.getaddonProperty(SettingsEnum.LIMITED_ROLLOUT.getSetting());
      if(StringUtils.isNotBlank(addonProp)) {
        jiraService.updateAddonProperty(companyId, SettingsEnum.LIMITED_ROLLOUT.getSetting(),
            settingValue.toString());
      }
      // Turning limited rollout on (true) moves every USER to NO_ACCESS; turning it off moves
      // every NO_ACCESS user back to USER.
      final String changeFrom = Boolean.TRUE.equals(settingValue) ? "USER" : "NO_ACCESS";
      final String changeTo = Boolean.TRUE.equals(settingValue) ? "NO_ACCESS" : "USER";
      Optional<Role> roleOpt = roleDao.findByName(companyId, changeTo);
      Optional<Role> roleFromOpt = roleDao.findByName(companyId, changeFrom);
      if (roleOpt.isPresent() && roleFromOpt.isPresent()) {
        // The query always asks for page 0. Each pass moves the fetched users out of the source
        // role, so the same page then returns the next batch, and the loop ends when no user with
        // the source role is left. Example: 250 USER users give batches of 100, 100 and 50, then
        // an empty page.
        Sort sort = Sort.by(Direction.ASC, "id");
        int page = 0;
        int maxResult = 100;
        PageRequest pageable = PageRequest.of(page, maxResult, sort);
        List<Long> roleIds = new ArrayList<>();
        roleIds.add(roleFromOpt.get().getId());
        UserFilter userFilter = UserFilter.init().roleIds(roleIds).build();
        Page<User> usersPage =
            userDao.findAll(companyId, userFilter, pageable, new UserConverterConfig());
        while (usersPage.hasContent()) {
          updateUserRole(companyId, usersPage.getContent(), roleOpt.get());
          usersPage =
              userDao.findAll(companyId, userFilter, pageable, new UserConverterConfig());
        }
      }
    } catch (Exception e) {
      logger.error("Exception in updateUserRole method", e);
    }
  }

  private void updateUserRole(Long companyId, List<User> userList, Role role) {
    // Each entity becomes a VO carrying the target role; bulkUpdateUsersRole then reads only the
    // id and role from each.
    List<User> userVos = userList.stream().map(u -> {
      UserVo vo = UserVo.populate(u);
      vo.setRole(RoleVo.populate(role));
      return vo;
    }).collect(Collectors.toList());
    bulkUpdateUsersRole(companyId, userVos);
  }

  @Override
  public ServiceResponse<Boolean> triggerUserSyncData(Long companyId, User loggedInUser,
      List<String> groups) {
    ServiceResponse<Boolean> response = new ServiceResponse<>();
    // Starting a sync needs the edit-user-for-any permission; without it no job check or
    // scheduling happens.
    if (!DirectoryPermission.hasEditUserForAny(loggedInUser)) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.core.user.sync.permission.error"));
      return response;
    }
    // A one-time user data sync job already running for the company blocks a second one; otherwise
    // a new one is scheduled with the groups and TRUE is returned without waiting for it to
    // finish.
    validateUserDataSyncJobRunning(companyId, response);
    if (!response.hasAnyErrors()) {
      DataSyncJobService dataSyncJobService = BeanCreator.getBean(DataSyncJobService.class);
      dataSyncJobService.userDataSyncOneTimeJob(companyId, groups);
      response.setInstance(Boolean.TRUE);
    }
    return response;
  }

  /**
   * Adds an error if the user data sync one time job is already running.
   */
  private void validateUserDataSyncJobRunning(Long companyId, ServiceResponse<Boolean> response) {
    JobService jobService = BeanCreator.getBean(JobService.class);
    boolean isJobRunning =
        jobService.isJobRunning(jobService.getJobName(companyId, "user-data-sync-one-time-job"),
            "one-time-job");
    if (isJobRunning) {
      response.addErrorMessage(
          i18n.getText("com.lantetia.apps.employee.garrison.settings.user.sync.job.error"));
    }
  }

  @Override
  public void userDataSync(Long companyId, List<String> groups) {
    bulkSyncUsers(companyId); // deactivating or deleting users who are inactive or deleted.
    // New users are imported only when groups are given; a null or empty list runs just the status
    // and name sync.
    if (!CollectionUtils.isEmpty(groups)) {
      importNewUsers(companyId, groups); // importing new users from groups
    }
  }

  @Override
  public ServiceResponse<Boolean> updateUserAccess(Long companyId, User loggedInUser,
      int upraiseAccess, boolean allowGroupBasedAccess, List<String> groups) {
    ServiceResponse<Boolean> response = ServiceResponse.createInstance();
    if (!DirectoryPermission.hasShowSettingPage(loggedInUser)) {
      return response.addErrorMessage(i18n.getText(NOT_ENOUGH_PERMISSIONS));
    }
    // Only values from ALL_USERS_ACCESS up to JIRA_GROUP_BASED_ACCESS, inclusive, are accepted;
    // anything outside gets the invalid access error and nothing is saved.
    if ((upraiseAccess >= Constants.ALL_USERS_ACCESS.intValue())
        && (upraiseAccess <= Constants.JIRA_GROUP_BASED_ACCESS.intValue())) {
      // Group-based access needs at least one group; the groups list must not be null here.
      if (Constants.JIRA_GROUP_BASED_ACCESS.equals(upraiseAccess) && groups.isEmpty()) {
        return response.addErrorMessage(i18n.getText(
            "com.lantetia.apps.core.settings.jiragroups.update.error"));
      }
      // Refuses a change that would deny the caller their own access. With allowGroupBasedAccess
      // true the caller must belong to at least one listed group; with false the listed groups are
      // excluded, so the caller must belong to none. Example: caller in [admins, devs], groups
      // [devs] and allow false is refused. A missing Jira user counts as having no groups.
      if (Constants.JIRA_GROUP_BASED_ACCESS.equals(upraiseAccess)) {
        User jiraUser = jiraService.getUser(companyId, loggedInUser.getAccountId(), true);
        List<String> userGroups = Optional.ofNullable(jiraUser).map(User::getGroupNames)
            .orElse(Collections.emptyList());
        if ((allowGroupBasedAccess && userGroups.stream().noneMatch(groups::contains))
            || (!allowGroupBasedAccess && userGroups.stream().anyMatch(groups::contains))) {
          return response.addErrorMessage(
              i18n.getText("com.lantetia.apps.core.settings.access.denied.for.self.error"));
        }
      }
      // A running role update job or group access job blocks any new access change, so two role
      // rewrites never run at once.
      validateIsUserRoleUpdateJobRunning(companyId, response);
      if (response.hasAnyErrors()) {
        return response;
      }
      // The access level is stored directly through the DAO before the mode-specific work,
      // skipping validateForm and the blocked-key check that the user save path applies.
      SettingVo userAccess = new SettingVo(companyId, SettingsEnum.UPRAISE_ACCESS.getSetting(),
          String.valueOf(upraiseAccess));
      dao.save(companyId, userAccess);
      // Levels below group-based go through limited rollout; group-based stores the group settings
      // instead.
      if (upraiseAccess < Constants.JIRA_GROUP_BASED_ACCESS.intValue()) {
        this.updateLimitedRollout(companyId, upraiseAccess);
      } else {
        this.updateGroupBasedAccess(companyId, allowGroupBasedAccess, groups);
      }
      // Unlike the limited rollout pushes, this addon update is not guarded by a blank-name check.
      jiraService.updateAddonProperty(companyId, SettingsEnum.UPRAISE_ACCESS.getaddonProperty(),
          String.valueOf(upraiseAccess));
      return response.setInstance(Boolean.TRUE);
    } else {
      return response.addErrorMessage(
          i18n.getText("com.lantetia.apps.core.settings.invalid.user.access.error"));
    }
  }

  private void updateLimitedRollout(Long companyId, int upraiseAccess) {
    SettingVo settingVo = new SettingVo();
    settingVo.setKey(SettingsEnum.LIMITED_ROLLOUT.getSetting());
    settingVo.setCompanyId(companyId);
    // ALL_USERS_ACCESS turns limited rollout off ("false"); every other accepted level below
    // group-based turns it on.
    if (Constants.ALL_USERS_ACCESS.equals(upraiseAccess)) {
      settingVo.setValue(Boolean.FALSE.toString());
    } else {
      settingVo.setValue(Boolean.TRUE.toString());
    }
    Setting setting = dao.save(companyId, settingVo);
    // The saved value first sets the default role for new users, then schedules the one-time job
    // that rewrites existing users' roles.
    changeDefaultRole(companyId, setting);
    userRoleUpdateJobService.userRoleUpdateOneTimeJob(companyId,
        Boolean.parseBoolean(setting.getValue()));
  }

  private void changeDefaultRole(Long companyId, Setting setting) {
    // True makes NO_ACCESS the default role and false makes USER the default; nothing changes for
    // other keys or when the role row is missing.
    if (SettingsEnum.LIMITED_ROLLOUT.getSetting().equals(setting.getKey())) {
      String roleName = Boolean.parseBoolean(setting.getValue()) ? "NO_ACCESS" : "USER";
      Optional<Role> role = this.roleDao.findByName(companyId, roleName);
      if (role.isPresent()) {
        this.roleDao.setDefault(companyId, role.get());
      }
    }
  }

  @Override
  public void updateGroupBasedAccess(Long companyId,
      boolean allowGroups, List<String> groupList) {
    // The group names are stored joined by commas, e.g. [a, b] becomes "a,b".
    SettingVo groupAccessSetting = new SettingVo(companyId, SettingsEnum.GROUP_ACCESS_DEFAULT.getSetting(),
        Boolean.toString(allowGroups));
    dao.save(companyId, groupAccessSetting);
    SettingVo groupAccessExceptions = new SettingVo(companyId, SettingsEnum.GROUP_ACCESS_EXCEPTIONS.getSetting(),
        String.join(",", groupList));
    dao.save(companyId, groupAccessExceptions);
    // Group access always turns limited rollout off and makes USER the default role again before
    // the group access job is scheduled.
    SettingVo settingVo = new SettingVo();
    settingVo.setKey(SettingsEnum.LIMITED_ROLLOUT.getSetting());
    settingVo.setCompanyId(companyId);
    settingVo.setValue(Boolean.FALSE.toString());
    Setting savedSetting = this.dao.save(companyId, settingVo);
    this.changeDefaultRole(companyId, savedSetting);
    String addonProp = SettingsEnum.getaddonProperty(SettingsEnum.LIMITED_ROLLOUT.getSetting());
    if(StringUtils.isNotBlank(addonProp)) {
      jiraService.updateAddonProperty(companyId, SettingsEnum.LIMITED_ROLLOUT.getSetting(),
        Boolean.FALSE.toString());
    }
    userRoleUpdateJobService.userGroupAccessUpdateJob(companyId);
  }

  private void validateIsUserRoleUpdateJobRunning(Long companyId,
      ServiceResponse<Boolean> response) {
    JobService jobService = BeanCreator.getBean(JobService.class);
    // The group access job is queried only when the role update job is not running; either one
    // running adds the error.
    boolean isJobRunning = jobService.isJobRunning(
        jobService.getJobName(companyId, "user-role-update-onetime-job"), "one-time-job");
    if (!isJobRunning) {
      isJobRunning = jobService.isJobRunning(
          jobService.getJobName(companyId, "group-access-update-job"), "one-time-job");
    }
    if (isJobRunning) {
      response.addErrorMessage(i18n.getText(
          "com.lantetia.apps.employee.garrison.settings.limitedrollout.update.job.error"));
    }
  }

  @Override
  public boolean isFeatureEnable(Long companyId, String key) {
    boolean enabled = false;
    Optional<Setting> featureEnabled = findByKey(companyId, key);
    // Boolean.valueOf ignores case, so "TRUE" counts as enabled; a missing row, a null value or
    // any other text is disabled.
    if (featureEnabled != null && featureEnabled.isPresent()) {
      enabled = Boolean.valueOf(featureEnabled.get().getValue());
    }
    return enabled;
  }

  @Override
  public void updateGroupRole(Long companyId, Boolean allowGroupAccess, String groups) {
    try {
      // Group members are fetched with abortOnError true, so one failing group throws, the catch
      // below logs it, and no role is changed.
      List<String> groupList = StringSplitter.splitToList(groups);
      Map<String, User> groupUsersMap = getGroupUserAccountIds(companyId, groupList);
      Set<String> groupAccountIds = groupUsersMap.keySet();
      // True grants access to the listed groups' members; false excludes them.
      if (Boolean.TRUE.equals(allowGroupAccess)) {
        updateGroupUserRole(companyId, groupAccountIds, groupUsersMap);
      } else {
        // Exclusion runs in two steps: every NO_ACCESS user outside the groups gets the default
        // role back, then every stored group member is moved to NO_ACCESS. With no default role
        // nobody is restored, and without a NO_ACCESS role nobody is excluded.
        Optional<Role> defaultRoleOpt = roleDao.findDefault(companyId);
        List<User> noAccessUsers = userService.findByRoleName(companyId, "NO_ACCESS");
        List<User> includeList = new ArrayList<>();
        for (User user : Optional.ofNullable(noAccessUsers).orElse(Collections.emptyList())) {
          if (!groupAccountIds.contains(user.getAccountId())) {
            if (defaultRoleOpt.isPresent()) {
              UserVo vo = UserVo.populate(user);
              vo.setRole(RoleVo.populate(defaultRoleOpt.get()));
              includeList.add(vo);
            }
          }
        }
        bulkUpdateUsersRole(companyId, includeList);
        Optional<Role> noAccessRoleOpt = roleDao.findByName(companyId, "NO_ACCESS");
        List<User> groupUsers = userService.findByAccountIds(companyId, groupAccountIds);
        List<User> excludeList = new ArrayList<>();
        for (User user : Optional.ofNullable(groupUsers).orElse(Collections.emptyList())) {
          if (noAccessRoleOpt.isPresent()) {
            UserVo vo = UserVo.populate(user);
            vo.setRole(RoleVo.populate(noAccessRoleOpt.get()));
            excludeList.add(vo);
          }
        }
        bulkUpdateUsersRole(companyId, excludeList);
      }
    } catch (Exception e) {
      logger.error("Exception in updateGroupRole method", e);
    }
  }

  private void updateGroupUserRole(Long companyId, Set<String> groupAccountIds,
      Map<String, User> groupUsersMap) {
    // Active users are walked in pages: group members now on NO_ACCESS get the default role,
    // non-members get NO_ACCESS, and members with any other role are left as they are.
    Optional<Role> noAccessRoleOpt = roleDao.findByName(companyId, "NO_ACCESS");
    Optional<Role> defaultAccessRoleOpt = roleDao.findDefault(companyId);
    int pageSize = 50;
    PageRequest pageRequest = PageRequest.of(0, pageSize);
    List<Integer> statusIds = new LinkedList<>();
    statusIds.add(User.ACTIVE);
    UserFilter userFilter = UserFilter.init().statusIds(statusIds).build();
    // The role converter config loads each user's role, which the NO_ACCESS check below reads.
    UserConverterConfig userConverterConfig = new UserConverterConfig(new RoleConverterConfig());
    // The loop goes on while the last page was full. Example: 120 active users give pages of 50,
    // 50 and 20, and it stops after the 20; exactly 100 users costs one more, empty, page.
    while (pageSize == 50) {
      Page<User> currentPage =
          userService.findAll(companyId, userFilter, pageRequest, null, userConverterConfig);
      List<User> users = currentPage.getContent();
      List<User> includeList = new LinkedList<>();
      List<User> excludeList = new LinkedList<>();
      for (User user : users) {
        if (groupAccountIds.contains(user.getAccountId())
            && "NO_ACCESS".equals(user.getRole().getName())) {
          defaultAccessRoleOpt.ifPresent(role -> {
            UserVo vo = UserVo.populate(user);
            vo.setRole(RoleVo.populate(role));
            includeList.add(vo);
          });
        }
        if (!groupAccountIds.contains(user.getAccountId())) {
          noAccessRoleOpt.ifPresent(role -> {
            UserVo vo = UserVo.populate(user);
            vo.setRole(RoleVo.populate(role));
            excludeList.add(vo);
          });
        }
        // groupAccountIds is the key set view of groupUsersMap, so this removal also drops the map
        // entry. After paging, only group members with no active stored user are left, and their
        // map entries are still there for creation.
        groupAccountIds.remove(user.getAccountId());
      }
      bulkUpdateUsersRole(companyId, includeList);
      bulkUpdateUsersRole(companyId, excludeList);
      pageRequest = PageRequest.of(pageRequest.getPageNumber() + 1, 50);
      pageSize = currentPage.getNumberOfElements();
    }
    groupAccessCreateNewUsers(companyId, groupAccountIds, groupUsersMap,
        defaultAccessRoleOpt.orElse(null));
  }

  private void groupAccessCreateNewUsers(Long companyId, Set<String> groupAccountIds,
      Map<String, User> groupUsersMap, Role defaultRole) {
    // Nothing is created without a default role. Otherwise each remaining account is created only
    // if Jira reports it active and no stored user has that account id.
    if (defaultRole != null) {
      for (String accountId : groupAccountIds) {
        User user = groupUsersMap.get(accountId);
        if (user != null && User.ACTIVE.equals(user.getStatus())) {
          User dbUser = userDao.findByAccountId(companyId, accountId, new UserConverterConfig());
          if (dbUser == null) {
            UserVo vo = UserVo.populate(user);
            vo.setRole(RoleVo.populate(defaultRole));
            userService.create(companyId, vo);
          }
        }
      }
    }
  }

  private Map<String, User> getGroupUserAccountIds(Long companyId, List<String> groupList) {
    List<User> users = this.getGroupUsers(companyId, groupList, true);
    // A user in two groups comes back twice; distinct() depends on User.equals, and
    // Collectors.toMap throws IllegalStateException on any account id still repeated, which
    // updateGroupRole's catch logs.
    return users.stream().distinct().collect(Collectors.toMap(User::getAccountId, Function.identity()));
  }

  private void bulkUpdateUsersRole(Long companyId, List<User> users) {
    // One service call per user, using only the id and role; an empty list does nothing.
    for (User user : users) {
      userService.updateUserRole(companyId, user.getId(), user.getRole());
    }
  }
  
  @Override
  public void bulkUpdateUsers(Long companyId, List<User> users) {
    // Each user's current fields, such as the status and display name set by setJiraInfo, are sent
    // through updateJiraUserDetails one by one.
    for (User user : users) {
      UserVo userVo = UserVo.populate(user);
      userService.updateJiraUserDetails(companyId, userVo);
    }
  }

  @Override
  @Transactional
  public ServiceResponse<Boolean> saveSftpSettings(Long companyId, User loggedInUser,
      SftpSettingsVo sftpSettingsVo) {
    ServiceResponse<Boolean> response = ServiceResponse.createInstance();
    // SFTP settings need the HRMS sync manage permission.
    if (!DirectoryPermission.hasManageHrmsSync(loggedInUser)) {
      return response.addErrorMessage(i18n.getText(NOT_ENOUGH_PERMISSIONS));
    }
    if (sftpSettingsVo.isEnableHrmsSync() == null) {
      response.addError("enableHrmsSync", i18n.getText(FIELD_IS_REQUIRED));
    }
    // Connection details are checked only when enabling; disabling stores just the flag and keeps
    // the old host, user and password rows.
    if (Boolean.TRUE.equals(sftpSettingsVo.isEnableHrmsSync())) {
      validateSaveSftpSettings(companyId, sftpSettingsVo, response);
    }
    // validateSaveSftpSettings may have replaced the password with its encrypted form and set
    // changePassword to TRUE, so the password saved below is the ciphertext.
    if (!response.hasAnyErrors()) {
      this.save(companyId, new SettingVo(companyId, SettingsEnum.SFTP_ENABLED.getSetting(),
          sftpSettingsVo.isEnableHrmsSync().toString()));
      if (Boolean.TRUE.equals(sftpSettingsVo.isEnableHrmsSync())) {
        this.save(companyId, new SettingVo(companyId, SettingsEnum.SFTP_HOST.getSetting(),
            sftpSettingsVo.getHostName()));
        this.save(companyId, new SettingVo(companyId, SettingsEnum.SFTP_PORT.getSetting(),
            sftpSettingsVo.getPort()));
        this.save(companyId, new SettingVo(companyId, SettingsEnum.SFTP_USER.getSetting(),
            sftpSettingsVo.getUserName()));
        // The password is written only when a change was asked for or is required, so otherwise
        // the stored password is kept.
        if (Boolean.TRUE.equals(sftpSettingsVo.getChangePassword())) {
          this.save(companyId, new SettingVo(companyId, SettingsEnum.SFTP_PASSWORD.getSetting(),
              sftpSettingsVo.getPassword()));
        }
        this.save(companyId, new SettingVo(companyId, SettingsEnum.SFTP_FILE_DIR.getSetting(),
            sftpSettingsVo.getDirectory()));
        // Settings are read back from storage so the connect check uses the saved values,
        // including the stored encrypted password. A connect type of 1 sets the instance to FALSE
        // while the settings stay saved.
        SftpSettingsVo settings = getSftpSettings(companyId);
        int connectType = SftpClientUtil.checkSftpConnect(settings);
        if (connectType == 1) {
          response.setInstance(Boolean.FALSE);
        } else { // connection successful.
          response.setInstance(Boolean.TRUE);
        }
      } else {
        response.setInstance(Boolean.TRUE);
      }
    } else {
      // With validation errors nothing is saved, and the instance is FALSE next to the errors.
      response.setInstance(Boolean.FALSE);
    }
    return response;
  }

  private void validateSaveSftpSettings(Long companyId, SftpSettingsVo sftpSettingsVo,
      ServiceResponse<?> response) {
    // The host is required and at most 255 characters; the directory is optional but limited to
    // the same length.
    if (StringUtils.isBlank(sftpSettingsVo.getHostName())
        || StringUtils.length(sftpSettingsVo.getHostName()) > 255) {
      response.addError("hostName",
          i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
    }
    if (StringUtils.length(sftpSettingsVo.getDirectory()) > 255) {
      response.addError("directory",
          i18n.getText("com.lantetia.apps.core.field.cannot.greater.than.255"));
    }
    // The port must parse to a non-zero integer. Example: "22" passes, while "abc" and "0" both
    // give 0 from NumberUtils.toInt and are refused.
    if (StringUtils.isBlank(sftpSettingsVo.getPort())) {
      response.addError("port", i18n.getText(FIELD_IS_REQUIRED));
    } else if (NumberUtils.toInt(sftpSettingsVo.getPort()) == 0) {
      response.addError("port",
          i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.port.invalid"));
    }
    if (StringUtils.isBlank(sftpSettingsVo.getUserName())) {
      response.addError("userName", i18n.getText(FIELD_IS_REQUIRED));
    }

    Optional<Setting> sftpEnabled =
        dao.findByKey(companyId, SettingsEnum.SFTP_ENABLED.getSetting());
    Optional<Setting> sftpUser = dao.findByKey(companyId, SettingsEnum.SFTP_USER.getSetting());
    // A password is required when SFTP was never configured, when a change is asked for, or when
    // no user name is stored; otherwise a blank password keeps the stored one.
    if (!sftpEnabled.isPresent()
        || (sftpEnabled.isPresent() && (Boolean.TRUE.equals(sftpSettingsVo.getChangePassword())))
        || (sftpEnabled.isPresent() && (!sftpUser.isPresent()))) {
      if (StringUtils.isBlank(sftpSettingsVo.getPassword())) {
        response.addError("password", i18n.getText(FIELD_IS_REQUIRED));
      } else {
        try {
          String encryptedPassword = CryptoUtil.encrypt(sftpSettingsVo.getPassword());
          sftpSettingsVo.setPassword(encryptedPassword);
          sftpSettingsVo.setChangePassword(Boolean.TRUE);
        } catch (Exception e) {
          // The encryption exception's message is used as the i18n key for the password error.
          response.addError("password", i18n.getText(e.getMessage()));
        }
      }
    }
  }

  @Override
  @Transactional
  public ServiceResponse<JsonObject> getHrmsSyncData(Long companyId, User loggedInUser,
      SftpSettingsVo sftpSettingsVo) {
    ServiceResponse<JsonObject> response = ServiceResponse.createInstance();
    // This previews a file on the SFTP server without syncing anything; it needs the HRMS sync
    // permission and SFTP switched on.
    if (!DirectoryPermission.hasManageHrmsSync(loggedInUser)) {
      return response.addErrorMessage(i18n.getText(NOT_ENOUGH_PERMISSIONS));
    }
    Optional<Setting> sftpEnabled =
        dao.findByKey(companyId, SettingsEnum.SFTP_ENABLED.getSetting());
    boolean isSftpEnabled = false;
    if (sftpEnabled.isPresent()) {
      isSftpEnabled = Boolean.TRUE.equals(Boolean.parseBoolean(sftpEnabled.get().getValue()));
    }
    if (!isSftpEnabled) {
      return response.addErrorMessage(
          i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.auto.sync.disabled"));
    }
    if (StringUtils.isBlank(sftpSettingsVo.getFileName())) {
      response.addError("fileName", i18n.getText(
          "com.lantetia.apps.core.service.directory.hrmsSync.valid.json.file.required"));
      return response;
    }
    if (StringUtils.length(sftpSettingsVo.getFileName()) > 255) {
      response.addError("fileName",
          i18n.getText("com.lantetia.apps.core.field.cannot.greater.than.255"));
      return response;
    }
    // The connection uses the stored settings; only the file name comes from the request.
    SftpSettingsVo settings = getSftpSettings(companyId);
    int connectType = SftpClientUtil.checkSftpConnect(settings);
    if (connectType == 1) {
      response.addErrorMessage(i18n
          .getText("com.lantetia.apps.core.service.directory.hrmsSync.sftp.connect.error"));
      return response;
    }
    settings.setFileName(sftpSettingsVo.getFileName());
    ServiceResponse<JsonObject> readFileResponse =
        SftpClientUtil.readHrmsFile(settings, connectType);
    if (readFileResponse.hasAnyErrors()) {
      response.addErrorMessages(readFileResponse.getErrorMessages());
      return response;
    }
    // The parsed file is returned only if it has a users or teams member; otherwise the instance
    // stays null and no error is added. A null instance throws on has and becomes the
    // file-not-found error.
    try {
      JsonObject jsonData = readFileResponse.getInstance();
      if (jsonData.has("users")) {
        response.setInstance(jsonData);
      } else if (jsonData.has("teams")) {
        response.setInstance(jsonData);
      }
    } catch (Exception e) {
      response.addErrorMessage(i18n
          .getText("com.lantetia.apps.core.service.directory.hrmsSync.file.not.fount.error"));
    }
    return response;
  }

  @Override
  @Transactional
  public void hrmsSyncAutoRun(Long companyId, String timeZone) {
    Optional<Setting> sftpEnabled =
        dao.findByKey(companyId, SettingsEnum.SFTP_ENABLED.getSetting());
    boolean isSftpEnabled = false;
    if (sftpEnabled.isPresent()) {
      isSftpEnabled = Boolean.TRUE.equals(Boolean.parseBoolean(sftpEnabled.get().getValue()));
    }
    // Nothing happens unless the stored SFTP flag parses as true.
    if (isSftpEnabled) {
      // Today's date as yyyy-MM-dd with the dashes removed gives an eight-digit suffix, so the
      // files read are UsersData<yyyyMMdd>.json and TeamsData<yyyyMMdd>.json; a blank time zone
      // uses the other DateFormatter overload.
      String dateSuffix = "";
      if (StringUtils.isBlank(timeZone)) {
        dateSuffix = DateFormatter.formatDate(new Date(), false, "yyyy-MM-dd");
      } else {
        dateSuffix = DateFormatter.formatDate(new Date(), "yyyy-MM-dd", timeZone);
      }
      dateSuffix = dateSuffix.replace("-", "");
      String userfileName = "UsersData" + dateSuffix + ".json";
      // The users file is synced before the teams file, and each call connects on its own, so a
      // failure on one does not stop the other.
      hrmsSyncData(companyId, userfileName, HrmsSyncTypeEnum.AUTO.getType());

      String teamfileName = "TeamsData" + dateSuffix + ".json";
      hrmsSyncData(companyId, teamfileName, HrmsSyncTypeEnum.AUTO.getType());
    }
  }

  @Override
  @Transactional
  public ServiceResponse<Boolean> hrmsSyncTrigger(Long companyId, User loggedInUser,
      SftpSettingsVo sftpSettingsVo) {
    ServiceResponse<Boolean> response = ServiceResponse.createInstance();
    if (!DirectoryPermission.hasManageHrmsSync(loggedInUser)) {
      return response.addErrorMessage(i18n.getText(NOT_ENOUGH_PERMISSIONS));
    }
    // The file name is checked before the SFTP flag. A disabled flag adds an error instead of
    // returning at once, and no connect check runs here.
    if (StringUtils.isBlank(sftpSettingsVo.getFileName())) {
      response.addError("fileName", i18n.getText(
          "com.lantetia.apps.core.service.directory.hrmsSync.valid.json.file.required"));
      return response;
    }
    if (StringUtils.length(sftpSettingsVo.getFileName()) > 255) {
      response.addError("fileName",
          i18n.getText("com.lantetia.apps.core.field.cannot.greater.than.255"));
      return response;
    }
    Optional<Setting> sftpEnabled =
        dao.findByKey(companyId, SettingsEnum.SFTP_ENABLED.getSetting());
    boolean isSftpEnabled = false;
    if (sftpEnabled.isPresent()) {
      isSftpEnabled = Boolean.TRUE.equals(Boolean.parseBoolean(sftpEnabled.get().getValue()));
    }
    if (!isSftpEnabled) {
      response.addErrorMessage(
          i18n.getText("com.lantetia.apps.core.service.directory.hrmsSync.auto.sync.disabled"));
    }
    if (!response.hasAnyErrors()) {
      // The sync itself is scheduled as a one-time job marked MANUAL; the response only says
      // whether it was scheduled.
      HrmsSyncService hrmsSyncService = BeanCreator.getBean(HrmsSyncService.class);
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
    // Every failure here passes quietly: a connect type of 1, a read error, or a file with neither
    // users nor teams saves no log, and exceptions inside are only logged.
    if (connectType != 1) {
      settings.setFileName(fileName);
      ServiceResponse<JsonObject> readFileResponse =
          SftpClientUtil.readHrmsFile(settings, connectType);
      if (!readFileResponse.hasAnyErrors()) {
        try {
          JsonObject jsonData = readFileResponse.getInstance();
          // A file holding both members is treated as a users file; teams is checked only when
          // users is missing.
          if (jsonData.has("users")) {
            JsonObject resultObject = userService.hrmsSyncUserData(companyId, jsonData);
            saveHrmsLog(companyId, hrmsSyncType, settings, resultObject);
          } else if (jsonData.has("teams")) {
            JsonObject resultObject = teamService.hrmsSyncTeamData(companyId, jsonData);
            saveHrmsLog(companyId, hrmsSyncType, settings, resultObject);
          }
        } catch (Exception e) {
          logger.error("Error in hrmsSyncData job", e);
        }
      }
    }
  }

  private SftpSettingsVo getSftpSettings(Long companyId) {
    // Built from findAll, so the password is whatever was stored (encrypted on the save path) and
    // the file name is left empty for callers to set. The enabled flag stays null when no row
    // exists.
    SftpSettingsVo settings = new SftpSettingsVo();
    Map<String, String> allSettings = findAll(companyId);
    settings.setEnableHrmsSync(allSettings.get(SettingsEnum.SFTP_ENABLED.getSetting()) != null
        ? Boolean.valueOf(allSettings.get(SettingsEnum.SFTP_ENABLED.getSetting()))
        : null);
    settings.setHostName(allSettings.get(SettingsEnum.SFTP_HOST.getSetting()));
    settings.setPort(allSettings.get(SettingsEnum.SFTP_PORT.getSetting()));
    settings.setUserName(allSettings.get(SettingsEnum.SFTP_USER.getSetting()));
    settings.setPassword(allSettings.get(SettingsEnum.SFTP_PASSWORD.getSetting()));
    settings.setDirectory(allSettings.get(SettingsEnum.SFTP_FILE_DIR.getSetting()));
    return settings;
  }

  private void saveHrmsLog(Long companyId, Integer hrmsSyncType, SftpSettingsVo settings,
      JsonObject resultObject) {
    // Each record is sorted by counting success and fail statuses across its sub-objects and its
    // own status: any success with any fail is partial, only successes is ok, only fails is fail,
    // and a record with neither adds only to the total. Example: designation success, manager fail
    // and status success give 2 and 1, so partial.
    Long totalCount = 0L;
    Long okCount = 0L;
    Long partialCount = 0L;
    Long failCount = 0L;
    // A result with users is counted as a user sync; teams is checked only when users is missing.
    if (resultObject.has(USERS)) {
      JsonArray userArray = resultObject.get(USERS).getAsJsonArray();
      totalCount = Long.valueOf(userArray.size());
      for (JsonElement userEle : userArray) {
        Long attrSuccessCount = 0L;
        Long attrFailCount = 0L;
        JsonObject userObj = userEle.getAsJsonObject();
        String status = null;
        // Sub-objects must be JSON objects; getAsJsonObject throws otherwise, and the exception
        // reaches hrmsSyncData's catch, so no log is saved.
        if (userObj.has("designation")) {
          JsonObject desiObj = userObj.get("designation").getAsJsonObject();
          status = desiObj.has("status") ? desiObj.get("status").getAsString() : null;
          if ("success".equals(status)) {
            attrSuccessCount = attrSuccessCount + 1;
          } else if ("fail".equals(status)) {
            attrFailCount = attrFailCount + 1;
          }
        }
        if (userObj.has("manager")) {
          JsonObject managerObj = userObj.get("manager").getAsJsonObject();
          status = managerObj.has("status") ? managerObj.get("status").getAsString() : null;
          if ("success".equals(status)) {
            attrSuccessCount = attrSuccessCount + 1;
          } else if ("fail".equals(status)) {
            attrFailCount = attrFailCount + 1;
          }
        }
        // Every team entry of a user adds one count, so a user with three team statuses can add
        // three.
        if (userObj.has("teams")) {
          JsonArray userTeamsArray = userObj.get("teams").getAsJsonArray();
          for (JsonElement teamEle : userTeamsArray) {
            JsonObject teamObj = teamEle.getAsJsonObject();
            status = teamObj.has("status") ? teamObj.get("status").getAsString() : null;
            if ("success".equals(status)) {
              attrSuccessCount = attrSuccessCount + 1;
            } else if ("fail".equals(status)) {
              attrFailCount = attrFailCount + 1;
            }
          }
        }
        // The user's own status counts the same as one attribute.
        status = userObj.has("status") ? userObj.get("status").getAsString() : null;
        if ("success".equals(status)) {
          attrSuccessCount = attrSuccessCount + 1;
        } else if ("fail".equals(status)) {
          attrFailCount = attrFailCount + 1;
        }

        if (attrSuccessCount > 0 && attrFailCount > 0) {
          partialCount = partialCount + 1;
        } else if (attrSuccessCount > 0 && attrFailCount == 0) {
          okCount = okCount + 1;
        } else if (attrFailCount > 0 && attrSuccessCount == 0) {
          failCount = failCount + 1;
        }
      }
    } else if (resultObject.has("teams")) {
      // Teams are scored from team lead, parent team, team type, description and their own status,
      // in the same way as users.
      JsonArray teamArray = resultObject.get("teams").getAsJsonArray();
      totalCount = Long.valueOf(teamArray.size());
      for (JsonElement teamEle : teamArray) {
        Long attrSuccessCount = 0L;
        Long attrFailCount = 0L;
        JsonObject teamObj = teamEle.getAsJsonObject();
        String status = null;
        if (teamObj.has("teamLead")) {
          JsonObject tlObj = teamObj.get("teamLead").getAsJsonObject();
          status = tlObj.has("status") ? tlObj.get("status").getAsString() : null;
          if ("success".equals(status)) {
            attrSuccessCount = attrSuccessCount + 1;
          } else if ("fail".equals(status)) {
            attrFailCount = attrFailCount + 1;
          }
        }
        if (teamObj.has("parentTeam")) {
          JsonObject parentObj = teamObj.get("parentTeam").getAsJsonObject();
          status = parentObj.has("status") ? parentObj.get("status").getAsString() : null;
          if ("success".equals(status)) {
            attrSuccessCount = attrSuccessCount + 1;
          } else if ("fail".equals(status)) {
            attrFailCount = attrFailCount + 1;
          }
        }
        if (teamObj.has("teamType")) {
          JsonObject typeObj = teamObj.get("teamType").getAsJsonObject();
          status = typeObj.has("status") ? typeObj.get("status").getAsString() : null;
          if ("success".equals(status)) {
            attrSuccessCount = attrSuccessCount + 1;
          } else if ("fail".equals(status)) {
            attrFailCount = attrFailCount + 1;
          }
        }
        if (teamObj.has("description")) {
          JsonObject descObj = teamObj.get("description").getAsJsonObject();
          status = descObj.has("status") ? descObj.get("status").getAsString() : null;
          if ("success".equals(status)) {
            attrSuccessCount = attrSuccessCount + 1;
          } else if ("fail".equals(status)) {
            attrFailCount = attrFailCount + 1;
          }
        }
        status = teamObj.has("status") ? teamObj.get("status").getAsString() : null;
        if ("success".equals(status)) {
          attrSuccessCount = attrSuccessCount + 1;
        } else if ("fail".equals(status)) {
          attrFailCount = attrFailCount + 1;
        }
        if (attrSuccessCount > 0 && attrFailCount > 0) {
          partialCount = partialCount + 1;
        } else if (attrSuccessCount > 0 && attrFailCount == 0) {
          okCount = okCount + 1;
        } else if (attrFailCount > 0 && attrSuccessCount == 0) {
          failCount = failCount + 1;
        }
      }
    }
    // Host, directory and file name come from the settings used to read the file; the full result
    // JSON is stored as text next to the counts.
    HrmsSyncLogVo logVo = new HrmsSyncLogVo(hrmsSyncType, settings.getHostName(),
        settings.getFileName(), settings.getDirectory(), totalCount, okCount, partialCount,
        failCount, resultObject.toString());
    dao.saveHrmsSyncLog(companyId, logVo);
  }

  @Override
  @Transactional
  public Page<HrmsSyncLog> getHrmsSyncLogs(Long companyId, Pageable pageable) {
    return dao.getHrmsSyncLogs(companyId, pageable);
  }

  @Override
  public Map<String, String> findDateSettings(Long companyId) {
    Map<String, String> allSettings = findAll(companyId);
    Map<String, String> dateSettings = new HashMap<>();

    // All five keys are always returned, with defaults filling any gaps. The time zone default is
    // the JVM's default zone, so it depends on the server. Example: with only a stored time
    // format, the result is that value plus four defaults.
    dateSettings.put(DEFAULT_USER_TIMEZONE.getSetting(), allSettings
        .getOrDefault(DEFAULT_USER_TIMEZONE.getSetting(), TimeZone.getDefault().getID()));
    dateSettings.put(DATE_TIME_FORMAT.getSetting(),
        allSettings.getOrDefault(DATE_TIME_FORMAT.getSetting(), "h:mm a"));
    dateSettings.put(DATE_DAY_FORMAT.getSetting(),
        allSettings.getOrDefault(DATE_DAY_FORMAT.getSetting(), "EEEE h:mm a"));
    dateSettings.put(DATE_DMY_FORMAT.getSetting(),
        allSettings.getOrDefault(DATE_DMY_FORMAT.getSetting(), "d/MMM/yy"));
    dateSettings.put(DATE_COMPLETE_DATE_FORMAT.getSetting(), allSettings
        .getOrDefault(DATE_COMPLETE_DATE_FORMAT.getSetting(), "d/MMM/yy h:mm a"));

    return dateSettings;
  }

  private List<User> getGroupUsers(Long companyId, List<String> groupList, boolean abortOnError) {
    List<User> allGroupUsers = new LinkedList<>();
    // Users in several groups are added once per group, so the list can hold duplicates.
    for (String group : groupList) {
      try {
        List<User> usersInGroup = jiraService.getUsersInGroup(companyId, group);
        if (usersInGroup != null && !usersInGroup.isEmpty()) {
          allGroupUsers.addAll(usersInGroup);
        }
      } catch (Exception e) {
        logger.error("Error in getGroupUsers for group = {}", group, e);
        // abortOnError true turns the first failing group into an IllegalStateException, dropping
        // the users gathered so far; false logs and skips that group.
        if (abortOnError) {
          throw new IllegalStateException(e);
        }
      }
    }
    return allGroupUsers;
  }

  /**
   * Imports users of the given groups that are not yet in the db.
   */
  private void importNewUsers(Long companyId, List<String> groups) {
    int pageSize = 100;
    PageRequest pageRequest = PageRequest.of(0, pageSize);
    // All group users are loaded up front, then cut into in-memory pages of 100 so each database
    // lookup stays bounded.
    List<User> jiraSoftwareUsers = getGroupUsers(companyId, groups, false);
    while (pageSize == 100) {
      Page<User> currentPage = null;
      // Page n starts at offset 100n, and toIndex is clipped to the list size. Example: 230 users
      // give slices 0–100, 100–200 and 200–230, and the loop stops after the 30-element slice; an
      // empty list gives one empty slice and stops.
      int fromIndex = (int) pageRequest.getOffset();
      int toIndex = fromIndex + pageRequest.getPageSize() > jiraSoftwareUsers.size()
          ? jiraSoftwareUsers.size()
          : fromIndex + pageRequest.getPageSize();
      List<User> subList = jiraSoftwareUsers.subList(fromIndex, toIndex);
      currentPage = new PageImpl<>(subList, pageRequest, jiraSoftwareUsers.size());

      List<User> users = currentPage.getContent();
      Set<String> accountIds = new HashSet<>();
      for (User user : users) {
        if (user.getAccountId() != null) {
          accountIds.add(user.getAccountId());
        }
      }
      List<User> dbUsers = userService.findByAccountIds(companyId, accountIds);
      // Stored users are keyed by account id so that each group user can be checked for existence
      // with a single map lookup.
      Map<String, User> map =
          Optional.ofNullable(dbUsers).orElse(Collections.emptyList()).stream().map(user1 -> user1)
              .collect(Collectors.toMap(User::getAccountId, Function.identity()));
      for (User user : users) {
        User dbUser = map.get(user.getAccountId());
        if (dbUser == null) {
          UserVo userVo = UserVo.populate(user);
          userVo.setCompanyId(companyId);
          // The default role is looked up for each new user; without one the user is created with
          // no role set.
          Optional<Role> roleOpt = roleDao.findDefault(companyId);
          roleOpt.ifPresent(role -> userVo.setRole(RoleVo.populate(role)));
          userService.create(companyId, userVo);
        }
      }
      pageRequest = PageRequest.of(pageRequest.getPageNumber() + 1, 100);
      pageSize = currentPage.getNumberOfElements();
    }
  }

  /**
   * bulk update users, update user status and display name.
   */
  private void bulkSyncUsers(Long companyId) {
    // bulkUpdateUsers is called on the SettingService bean rather than on this, so the call goes
    // through the Spring proxy.
    SettingService sService = BeanCreator.getBean(SettingService.class);
    int pageSize = 100;
    Sort sort = Sort.by(Direction.ASC, "id");
    PageRequest pageRequest = PageRequest.of(0, pageSize, sort);
    List<Integer> statusIds = new LinkedList<>();
    statusIds.add(User.ACTIVE);
    statusIds.add(User.DELETED);
    statusIds.add(User.INACTIVE);
    UserFilter userFilter = UserFilter.init().statusIds(statusIds).build();
    // Stored users in the active, inactive and deleted states are paged by id, 100 at a time; the
    // loop ends on the first page with fewer than 100.
    while (pageSize == 100) {
      Page<User> currentPage = userService.findAll(companyId, userFilter, pageRequest, null,
          new UserConverterConfig());
      List<User> dbUsers = currentPage.getContent();
      Set<String> accountIds = new HashSet<>();
      for (User user : dbUsers) {
        if (user.getAccountId() != null) {
          accountIds.add(user.getAccountId());
        }
      }
      // Jira data is fetched only for this page's account ids; users missing from the answer are
      // marked deleted in setJiraInfo.
      Set<User> users = jiraService.getUsersForBulkSync(companyId, accountIds);
      Map<String, User> map =
          users.stream().map(user -> user).collect(Collectors.toMap(User::getAccountId, Function.identity()));
      setJiraInfo(dbUsers, map);
      sService.bulkUpdateUsers(companyId, new ArrayList<>(dbUsers));
      pageRequest = PageRequest.of(pageRequest.getPageNumber() + 1, 100);
      pageSize = currentPage.getNumberOfElements();
    }
  }

  /**
   * update status and name of existing users.
   */
  private void setJiraInfo(List<User> dbUsers, Map<String, User> map) {
    for (User dbUser : dbUsers) {
      User jiraUser = map.get(dbUser.getAccountId());
      if (jiraUser != null) {
        // The status is always copied from Jira, even for opted-out users.
        dbUser.setStatus(jiraUser.getStatus());
        // opted out users keep their display name.
        if (!dbUser.getDisplayName().equals("Opted out user")) {
          dbUser.setDisplayName(jiraUser.getDisplayName());
          dbUser.setJiraInfoModified(DateFormatter.getCurrentDate());
        }
      } else {
        // An account the bulk lookup did not return is marked deleted.
        dbUser.setStatus(User.DELETED);
      }
    }
  }
  
  private List<UserVo> getEnforcedUsersList(String userIdsString, Long companyId){
    List<UserVo> usersLst = new ArrayList<>();
    try {
      // A parse or lookup failure is logged and gives an empty or partial list; only active users
      // are returned, so deactivated enforced users drop out of the leave settings view.
      List<Long> enforcedUsers = StringSplitter.splitToLongList(userIdsString);
      if (!enforcedUsers.isEmpty()) {
        List<User> usersList = userService.findByIds(companyId, enforcedUsers);
        usersList.stream().filter(x -> x.getStatus().equals(User.ACTIVE))
            .forEach(x -> usersLst.add(UserVo.populate(x)));
      }
    } catch (Exception e) {
      logger.error("Exception in getEnforcedUsersList method", e);
    }
    return usersLst;
  }
  
  private List<TeamVo> getEnforcedTeamsList(String teamIdsString, Long companyId){
    List<TeamVo> teamsLst = new ArrayList<>();
    try {
      // As with users, failures give an empty or partial list, and deleted teams are left out.
      List<Long> enforcedTeams = StringSplitter.splitToLongList(teamIdsString);
      if (!enforcedTeams.isEmpty()) {
        List<Team> teamsList = teamService.findByIds(companyId, enforcedTeams);
        teamsList.stream().filter(x -> !x.getDeleted())
          .forEach(x -> teamsLst.add(TeamVo.populate(x)));
      }
    } catch (Exception e) {
      logger.error("Exception in getEnforcedTeamsList method", e);
    }
    return teamsLst;
  }

  @Override
  public ServiceResponse<Integer> updateInitialSetup(Long companyId, InitialSetupRequest requestParams) {
    ServiceResponse<Integer> response = ServiceResponse.createInstance();
    Optional<Setting> settingVoOpt = dao.findByKey(companyId, INITIAL_SETUP.getSetting());
    // Setup runs once per company: a stored INITIAL_SETUP of true refuses every later call.
    boolean isSetupDone = settingVoOpt.isPresent() && Boolean.parseBoolean(settingVoOpt.get().getValue());
    if (isSetupDone) {
      return response.addErrorMessage(i18n
          .getText("com.lantetia.apps.core.settings.initial.setup.done"));
    }
    this.validateUpdateInitialSetup(companyId, requestParams, response);
    if (response.hasAnyErrors()) {
      return response;
    }

    // The admin users are created before the time zone is saved and before any event is published.
    ServiceResponse<List<User>> userResponse =
        userService.createAdminUsers(companyId, requestParams.getUsers());
    // The time zone is written directly through the DAO, skipping validateForm, and then publishes
    // the time zone event.
    if (this.appModules.contains(DATE_SETTINGS)
        && !StringUtils.isBlank(requestParams.getDefaultTimeZone())) {
      SettingVo settingVo = new SettingVo(companyId, DEFAULT_USER_TIMEZONE.getSetting(),
          requestParams.getDefaultTimeZone());
      dao.save(companyId, settingVo);
      publishSettingUpdated(settingVo);
    }
    List<User> allUsers = userResponse.getInstance();
    // One UserCreatedEvent per created admin user, with the company id set on the event source.
    for (User userCreated : allUsers) {
      UserVo source = UserVo.populate(userCreated);
      source.setCompanyId(companyId);
      UserCreatedEvent defaultSchemesToUserEvent = new UserCreatedEvent(source);
      eventPublisher.publishEvent(defaultSchemesToUserEvent);
    }
    // After successfully created initial setup, we need to set initial setup done
    SettingVo initialSetupSetting = new SettingVo();
    initialSetupSetting.setKey(SettingsEnum.INITIAL_SETUP.getSetting());
    initialSetupSetting.setValue(Boolean.TRUE.toString());
    initialSetupSetting.setCompanyId(companyId);
    // Marked done only after the users and time zone are handled, so a failure before this point
    // leaves setup open and the call can be run again.
    dao.save(companyId, initialSetupSetting);
    // The response instance is the status returned by the addon property update.
    Integer status = jiraService.updateAddonProperty(companyId,
        SettingsEnum.INITIAL_SETUP.getaddonProperty(), "true");
    response.setInstance(status);
    return response;
  }

  private void validateUpdateInitialSetup(Long companyId, InitialSetupRequest requestParams,
      ServiceResponse<Integer> response) {
    if (CollectionUtils.isEmpty(requestParams.getUsers())) {
      response.addError(USERS, i18n.getText("com.lantetia.apps.employee.garrison.settings.onboarding.error"));
    } else {
      List<String> noAccessUsers = new ArrayList<>();
      // Every listed user is checked, and all failing display names are reported together in one
      // error, e.g. "A, B".
      for (UserVo userVo : requestParams.getUsers()) {
        checkUserAccess(companyId, userVo, noAccessUsers);
      }
      if (!CollectionUtils.isEmpty(noAccessUsers)) {
        response.addError(USERS, i18n.getText(
            "com.lantetia.apps.core.service.directory.invalid.user.list.error",
            String.join(", ", noAccessUsers)));
      }
    }
    // With the date-settings module on, a default time zone is required.
    if (this.appModules.contains("date-settings")
        && StringUtils.isBlank(requestParams.getDefaultTimeZone())) {
      response.addError("defaultTimeZone", i18n.getText(FIELD_IS_REQUIRED));
    }
  }

  private void checkUserAccess(Long companyId, UserVo userVo, List<String> noAccessUsers) {
    // The active check runs only for users who have application access, so each user is added to
    // the list at most once.
    boolean hasAccess = jiraService.hasApplicationAccess(companyId, userVo.getAccountId());
    if (!hasAccess) {
      noAccessUsers.add(userVo.getDisplayName());
    } else {
      User jiraUser = jiraService.getUser(companyId, userVo.getAccountId(), false);
      if (!User.ACTIVE.equals(jiraUser.getStatus())) {
        noAccessUsers.add(userVo.getDisplayName());
      }
    }
  }

  @Override
  public boolean healthCheck() {
    // Only the DAO's result is checked; the Jira service is not contacted.
    return dao.healthCheck();
  }
  
  @Override
  @Transactional
  public void delete(Long companyId, String key) {
    // Removes only the stored row; no addon property, project property or event is updated, and no
    // permission check runs.
    this.dao.delete(companyId, key);
  }
}
