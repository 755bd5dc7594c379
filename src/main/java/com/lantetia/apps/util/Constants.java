package com.lantetia.apps.util;

/**
 * Constants shared across the apps.
 */
public final class Constants {

	/**
	 * Holds only static constants, so it is never instantiated.
	 */
	private Constants() {}

	/**
	 * Values of the app access setting (SettingsEnum.UPRAISE_ACCESS), in rising order: every Jira
	 * user, users given access one by one (limited rollout), members of chosen Jira groups.
	 */
	public static final Integer ALL_USERS_ACCESS = 1;
	/**
	 * These are boxed Integers; compare them with equals, since == on Integer compares references.
	 */
	public static final Integer USER_BASED_ACCESS = 2;
	public static final Integer JIRA_GROUP_BASED_ACCESS = 3;

	/**
	 * Display text of a user status, indexed by the status value (User.ACTIVE, User.DELETED,
	 * User.INACTIVE, User.EMAIL_NOT_VERIFIED).
	 */
	public static final String[] USER_STATUS_DESC = { "", "Active", "Deleted", "Inactive", "Email not verified" };

	/** Watcher types: what the watched entity is. */
	public static final Integer WATCHER_TYPE_OBJECTIVE = 1;
	public static final Integer WATCHER_TYPE_KR = 2;
}
