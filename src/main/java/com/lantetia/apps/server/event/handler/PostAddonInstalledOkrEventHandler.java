/*
 * Runs one-time OKR setup when a post-install event arrives. The Spring listener marks the current
 * thread with a history revision context, runs the initial setup and then the notification setup,
 * and clears the context afterwards even if a step fails.
 */
package com.lantetia.apps.server.event.handler;

import com.lantetia.apps.event.PostAddonInstalledEvent;
import com.lantetia.apps.service.OkrInitialSetupService;
import com.lantetia.apps.service.notification.OkrNotificationsInitialSetup;
import com.lantetia.apps.util.history.HistoryRevisionContext;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PostAddonInstalledOkrEventHandler {

    private final OkrInitialSetupService initialSetupService;
    private final OkrNotificationsInitialSetup okrNotificationsInitialSetup;

    @Inject
    public PostAddonInstalledOkrEventHandler(OkrInitialSetupService initialSetupService, OkrNotificationsInitialSetup okrNotificationsInitialSetup) {
        this.initialSetupService = initialSetupService;
        this.okrNotificationsInitialSetup = okrNotificationsInitialSetup;
    }

    @EventListener(PostAddonInstalledEvent.class)
    public void onInstall(PostAddonInstalledEvent event) {
        if (event != null) {
            // Set before both setup calls so that everything they do runs inside the thread's
            // history revision context.
            HistoryRevisionContext.setHistoryRevThreadLocalContext();
            try {
                initialSetupService.initSetup(null);
                okrNotificationsInitialSetup.initNotifications(null);
            } finally {
                // Cleared in finally so the thread-local context is removed from the thread even
                // when one of the setup steps throws.
                HistoryRevisionContext.removeHistoryRevThreadLocalContext();
            }
        }
    }
}
