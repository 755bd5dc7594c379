/*
 * Pairs each searchable entity kind with a Long code, and getByType maps a code back to its
 * constant.
 */
package com.lantetia.apps.enums;

public enum SearchEntityEnum {

	TEAM(1L),
	USER(2L),
	OBJECTIVE(3L),
	KEY_RESULT(4L),
	FEEDBACK(5L),
	FORM(6L);

	private final Long type;

	SearchEntityEnum(Long type) {
		this.type = type;
	}

	public Long getType() {
		return type;
	}

	/**
	 * Compares with equals, so a Long of 5 returns FEEDBACK. A code outside 1 to 6, or null, falls
	 * through and returns null.
	 */
	public static SearchEntityEnum getByType(Long type) {

		for (SearchEntityEnum val : SearchEntityEnum.values()) {
			if ( val.getType().equals(type)) {
				return val;
			}
		}

		return null;
	}

}
