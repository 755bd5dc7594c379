/*
 * Spring event for an updated issue, marked with AsyncEvent, whose source is an IssueEventSource.
 */
package com.lantetia.apps.event;

import org.springframework.context.ApplicationEvent;

@AsyncEvent
public class IssueUpdatedEvent extends ApplicationEvent {
	private static final long serialVersionUID = 1168871779301108955L;

	public IssueUpdatedEvent(IssueEventSource source) {
		super(source);
	}

	public IssueEventSource getIssueEventSource() {
		return (IssueEventSource)getSource();
	}
}
