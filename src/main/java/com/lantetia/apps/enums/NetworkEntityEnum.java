/*
 * Pairs each network entity kind with an Integer code, and getByType looks a constant up by that
 * code.
 */
package com.lantetia.apps.enums;

public enum NetworkEntityEnum {

	LEAVE(1),

	UNINSTALLED_APPS(2),

	HOLIDAY(3),

	HOLIDAY_SCHEME_MEMBER(4);

	private final Integer type;

	private NetworkEntityEnum(Integer type) {
		this.type = type;
	}

	public Integer getType() {
		return type;
	}

	/**
	 * Linear scan over the constants. For example, 3 returns HOLIDAY. An unknown code or null
	 * returns null instead of throwing.
	 */
	public static NetworkEntityEnum getByType(Integer type) {

		for (NetworkEntityEnum val : values()) {
			if (val.getType().equals(type)) {
				return val;
			}
		}
		return null;
	}

}
