package com.lantetia.apps.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant maps a stored setting key to an optional addon property and a feature-toggle flag.
 * Lookups go by the key string, not by the constant name.
 */
public enum SettingsEnum {
	
	LIMITED_ROLLOUT("limited_rollout" ),
	/**
	 * Only this constant, UPRAISE_ACCESS and the feature toggles carry an addon property;
	 * getaddonProperty returns null for all others.
	 */
	INITIAL_SETUP("initial_setup_done" , "initialSetup" ),
	PUBLISH_DIRECTORY("publish_directory" ),
	PUBLISH_TEAMS("publish_teams" ),

	/*
	 the name of the organisation
	 */
	ORGANISATION_NAME("organisation_name"),
	/*
	 the name of the leave properties
	 */
	SETTING_LEAVE_NAME("leave_name"),
	/*
	 Is the default visibility of leave requests enabled
	 */
	LEAVE_DEFAULT_VISIBILITY("leave_default_visibility"),
	/*
	 is the enforcement on private visibility of leaves enabled?
	 */
	LEAVE_SETTING_ENFORCE_VISIBILITY("leave_setting_enforce_visibility"),
	/*
	 list of users for whom the private visibility of leaves is enforced
	 */
	LEAVE_SETTING_ENFORCED_USERS("leave_setting_enforced_users"),
	/*
	 list of teams for whom the private visibility of leaves is enforced
	 */
	LEAVE_SETTING_ENFORCED_TEAMS("leave_setting_enforced_teams"),
	/*
	 label to be used for feedback
	 */
	CREATE_FEEDBACK_LABEL("create_feedback_label"),
	/*
	 default visibility of a feedback giving enabled?
	 */
	FEEDBACK_DEFAULT_VISIBILITY("feedback_default_visibility"),
	/*
	 label to be used for okr
	 */
	CREATE_OKR_LABEL("create_okr_label"),
	/*
	 default visibility of an okr
	 */
	OKR_DEFAULT_VISIBILITY("okr_default_visibility"),
	/*
	 Is the key result feature enabled for the OKR module?
	 */
	KR_ENABLED("kr_enabled"),
	/*
	 Is the metric key result feature enabled for the OKR module?
	 */
	METRIC_KR_ENABLED("metric_kr_enabled"),
	/*
	 Is the metric linking of JQL Feature Enabled.
	 */
	LINK_ISSUE_ACTION_METRIC("link_issue_action_metric"),
	/*
	 Is the To-Do key result feature enabled for the OKR module?
	 */
	TO_DO_KR_ENABLED("to_do_kr_enabled"),
	/*
	 Is the To-Do linking of JQL Feature Enabled.
	 */
	LINK_ISSUE_ACTION_TODO("link_issue_action_todo"),
	/*
	 Is Issue as Key result is Enabled for the OKR module?
	 */
	ISSUE_AS_KR_ENABLED("issue_as_kr_enabled"),
	/*
	 Time(in cron expression) at which JQL update should run every time.
	 */
	JQL_CRON_EXPRESSION("jql_cron_expression"),
	/*
	 progress calculation of epic type okr enabled
	 */
	PROGRESS_CALCULATION_EPIC("progress_calculation_epic"),
	/*
	 progress calculation of non epic type okr enabled
	 */
	PROGRESS_CALCULATION_NON_EPIC("progress_calculation_non_epic"),
	/*
	 Is the Feature of showing jira calendar enabled
	 */
	CALENDAR_ENABLED("calendar_enabled","calendar_enabled",true),
	/*
	 Is the Feature of showing project profile enabled
	 */
	PROJECT_PROFILE_ENABLED("project_profile_enabled","project_profile_enabled",true),
	/*
	 Is the Feature of showing leaves enabled
	 */
	LEAVE_ENABLED("leave_enabled","leave_enabled",true),
	/*
	 Is the Feature of showing feedback enabled
	 */
	FEEDBACK_ENABLED("feedback_enabled","feedback_enabled",true),
	/*
	 Is the Feature of showing forms enabled
	 */
	FORM_ENABLED("form_enabled","form_enabled",true),
	/*
	 Is the Feature of showing okr enabled
	 */
	OKR_ENABLED("okr_enabled","okr_enabled",true),
	/*
	 Is the Feature of showing issue panel enabled by default?
	 */
	DEFAULT_ISSUE_PANEL_ENABLED("default_issue_panel_enabled","default_issue_panel_enabled",false),
	/*
	 Is the Feature of showing issue panel in specific projects.
	 */
	ISSUE_PANEL_ENABLED_EXCEPTIONS("issue_panel_enabled_exceptions"),
	/*
	 Is the Feature of showing custom fields enabled by default?
	 */
	DEFAULT_CF_ENABLED("default_cf_enabled"),
	/*
	 Is the Feature of showing custom fields in specific projects.
	 */
	CF_ENABLED_EXCEPTIONS("cf_enabled_exceptions"),
	/*
	 Is the Feature of showing okr enabled by default?
	 */
	DEFAULT_OKR_ENABLED("default_okr_enabled"),
	/*
	 Is the Feature of showing okr in specific projects.
	 */
	OKR_ENABLED_EXCEPTIONS("okr_enabled_exceptions"),
	/*
	 default user timezone
	 */
	DEFAULT_USER_TIMEZONE("default_user_timezone"),

