/*
 * Runs the form module's setup when a PostAddonInstalledEvent is published. Spring calls
 * onInstall, which opens a thread-local history revision context, runs the form initial setup and
 * then the notification setup, and clears the context afterwards. Both setup calls rely on that
 * shared context, so they must stay between the set and the remove.
 */
package com.lantetia.apps.server.event.handler;

import com.lantetia.apps.event.PostAddonInstalledEvent;
import com.lantetia.apps.service.FormInitialSetupService;
import com.lantetia.apps.service.notification.FormNotificationsInitialSetup;
import com.lantetia.apps.util.history.HistoryRevisionContext;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PostAddonInstalledFormEventHandler {

    private static Logger logger = LoggerFactory.getLogger(PostAddonInstalledFormEventHandler.class);

    private final FormInitialSetupService initialSetupService;
    private final FormNotificationsInitialSetup formNotificationsInitialSetup;

    @Inject
    public PostAddonInstalledFormEventHandler(FormInitialSetupService initialSetupService,
                                              FormNotificationsInitialSetup formNotificationsInitialSetup) {
        this.initialSetupService = initialSetupService;
        this.formNotificationsInitialSetup = formNotificationsInitialSetup;
    }

    @EventListener(PostAddonInstalledEvent.class)
    public void onInstall(PostAddonInstalledEvent event) {
        // A null event skips everything, including setting up the context.
        if (event != null) {
            HistoryRevisionContext.setHistoryRevThreadLocalContext();

            try {
                initialSetupService.initSetup(null);
                formNotificationsInitialSetup.initNotifications(null);
            } finally {
                // This is in finally so the thread-local is cleared even when a setup call throws;
                // otherwise the next task run on this thread would inherit the context.
                HistoryRevisionContext.removeHistoryRevThreadLocalContext();
            }
        }

    }

}
