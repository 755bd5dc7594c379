/*
 * Jackson-bound change log of an issue event.
 */
package com.lantetia.apps.vo.jira;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Change log of an issue event: the changed fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChangeLog {

	private Long id;
	/**
	 * Null when the payload has no items.
	 */
	private List<ChangeLogItem> items;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<ChangeLogItem> getItems() {
		return items;
	}

	public void setItems(List<ChangeLogItem> items) {
		this.items = items;
	}
}