	/*
	 specific date format
	 */
	DATE_TIME_FORMAT("date_time_format"), DATE_DAY_FORMAT("date_day_format"), DATE_DMY_FORMAT("date_dmy_format"),
	DATE_COMPLETE_DATE_FORMAT("date_complete_date_format"),
	/*
	 upgrade version
	 */
	UPGRADE_VERSION("upgrade_version"),
	/*
	 okr reminders notifications enabled
	 */
	OKR_REMINDERS_ENABLED("okr_reminders_enabled"),
	/*
	 okr reminders notifications frequency
	 */
	OKR_REMINDERS_FREQUENCY("okr_reminders_frequency"),
	/*
	 emp success migration pending or not
	 */
	EMP_SUCCESS_MIGRATION_PENDING("emp_success_migration_pending"),
	/*
	 Ent properties migration pending
	 */
	ENT_PROPERTIES_MIGRATION_PENDING("ent_properties_migration_pending"),
	/*
	 Is configured okr status as score based enabled
	 */
	OKR_CONF_STATUS_SCORE_ENABLED("okr_conf_status_score_enabled"),
	/*
	 Is configured okr status as manual enabled
	 */
	OKR_CONF_STATUS_MANUAL_ENABLED("okr_conf_status_manual_enabled"),
	/*
	 Is company OKR type enabled
	 */
	OKR_TYPE_COMPANY_ENABLED("okr_type_company_enabled"),
	/*
	 Is team OKR type enabled
	 */
	OKR_TYPE_TEAM_ENABLED("okr_type_team_enabled"),
	/*
	 is individual OKR type enabled
	 */
	OKR_TYPE_INDIVIDUAL_ENABLED("okr_type_individual_enabled"),
	/*
	 enable linking by default to issue for feedback
	 */
	LINK_ISSUE_TO_FEEDBACK("link_issue_to_feedback"),
	/*
	 enable linking by default to objective for feedback
	 */
	LINK_OBJECTIVE_TO_FEEDBACK("link_objective_to_feedback"),
	/*
	 enable linking by default to KR key result feedback
	 */
	LINK_KR_TO_FEEDBACK("link_kr_to_feedback"),
	/*
	 Is it possible to avail leaves for past date?
	 */
	LEAVE_AVAILED_PAST_DATED("leave_availed_past_dated"),
	/*
	 Is it possible to avail leaves without approval?
	 */
	LEAVE_AVAILED_WITHOUT_APPROVAL("leave_availed_without_approval"),
	/*
	 Company type name
	 */
	OKR_TYPE_COMPANY_NAME("okr_type_company_name"),
	/*
	 Team type name
	 */
	OKR_TYPE_TEAM_NAME("okr_type_team_name"),
	/*
	 Individual type name
	 */
	OKR_TYPE_INDIVIDUAL_NAME("okr_type_individual_name"),
	/*
	 Is team type enabled as objective level
	 */
	TEAM_TYPE_AS_OBJ_LEVEL_ENABLED("team_type_as_obj_level_enabled"),
	/*
	 Is blacklisted
	 */
	IS_BLACKLISTED("is_blacklisted"),
	/*
	 Is function of multiple alignment enabled?
	 */
	OKR_MULTIPLE_ALIGNMENT_ENAMBED("OKR_MULTIPLE_ALLIGNMENT_ENABLED"),
	/*
	 Is function of OKR Hierarchy visibility enabled?
	 */
	OKR_HIERARCHY_VISIBILITY_ENABLED("OKR_HIERARCHY_VISIBILITY_ENABLED"),
	/*
	 Upraise Server to cloud migration status
	 */
	SERVER_TO_CLOUD_MIGRATION_STATUS("server_to_cloud_migration_status"),
	/*
	 OKR setting for enabling okr jira properties
	 */
	OKR_ISSUE_PROPERTIES_ENABLED("okr_issue_properties_enabled"),
	/*
	 group access default on okr module
	 */
	GROUP_ACCESS_DEFAULT("GROUP_ACCESS_DEFAULT"),
	/*
	 group exceptions on okr module
	 */
	GROUP_ACCESS_EXCEPTIONS("GROUP_ACCESS_EXCEPTIONS"),
	/*
	 Upraise access
	 */
	UPRAISE_ACCESS("UPRAISE_ACCESS","upraiseAccess"),

