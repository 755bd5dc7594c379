/*
 * Passes Jira issue events on to the application's own event publisher. Each Jira event is
 * converted to the application's issue-event value and wrapped in an IssueEventSource. Its type id
 * then picks an update, create or delete event. Update and delete events are published at once on
 * the calling thread; create events go to a daemon Timer and are published ten seconds later.
 * afterPropertiesSet creates the Timer and registers the listener, and destroy undoes both.
 */
package com.lantetia.apps.server.jira.events;

import com.lantetia.apps.event.IssueCreatedEvent;
import com.lantetia.apps.event.IssueDeletedEvent;
import com.lantetia.apps.event.IssueEventSource;
import com.lantetia.apps.event.IssueUpdatedEvent;
import com.lantetia.apps.server.util.JiraObjectConverter;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.util.TimeLogger;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventType;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEvent;
import org.springframework.stereotype.Component;

@Component
public class IssueUpdatedListener implements InitializingBean, DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(IssueUpdatedListener.class);

	@JiraImport
	private final EventPublisher eventPublisher;

	private final EventPublisherService aEventPublisher;

	private final JiraObjectConverter jiraObjectConvertor;

	/**
	 * Written in afterPropertiesSet and read by event threads and by destroy, hence volatile; it
	 * stays null until the bean is initialised.
	 */
	private volatile Timer delayTimer;

	@Autowired
	public IssueUpdatedListener(EventPublisher eventPublisher, JiraObjectConverter jiraObjectConvertor, EventPublisherService aEventPublisher) {
		this.eventPublisher = eventPublisher;
		this.jiraObjectConvertor = jiraObjectConvertor;
		this.aEventPublisher = aEventPublisher;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		log.info("Enabling plugin");
		// A daemon thread, so pending delayed events never keep the JVM from exiting; it is
		// created before registering so the first event already finds a timer.
		delayTimer = new Timer(true);
		eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		log.info("Disabling plugin");
		// Unregistering first stops new create events from being scheduled on a cancelled Timer,
		// which throws IllegalStateException; cancel drops any delayed events still pending.
		eventPublisher.unregister(this);
		delayTimer.cancel();
	}

	/**
	 * Receives any {@link IssueEvent}s sent by JIRA.
	 * 
	 * @param issueEvent
	 *            the IssueEvent passed to us
	 */
	@EventListener
	public void onIssueEvent(IssueEvent issueEvent) {
		com.lantetia.apps.vo.jira.IssueEvent iEvent = jiraObjectConvertor.getIssueEvent(issueEvent);
		Long eventTypeId = iEvent.getEventTypeId();
		IssueEventSource issueEventSource = new IssueEventSource(null, iEvent);
		TimeLogger.debugLog("####### The eventTypeId is: " + eventTypeId);
		ApplicationEvent event = null;

		// Ten update-like types, covering assign, resolve, reopen, close, move, worklog changes
		// and generic events, all become one IssueUpdatedEvent.
		if (eventTypeId.equals(EventType.ISSUE_UPDATED_ID) || eventTypeId.equals(EventType.ISSUE_ASSIGNED_ID)
				|| eventTypeId.equals(EventType.ISSUE_RESOLVED_ID) || eventTypeId.equals(EventType.ISSUE_REOPENED_ID)
				|| eventTypeId.equals(EventType.ISSUE_WORKLOGGED_ID) || eventTypeId.equals(EventType.ISSUE_WORKLOG_UPDATED_ID)
				|| eventTypeId.equals(EventType.ISSUE_WORKLOG_DELETED_ID) || eventTypeId.equals(EventType.ISSUE_GENERICEVENT_ID)
				|| eventTypeId.equals(EventType.ISSUE_CLOSED_ID) || eventTypeId.equals(EventType.ISSUE_MOVED_ID)) {
			
			event = new IssueUpdatedEvent(issueEventSource);

		}  else if (eventTypeId.equals(EventType.ISSUE_CREATED_ID)) {

			// Scheduled through the Timer instead of assigned to event, so event stays null and
			// nothing is published at once for a creation.
			publishDelayedEvent(new IssueCreatedEvent(issueEventSource));
			
		} else if (eventTypeId.equals(EventType.ISSUE_DELETED_ID)) {

			event = new IssueDeletedEvent(issueEventSource);

		}

		// Any type id that matches no branch leaves event null and is ignored.
		if (event != null) {
			aEventPublisher.publishEvent(event);
		}
	}
	
	// publishes the event after a ten second delay
	private void publishDelayedEvent(ApplicationEvent issueEvent) {
		// Each call schedules on the shared Timer thread; the event fires once after 10 * 1000 = 10000 ms.
		delayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	// An exception escaping a TimerTask ends the Timer's thread and makes every later
            	// schedule call fail, so publish failures are logged and swallowed here.
            	try {
            		aEventPublisher.publishEvent(issueEvent);
            	} catch (RuntimeException e) {
            		log.error("Failed to publish delayed event", e);
            	}
            }
        }, 10 * 1000);
	}
}
