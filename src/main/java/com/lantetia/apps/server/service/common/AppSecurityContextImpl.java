/*
 * Makes a stored directory User the Jira logged-in user for the current request by resolving its
 * key to a Jira ApplicationUser and handing that to the Jira authentication context, so later Jira
 * calls on this thread act as that user.
 */
package com.lantetia.apps.server.service.common;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.AppSecurityContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class AppSecurityContextImpl implements AppSecurityContext {

    private JiraAuthenticationContext jiraAuthenticationContext;
    private final UserManager userManager;


    @Inject
    public AppSecurityContextImpl(
            @ComponentImport JiraAuthenticationContext jiraAuthenticationContext,
            @ComponentImport UserManager userManager) {

        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.userManager = userManager;
    }

    @Override
    public void setSecurityContext(Long companyId, User user) {
        // User.getKey() is used as the Jira user key, so the record must hold the Jira key rather
        // than the username; companyId plays no part in the lookup.
        ApplicationUser appUser = userManager.getUserByKey(user.getKey());
        jiraAuthenticationContext.setLoggedInUser(appUser);
    }

    @Override
    public void setRequestAttributes() {
    }

    @Override
    public void resetRequestAttributes() {
    }


}
