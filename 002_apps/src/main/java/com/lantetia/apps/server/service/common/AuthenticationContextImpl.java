/*
 * Maps Jira's logged-in user to the app's own UserVo and keeps it in UserContext. A user is
 * created in the database when the access setting or onboarding allows it. getUser reuses the
 * cached user only when its key matches the Jira user's key. Otherwise it calls getUserDetails,
 * adds Jira's locale, and stores the result in UserContext. Services are fetched from the
 * BeanFactory or BeanCreator at call time.
 */
package com.lantetia.apps.server.service.common;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Constants;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.RoleVo;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Optional;
import java.util.SortedSet;

import javax.inject.Inject;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationContextImpl implements AuthenticationContext {

	private static Logger logger = LoggerFactory.getLogger(AuthenticationContextImpl.class);

	private JiraAuthenticationContext jiraAuthenticationContext;

	private final UserUtil userManager;

	private final BeanFactory beanFactory;

	@Inject
	public AuthenticationContextImpl(@ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
			@ComponentImport UserUtil userManager, @ComponentImport BeanFactory beanFactory) {
		this.jiraAuthenticationContext = jiraAuthenticationContext;
		this.userManager = userManager;
		this.beanFactory = beanFactory;
	}

	@Override
	public Long getCompanyId() {
		return null;
	}

	@Override
	public UserVo getUser() {
		return getUser(false);
	}

	/**
	 * Returns null when jiraUser is null, when no user exists and none can be created, or when any
	 * step throws, which is logged at warn level.
	 */
	private UserVo getUserDetails(ApplicationUser jiraUser, boolean onboarding) {
		UserVo userVo = null;
		if (jiraUser == null) {
			return null;
		}
		try {
			String userKey = jiraUser.getKey();
			UserService userService = (UserService) beanFactory.getBean(UserService.class);
			RoleService roleService = (RoleService) beanFactory.getBean(RoleService.class);

			// The Jira user key is the account id looked up here.
			User dbUser = userService.findByAccountId(null, userKey);
			if (dbUser != null) {
				userVo = (UserVo) dbUser;
			} else {
				SettingService settingService = BeanCreator.getSettingService();
				Optional<Setting> upraiseAccessOpt = settingService.findByKey(null,
						SettingsEnum.UPRAISE_ACCESS.getSetting());
				// A missing setting, or one whose value is not a number, becomes 0 through
				// NumberUtils.toInt's default; for example "abc" gives 0.
				int upraiseAccess = upraiseAccessOpt.map(Setting::getValue).map(NumberUtils::toInt).orElse(0);
				// Outside onboarding, an unknown user is created only when the setting equals
				// ALL_USERS_ACCESS; otherwise the result stays null.
				if (Constants.ALL_USERS_ACCESS.equals(upraiseAccess) || onboarding) {
					SortedSet<Group> groups = userManager.getGroupsForUser(jiraUser.getName());
					// Users who belong to no Jira group are never created.
					if (groups != null && groups.size() > 0) {
						// Onboarding users get the role named USER and others get the default
						// role; if that role is absent, nothing is created.
						Optional<Role> dbRole = onboarding ? roleService.findByName(null, "USER")
								: roleService.findDefault(null);
						if (dbRole.isPresent()) {
							UserVo newUser = new UserVo(null, jiraUser.getKey(), jiraUser.getKey(), jiraUser.getUsername(), jiraUser.getDisplayName());
							newUser.setRole((RoleVo) dbRole.get());
							ServiceResponse<User> serviceResponse = userService.create(null, newUser);
							// A response with errors leaves userVo null instead of throwing.
							if (!serviceResponse.hasAnyErrors()) {
								userVo = (UserVo) serviceResponse.getInstance();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn(String.format("User not found in UpRaise DB for %s, error message is %s", jiraUser.getKey(),
					e.getMessage()));
		}
		return userVo;
	}

	@Override
	public UserVo getUser(boolean onboarding) {
		UserVo user = null;
		ApplicationUser appUser = jiraAuthenticationContext.getLoggedInUser();
		try {
			// Any exception from UserContext counts as no cached user.
			user = UserContext.getUser();
		} catch (Exception e) {
		}
		// A cached user whose key differs from the Jira user's key is dropped, so a user left over
		// from another login is never returned.
		if (appUser != null && user != null) {
			if (user.getKey().equals(appUser.getKey())) {
				return user;
			} else {
				user = null;
			}
		}
		if (appUser != null) {
			user = this.getUserDetails(appUser, onboarding);
			if (user != null) {
				JiraService jiraService = BeanCreator.getBean(JiraService.class);
				String locale = jiraService.getLocale(null);
				user.setLocale(locale);
			}
		}
		// Reached on every path except the cache hit above, including when user is null.
		UserContext.setUser(user);
		return user;
	}

	@Override
	public UserVo getUserFromRequest(boolean onboarding) {
		return null;
	}

	/**
	 * Resolves the current logged-in user rather than reading the request.
	 */
	@Override
	public Long getUserIdFromRequest(boolean onboarding) {
		UserVo user = this.getUser(onboarding);
		// Gives null when no user could be resolved.
		return user != null ? user.getId() : null;
	}

}