	/**
	 * Some keys are upper case. enumMap is a HashMap, so lookups are case-sensitive and must use
	 * the exact stored spelling.
	 */
	SUPPORT_MULTIPLE_UNITS("SUPPORT_MULTIPLE_UNITS"),
	
	SFTP_ENABLED("SFTP_ENABLED"),
	
	SFTP_HOST("SFTP_HOST"),

	SFTP_PORT("SFTP_PORT"),

	SFTP_USER("SFTP_USER"),

	SFTP_PASSWORD("SFTP_PASSWORD"),

	SFTP_FILE_DIR("SFTP_FILE_DIR"),

	/*
	 show OKR weight setting
	 */
	SHOW_OKR_WEIGHT("show_okr_weight"),

	/*
	 default key result weight
	 */
	DEFAULT_KR_WEIGHT("default_kr_weight"),

	/*
	 default alignment weight
	 */
	DEFAULT_ALIGNMENT_WEIGHT("default_alignment_weight"),

	/*
	 Initials shown before Company OKR type
	 */
	OKR_TYPE_COMPANY_NAME_INITIALS("okr_type_company_name_initials"),
	/*
	 Initials shown before Team OKR type
	 */
	OKR_TYPE_TEAM_NAME_INITIALS("okr_type_team_name_initials"),
	/*
	 Initials shown before Individual OKR type
	 */
	OKR_TYPE_INDIVIDUAL_NAME_INITIALS("okr_type_individual_name_initials"),
	/*
	 show OKR progress chart setting
	 */
	SHOW_OKR_PROGRESS_CHART("show_okr_progress_chart"),

	TEMPO_ACCESS_TOKEN("tempo_access_token"),

	/**
	 * The semicolon ends the constant list, so new settings go before it.
	 */
	TEMPO_INTEGRATION_ENABLED("tempo_integration_enabled")
	;

	
	/**
	 * Keys must be unique across constants. If two shared a key, the static block would keep only
	 * the later one in enumMap.
	 */
	private final String setting;

	/*
	 addon property linked to this setting, if any
	 */
	private final String addonProperty;

	/*
	 is this setting a feature toggle?
	 */
	private final boolean feature;

	/**
	 * A plain setting has no addon property and is not a feature toggle.
	 */
	SettingsEnum(String setting) {
		this.setting = setting;
		this.addonProperty = null;
		this.feature = false;
	}

	SettingsEnum(String setting, String addonProperty) {
		this.setting = setting;
		this.addonProperty = addonProperty;
		this.feature = false;
	}
	/**
	 * Only the constants passing true here are reported as features by isFeatureSetting.
	 */
	SettingsEnum(String setting, String addonProperty, boolean feature) {
		this.setting = setting;
		this.addonProperty = addonProperty;
		this.feature = feature;
	}

	public String getSetting() {
		return setting;
	}

	public String getaddonProperty() {
		return addonProperty;
	}
	
	/**
	 * Enum constants are built before this map exists, so constructors must not touch it. It is
	 * filled only in the static block below.
	 */
	private static final Map<String,SettingsEnum> enumMap = new HashMap<String,SettingsEnum>();

	/**
	 * Returns null both for an unknown key and for a known setting without an addon property;
	 * callers cannot tell the two apart.
	 */
	public static String getaddonProperty(String selection) {
		String addonProperty = null;
		SettingsEnum addonProperties = enumMap.get(selection);
		if(addonProperties != null) {
			addonProperty = addonProperties.addonProperty;
		}
		return addonProperty;
	}
	
	/**
	 * An unknown key counts as not a feature, so misspelled keys yield false rather than an error.
	 */
	public static boolean isFeatureSetting(String selection) {
		SettingsEnum set = enumMap.get(selection);
		boolean feature = false;
		if(set != null) {
			feature = set.feature;
		}
		return feature;
	}

	static {
	    // The map is filled once at class load and never modified afterwards.
	    for(SettingsEnum objEnum : values()){
	        enumMap.put(objEnum.getSetting(), objEnum);
	    }
	}
}
