/*
 * Spring event whose source is a TeamEventSource, with a typed getter that casts it back.
 */
package com.lantetia.apps.event;

import org.springframework.context.ApplicationEvent;

public class TeamDeleteEvent extends ApplicationEvent {

	private static final long serialVersionUID = -3470141586549425911L;

	public TeamDeleteEvent(TeamEventSource source) {
		super(source);
	}

	public TeamEventSource getTeamEventSource() {
		return (TeamEventSource)getSource();
	}

}
