/*
 * Runs the feedback module's first-time setup when the add-on installed event is published. It
 * calls the feedback initial setup and then the notifications setup, and holds a history-revision
 * thread-local context open around both calls.
 */
package com.lantetia.apps.server.event.handler;

import com.lantetia.apps.event.PostAddonInstalledEvent;
import com.lantetia.apps.service.FeedbackInitialSetupService;
import com.lantetia.apps.service.notification.FeedbackNotificationsInitialSetup;
import com.lantetia.apps.util.history.HistoryRevisionContext;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PostAddonInstalledFeedbackEventHandler {

	private static Logger logger = LoggerFactory.getLogger( PostAddonInstalledFeedbackEventHandler.class );

	private final FeedbackInitialSetupService initialSetupService;

	private final FeedbackNotificationsInitialSetup feedbackNotificationsInitialSetup;

	@Inject
	public PostAddonInstalledFeedbackEventHandler( FeedbackInitialSetupService initialSetupService, FeedbackNotificationsInitialSetup feedbackNotificationsInitialSetup ) {
		this.initialSetupService = initialSetupService;
		this.feedbackNotificationsInitialSetup = feedbackNotificationsInitialSetup;
	}

	/**
	 * Spring invokes this for each PostAddonInstalledEvent; a null event does nothing.
	 */
	@EventListener( PostAddonInstalledEvent.class )
	public void onInstall( PostAddonInstalledEvent event ) {
		if ( event != null ) {
			// The context is set before either setup call and removed in the finally block, so it
			// is cleared even when a setup throws and does not stay on a thread that is reused
			// later.
			HistoryRevisionContext.setHistoryRevThreadLocalContext();
			try {
				// Feedback setup runs before notification setup, and both are passed null.
				initialSetupService.initSetup( null ); // NOSONAR
				feedbackNotificationsInitialSetup.initNotifications( null ); // NOSONAR
			} finally {
				HistoryRevisionContext.removeHistoryRevThreadLocalContext();
			}
		}
	}
}
