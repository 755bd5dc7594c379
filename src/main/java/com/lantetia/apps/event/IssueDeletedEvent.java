/*
 * Spring event for a deleted issue, marked with AsyncEvent and built the same way as the
 * created-issue event, with an IssueEventSource as its source.
 */
package com.lantetia.apps.event;

import org.springframework.context.ApplicationEvent;

@AsyncEvent
public class IssueDeletedEvent extends ApplicationEvent {
    private static final long serialVersionUID = 1168871779301108955L;

    public IssueDeletedEvent(IssueEventSource source) {
        super(source);
    }

    public IssueEventSource getIssueEventSource() {
        return (IssueEventSource)getSource();
    }
}
