/*
 * Mirrors Jira user changes into the app's user store. The bean registers with Jira's event
 * publisher on setup and unregisters on destroy. Directory updates and preference updates both go
 * through updateUser, which, on the injected executor, loads the Jira user by name and finds the
 * stored copy by account ID. It rewrites the stored copy only when a detail has changed. Deletions
 * remove the stored user by username, also on the executor, so no lookup or write runs on the
 * event thread.
 */
package com.lantetia.apps.server.jira.events;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.AsynchUtils;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.crowd.event.user.UserDeletedEvent;
import com.atlassian.crowd.event.user.UserUpdatedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.user.UserPreferencesUpdatedEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class UserEventListener implements InitializingBean, DisposableBean {
	private static final Logger logger = LoggerFactory.getLogger(UserEventListener.class);

    private final EventPublisher eventPublisher;
    private final UserService userService;
    private final JiraService jiraService;
	private final Executor executor;

    @Inject
    public UserEventListener(@ComponentImport EventPublisher eventPublisher, 
    		UserService userService, JiraService jiraService, Executor executor) {
        this.eventPublisher = eventPublisher;
        this.userService = userService;
        this.jiraService = jiraService;
        this.executor = executor;
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }

    @EventListener
    public void userUpdatedListener(UserUpdatedEvent event) {
    	// A directory update that carries no user is ignored.
    	if (event.getUser() != null) {
    		updateUser(event.getUser().getName());
    	}
    }

    /**
     * for User Profile Update Event
     */
    @EventListener
    public void userPrefUpdatedListener(UserPreferencesUpdatedEvent event) {
    	// There is no null check here; updateUser schedules nothing for a null or blank name.
    	updateUser(event.getUsername());
    }
    

    @EventListener
    public void userDeletedListener(UserDeletedEvent event) {
    	// This try covers only the name check and the handoff to the executor; the deletion itself
    	// runs later on the executor, outside this block.
    	try {
    		if (StringUtils.isNotBlank(event.getUsername())) {
    			AsynchUtils.runAsync(() -> {
    				userService.deleteByUsername(null, event.getUsername());
    			}, executor);
    		}
    	} catch (Exception e) {
    		logger.error("Exception in user updated listener", e);
    	}
    }
    
    private void updateUser(String username) {
    	if (StringUtils.isNotBlank(username)) {
			AsynchUtils.runAsync(() -> {
				// The handler sits inside the lambda because failures there happen on an executor
				// thread, not in the listener call.
				try {
					User appUser = jiraService.getUserByName(username);
					if (appUser != null) {
						UserConverterConfig config = new UserConverterConfig();
						// The lookup is by account ID rather than by name, so a renamed user is
						// still found and gets the new username written.
						UserVo dbUser = (UserVo) userService.findByAccountId(null, appUser.getAccountId(), config);
						// Users with no stored record are not created here.
						if (dbUser != null && hasUserDetailsChanged(appUser, dbUser)) {
							// Once any field differs, all four are copied, including any that are
							// null on the Jira side.
							dbUser.setDisplayName(appUser.getDisplayName());
							dbUser.setUsername(appUser.getUsername());
							dbUser.setStatus(appUser.getStatus());
							dbUser.setTimeZone(appUser.getTimeZone());
							userService.updateJiraUserDetails(null, dbUser);
						}
					}
				} catch (Exception e) {
		    		logger.error("Exception in user update listener", e);
	    		}
			}, executor);
		}
    }

	/**
	 * A field counts as changed only when Jira's value is non-null and differs from the stored
	 * value. For example, a Jira display name "Ann B" against a stored "Ann" returns true, while a
	 * null Jira time zone never triggers an update.
	 */
	private boolean hasUserDetailsChanged(User appUser, User dbUser) {
		return (appUser.getDisplayName() != null && !appUser.getDisplayName().equals(dbUser.getDisplayName())) ||
			(appUser.getUsername() != null && !appUser.getUsername().equals(dbUser.getUsername())) ||
			(appUser.getStatus() != null && !appUser.getStatus().equals(dbUser.getStatus())) ||
			(appUser.getTimeZone() != null && !appUser.getTimeZone().equals(dbUser.getTimeZone()));
	}
}
