/*
 * Resolves the Jira user logged in on the current thread to the app's own UserVo, creating the
 * database record on first sight when access rules allow it. getUser(onboarding) first reuses the
 * UserVo cached in the thread-local UserContext if its key still matches the Jira user. Otherwise
 * it loads or creates the record through getUserDetails, stamps the Jira locale on it and caches
 * the outcome, null included. Services are fetched from the BeanFactory on each call rather than
 * injected.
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
    /**
     * Used only to read the groups a Jira user belongs to, which decides whether auto-creation may
     * go ahead.
     */
    private final UserUtil userManager;

    private final BeanFactory beanFactory;


    @Inject
    public AuthenticationContextImpl(
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport UserUtil userManager, @ComponentImport BeanFactory beanFactory) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
        this.beanFactory = beanFactory;

    }

    @Override
    public UserVo getUser() {
        return getUser(false);
    }

    /**
     * Returns the existing record matched by Jira user key, or a newly created one, or null when
     * the user is unknown and may not be added or when any step throws; failures are only logged
     * at warn level.
     */
    private UserVo getUserDetails(ApplicationUser jiraUser, boolean onboarding) {
        UserVo userVo = null;

        if (jiraUser == null) {
            return null;
        }

        try {
            String userKey = jiraUser.getKey();
            UserService userService = beanFactory.getBean(UserService.class);
            RoleService roleService = beanFactory.getBean(RoleService.class);
            User dbUser = userService.findByAccountId(null, userKey);
            if (dbUser != null) {
                userVo = (UserVo) dbUser;
            } else {
                SettingService settingService = BeanCreator.getSettingService();
                Optional<Setting> upraiseAccessOpt = settingService.findByKey(null, SettingsEnum.UPRAISE_ACCESS.getSetting());
                // A missing setting or a value that does not parse as an int becomes 0; for
                // example a stored "abc" gives 0.
                int upraiseAccess = upraiseAccessOpt.map(Setting::getValue).map(NumberUtils::toInt).orElse(0);
                // Check if upRaise access is defined for all users.
                // if yes auto add the user to database.
                if (Constants.ALL_USERS_ACCESS.equals(upraiseAccess) || onboarding) {
                    SortedSet<Group> groups = userManager.getGroupsForUser(jiraUser.getName());
                    // A user with no Jira groups is never added, even when onboarding.
                    if (groups != null && groups.size() > 0) {
                        // Onboarding assigns the role named USER; otherwise the role marked
                        // default is used, and if the chosen role does not exist no record is
                        // created.
                        Optional<Role> dbRole = onboarding ? roleService.findByName(null, "USER") : roleService.findDefault(null);
                        if (dbRole.isPresent()) {
                            UserVo newUser = new UserVo(null, jiraUser.getKey(), jiraUser.getKey(), jiraUser.getUsername(),
                                    jiraUser.getDisplayName());
                            newUser.setRole((RoleVo) dbRole.get());
                            // When creation reports errors userVo stays null, so the caller sees
                            // the user as absent.
                            ServiceResponse<User> serviceResponse = userService.create(null, newUser);
                            if (!serviceResponse.hasAnyErrors()) {
                                userVo = (UserVo) serviceResponse.getInstance();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn(String.format("User not found in UpRaise DB for %s, error message is %s", jiraUser.getKey(), e.getMessage()));
        }
        return userVo;
    }


    @Override
    public UserVo getUser(boolean onboarding) {

        UserVo user = null;
        ApplicationUser appUser = jiraAuthenticationContext.getLoggedInUser();

        try {
            // Any exception from the thread-local read is swallowed and treated as no cached user.
            user = UserContext.getUser();
        } catch (Exception e) {
        }

        if (user != null) {
            // The cached value is trusted only while it belongs to the same Jira key; a thread
            // reused for another login, or an anonymous request, discards it and resolves afresh.
            if (appUser != null && user.getKey().equals(appUser.getKey())) {
                return user;
            } else {
                user = null;
            }
        }

        if (appUser != null) {
            user = getUserDetails(appUser, onboarding);
            if(user != null){
                JiraService jiraService = BeanCreator.getBean(JiraService.class);
                String locale = jiraService.getLocale(null);
                user.setLocale(locale);
            }
        }

        // Storing null here clears whatever user a previous request left on this thread.
        UserContext.setUser(user);
        return user;
    }

    @Override
    public Long getUserIdFromRequest(boolean onboarding) {

        Long longKey = null;
        UserVo user = getUser(onboarding);
        if(user != null) {
            // Null when no user resolves, so callers must handle a missing id.
            longKey =  user.getId();
        }
        return longKey;
    }

    @Override
    public Long getCompanyId() {
        return null;
    }

    @Override
    public UserVo getUserFromRequest(boolean onboarding) {
        return null;
    }


}
