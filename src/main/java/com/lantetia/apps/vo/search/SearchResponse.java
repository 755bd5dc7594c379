package com.lantetia.apps.vo.search;

import java.util.Map;

/**
 * One universal search hit: the kind of entity and its fields for display.
 */
public class SearchResponse {

	private Long entityType;
	/**
	 * The entity's fields keyed by name, ready for display.
	 */
	private Map<String, Object> entity;

	public Long getEntityType() {
		return entityType;
	}

	public void setEntityType(Long entityType) {
		this.entityType = entityType;
	}

	public Map<String, Object> getEntity() {
		return entity;
	}

	public void setEntity(Map<String, Object> entity) {
		this.entity = entity;
	}
}
