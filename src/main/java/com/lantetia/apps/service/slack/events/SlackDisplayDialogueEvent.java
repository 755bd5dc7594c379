/*
 * Spring application event whose only payload is the Jackson JSON node given as its source;
 * listeners read it back through getSource.
 */
package com.lantetia.apps.service.slack.events;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.context.ApplicationEvent;

public class SlackDisplayDialogueEvent extends ApplicationEvent {

	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = 8735867448380175202L;

	public SlackDisplayDialogueEvent(JsonNode source) {
		super(source);
	}
}
