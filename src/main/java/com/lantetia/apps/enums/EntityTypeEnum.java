/*
 * Pairs each entity kind with a fixed Long code, from 1 to 4.
 */
package com.lantetia.apps.enums;

public enum EntityTypeEnum {
	FEEDBACK(1L),
	DISTRIBUTION(2L),
	DISTRIBUTION_USER(3L),
	OKR(4L);

	private final Long type;

	EntityTypeEnum(Long type) {
		this.type = type;
	}

	public Long getType() {
		return type;
	}
}
