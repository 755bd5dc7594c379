package com.lantetia.apps.server.jira.events;

import org.springframework.context.ApplicationEvent;

/**
 * The Class AttachmentEvent.
 */
public class AttachmentEvent extends ApplicationEvent {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -3470141586549425911L;

	/**
	 * Instantiates a new attachment event.
	 *
	 * @param source the source
	 */
	public AttachmentEvent(AttachmentEventSource source) {
		super(source);
	}

	/**
	 * Gets the attachment event source.
	 *
	 * @return the attachment event source
	 */
	public AttachmentEventSource getAttachmentEventSource() {
		// The cast holds because the constructor accepts only an AttachmentEventSource as source.
		return (AttachmentEventSource) this.getSource();
	}
}
