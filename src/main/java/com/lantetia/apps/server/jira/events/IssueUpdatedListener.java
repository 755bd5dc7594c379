/*
 * Turns Jira issue events into the application's own issue events and hands them to
 * EventPublisherService. afterPropertiesSet creates a daemon timer and registers with Jira's event
 * publisher, and destroy undoes both. onIssueEvent converts each Jira event and sorts it by type
 * id into an updated, created or deleted event. Updated and deleted events are published at once,
 * while created events are published by the timer ten seconds later. Events of any other type
 * publish nothing.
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

/**
 * Listens to the issue created, updated and deleted events only
 * 
 */
@Component
public class IssueUpdatedListener implements InitializingBean, DisposableBean {
	private static final Logger log = LoggerFactory.getLogger(IssueUpdatedListener.class);

	@JiraImport
	private final EventPublisher eventPublisher;

	private final EventPublisherService aEventPublisher;

	private final JiraObjectConverter jiraObjectConvertor;

	/**
	 * Volatile so that event threads see the timer set in afterPropertiesSet; publishDelayedEvent
	 * needs that method to have run first.
	 */
	private volatile Timer timer;

	@Autowired
	public IssueUpdatedListener(EventPublisher eventPublisher, JiraObjectConverter jiraObjectConvertor,
			EventPublisherService aEventPublisher) {
		this.eventPublisher = eventPublisher;
		this.jiraObjectConvertor = jiraObjectConvertor;
		this.aEventPublisher = aEventPublisher;
	}

	/**
	 * Implement {@link InitializingBean} interface to register event listener
	 */
	public void afterPropertiesSet() throws Exception {
		log.info("Enabling plugin");
		// A daemon timer thread does not keep the JVM alive for pending delayed publishes.
		timer = new Timer(true);
		eventPublisher.register(this);
	}

	/**
	 * Implement {@link DisposableBean} interface to unregister event listener
	 */
	public void destroy() throws Exception {
		log.info("Disabling plugin");
		// Unregistering before cancelling stops new created events from reaching a cancelled
		// Timer, whose schedule method throws IllegalStateException.
		eventPublisher.unregister(this);
		if (timer != null) {
			// Cancelling drops created events that are still waiting out their delay.
			timer.cancel();
		}
	}

	/**
	 * Converts the Jira issue event and publishes the matching application event
	 */

	@EventListener
	public void onIssueEvent(IssueEvent issueEvent) {
		com.lantetia.apps.vo.jira.IssueEvent iEvent = jiraObjectConvertor.getIssueEvent(issueEvent);
		final Long eventTypeId = iEvent.getEventTypeId();
		IssueEventSource issueEventSource = new IssueEventSource(null, iEvent);
		TimeLogger.debugLog("####### The eventTypeId is: " + eventTypeId);
		// Stays null for created events, which the timer publishes instead, and for event types
		// not listed below.
		ApplicationEvent appEvent = null;
		// Update-like types all map to one event; for example, a worklog deleted event becomes an
		// IssueUpdatedEvent.
		if (eventTypeId.equals(EventType.ISSUE_UPDATED_ID) || eventTypeId.equals(EventType.ISSUE_ASSIGNED_ID)
				|| eventTypeId.equals(EventType.ISSUE_RESOLVED_ID) || eventTypeId.equals(EventType.ISSUE_REOPENED_ID)
				|| eventTypeId.equals(EventType.ISSUE_WORKLOGGED_ID)
				|| eventTypeId.equals(EventType.ISSUE_WORKLOG_UPDATED_ID)
				|| eventTypeId.equals(EventType.ISSUE_WORKLOG_DELETED_ID)
				|| eventTypeId.equals(EventType.ISSUE_GENERICEVENT_ID) || eventTypeId.equals(EventType.ISSUE_CLOSED_ID)
				|| eventTypeId.equals(EventType.ISSUE_MOVED_ID)) {
			appEvent = new IssueUpdatedEvent(issueEventSource);
		} else if (eventTypeId.equals(EventType.ISSUE_CREATED_ID)) {
			// need to delay by a few seconds
			publishDelayedEvent(new IssueCreatedEvent(issueEventSource));
		} else if (eventTypeId.equals(EventType.ISSUE_DELETED_ID)) {
			appEvent = new IssueDeletedEvent(issueEventSource);
		}
		if (appEvent != null) {
			aEventPublisher.publishEvent(appEvent);
		}
	}

	private void publishDelayedEvent(final ApplicationEvent issueEvent) {
		// One-shot task that runs 10000 ms later on the timer's single thread, so a slow publish
		// holds back the tasks queued after it.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				aEventPublisher.publishEvent(issueEvent);
			}
		}, 10000L);
	}
}
