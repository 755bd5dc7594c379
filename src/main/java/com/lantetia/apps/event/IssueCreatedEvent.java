/*
 * Spring event for a created issue, marked with AsyncEvent, whose source is an IssueEventSource.
 */
package com.lantetia.apps.event;

import org.springframework.context.ApplicationEvent;

@AsyncEvent
public class IssueCreatedEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1168871779301108955L;
	public IssueCreatedEvent(IssueEventSource source) {
		super(source);
	}

	/**
	 * The cast holds because the constructor accepts only an IssueEventSource.
	 */
	public IssueEventSource getIssueEventSource() {
		return (IssueEventSource)getSource();
	}
}
