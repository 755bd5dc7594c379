/*
 * Spring application event that carries a Jackson JSON node as its source, plus a private-metadata
 * string that a publisher can set after construction and a listener can read back.
 */
package com.lantetia.apps.service.slack.events;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.context.ApplicationEvent;

public class LeaveSlackCreationEvent extends ApplicationEvent {

	/**
	 * Generated serial version UID
	 */
	private static final long serialVersionUID = 8735867448380175202L;

	private String privateMetaData;

	public LeaveSlackCreationEvent(JsonNode source) {
		super(source);
	}

	public String getPrivateMetaData() {
		return privateMetaData;
	}

	public void setPrivateMetaData(String privateMetaData) {
		this.privateMetaData = privateMetaData;
	}
}
