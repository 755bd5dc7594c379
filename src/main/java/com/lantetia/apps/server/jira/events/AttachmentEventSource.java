package com.lantetia.apps.server.jira.events;

/**
 * The Class AttachmentEventSource.
 */
public class AttachmentEventSource {

	/** The id. */
	private Long id;


	/**
	 * Instantiates a new attachment event source.
	 *
	 * @param id the id
	 */
	public AttachmentEventSource(Long id) {
		// The id may be null; nothing here checks it.
		this.id = id;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public Long getId() {
		return id;
	}
}
