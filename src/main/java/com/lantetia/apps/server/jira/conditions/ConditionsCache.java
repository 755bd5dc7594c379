/*
 * Caches, per Jira user key, a map of boolean permission flags that the web conditions in this
 * package read to decide what to display. On a cache miss the loader fetches the user with role
 * and permission data and derives six flags from the role, the admin flag, the application access
 * settings and one feed permission. The public has* methods only look those flags up, and a
 * missing user or flag reads as false. Entries persist until expiry or until invalidateCache
 * removes them, so changes to a user's role or to the access settings show only after that.
 */
package com.lantetia.apps.server.jira.conditions;

import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.PermissionUtils;
import com.lantetia.apps.util.SettingsEnum;
import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;

/*
 * The class holds the permissions for current logged in user
 */
@Component
public class ConditionsCache {

	/**
	 * Keyed by ApplicationUser key; values are the flag maps built by ConditionsCacheLoader.
	 */
	private final Cache<String, Map<String, Boolean>> userPermCache;

	private static final String COMPANY_DIR_ACCESS = "COMPANY_DIR_ACCESS";
	private static final String HAS_ADMIN_ROLE = "HAS_ADMIN_ROLE";
	private static final String HAS_APP_ACCESS = "HAS_APP_ACCESS";
	private static final String HAS_REPORT_PAGE_ACCESS = "HAS_REPORT_PAGE_ACCESS";
	private static final String HAS_SETTINGS_PAGE_ACCESS = "HAS_SETTINGS_PAGE_ACCESS";
	private static final String HAS_FB_MENU_ACCESS = "HAS_FB_MENU_ACCESS";

	@Inject
	public ConditionsCache(@ComponentImport final CacheManager cacheManager) {
		// Cluster-wide cache named after this class; replicateViaInvalidation makes other nodes
		// drop changed entries rather than copy them, entries expire 72 hours after last access,
		// and at most 20000 users are held.
		userPermCache = cacheManager.getCache(ConditionsCache.class.getName() + ".cache",
				new ConditionsCacheLoader(),
				new CacheSettingsBuilder().remote().replicateViaInvalidation().expireAfterAccess(72, TimeUnit.HOURS)
						.maxEntries(20000).build());
	}

	private class ConditionsCacheLoader implements CacheLoader<String, Map<String, Boolean>> {
		@Override
		public Map<String, Boolean> load(final String key) {
			// Builds a nested converter config, user to role to permission with module and option,
			// so the loaded user carries the role permissions that the checks below take from
			// getRole().
			final UserConverterConfig userRolePermConverterConfig = new UserConverterConfig();
			final RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
			roleConverterConfig.setPermissionConverterConfig(new PermissionConverterConfig());
			roleConverterConfig.getPermissionConverterConfig()
					.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
			roleConverterConfig.getPermissionConverterConfig()
					.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
			userRolePermConverterConfig.setRoleConverterConfig(roleConverterConfig);
			// A null key yields an empty Optional instead of a lookup, and so an empty map.
			final Optional<User> user = key != null
					? BeanCreator.getUserService().findByKey(null, key, userRolePermConverterConfig)
					: Optional.empty();

			// Left empty when the user is not found; hasPermission then reports false for every
			// flag.
			final Map<String, Boolean> permMap = new HashMap<>();
			if (user.isPresent()) {
				final boolean companyDirAccess = DirectoryPermission.hasShowCompanyDirectory(user.get().getRole());
				permMap.put(COMPANY_DIR_ACCESS, companyDirAccess);
				final boolean hasAdminRole = user.get().isAdmin();
				permMap.put(HAS_ADMIN_ROLE, hasAdminRole);
				// Defaults to true, so before initial setup is done every found user gets
				// application access.
				boolean hasApplicationAccess = true;
				final SettingService settingService = BeanCreator.getSettingService();
				final boolean initialSetupDone = settingService.isFeatureEnable(null,
						SettingsEnum.INITIAL_SETUP.getSetting());
				if (initialSetupDone) {
					final Optional<Setting> upraiseAccessOpt = settingService.findByKey(null,
							SettingsEnum.UPRAISE_ACCESS.getSetting());
					// A missing setting, a null value, or a value NumberUtils.toInt cannot parse
					// becomes 0.
					final int upraiseAccess = upraiseAccessOpt.map(Setting::getValue).map(NumberUtils::toInt).orElse(0);
					// Unless the setting equals the all-users value, access falls back to the
					// user's own hasAccess flag.
					if (!Constants.ALL_USERS_ACCESS.equals(upraiseAccess)) {
						hasApplicationAccess = user.get().hasAccess();
					}
				}
				permMap.put(HAS_APP_ACCESS, hasApplicationAccess);
				permMap.put(HAS_REPORT_PAGE_ACCESS, DirectoryPermission.hasShowReportPage(user.get().getRole()));
				permMap.put(HAS_SETTINGS_PAGE_ACCESS, DirectoryPermission.hasShowSettingPage(user.get().getRole()));
				permMap.put(HAS_FB_MENU_ACCESS,
						PermissionUtils.hasRolePermission(user.get().getRole(), "prm_feed_show_menu"));
			}
			return permMap;
		}
	}

	/**
	 * Reads through the cache, so the first call for a user runs the loader; later calls reuse the
	 * map until it is removed or expires.
	 */
	private boolean hasPermission(final ApplicationUser loggedInUser, final String perm) {
		boolean access = false;
		if (loggedInUser != null) {
			final Map<String, Boolean> perms = userPermCache.get(loggedInUser.getKey());
			access = perms.getOrDefault(perm, false);
		}
		return access;
	}

	/**
	 * Each public check repeats the null test, so a null user returns false without touching the
	 * cache.
	 */
	public boolean hasCompanyDirectoryAccess(final ApplicationUser loggedInUser) {
		return loggedInUser != null && hasPermission(loggedInUser, COMPANY_DIR_ACCESS);
	}

	public boolean hasAdminRole(final ApplicationUser loggedInUser) {
		return loggedInUser != null && hasPermission(loggedInUser, HAS_ADMIN_ROLE);
	}

	public boolean hasApplicationAccess(final ApplicationUser loggedInUser) {
		return loggedInUser != null && hasPermission(loggedInUser, HAS_APP_ACCESS);
	}

	public boolean hasReportPageAccess(final ApplicationUser loggedInUser) {
		return loggedInUser != null && hasPermission(loggedInUser, HAS_REPORT_PAGE_ACCESS);
	}

	public boolean hasSettingsPageAccess(final ApplicationUser loggedInUser) {
		return loggedInUser != null && hasPermission(loggedInUser, HAS_SETTINGS_PAGE_ACCESS);
	}

	public boolean hasFBMenuAccess(final ApplicationUser loggedInUser) {
		return loggedInUser != null && hasPermission(loggedInUser, HAS_FB_MENU_ACCESS);
	}

	/**
	 * Removes one user's entry by user key so the next check reloads it; call this after that
	 * user's role or access changes.
	 */
	public void invalidateCache(final String key) {
		userPermCache.remove(key);
	}

	/**
	 * Clears every entry, for changes such as the access settings that feed every user's map.
	 */
	public void invalidateCache() {
		userPermCache.removeAll();
	}
}
