/*
 * Pairs each sharing option with a Long id and a display label. A map built when the class loads
 * turns an id into its label in one lookup.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum SharedWithOptsEnum {

	ALL_USERS(1L, "All Users"),
	OWNER(2L, "Owner"),
	SELECT_USERS(3L, "Select Users"),
	ALL_USERS_IN_UNIT(4L, "All Users in unit");

	private final Long id;
	private final String text;
	private final static Map<Long, SharedWithOptsEnum> enumMap;

	static {
		// Built once when the class loads, keyed by id. If two constants shared an id, the later
		// one would replace the earlier.
		enumMap = new HashMap<>();
		for(SharedWithOptsEnum val : SharedWithOptsEnum.values()) {
			enumMap.put(val.getId(), val);
		}
	}

	SharedWithOptsEnum(Long status, String statusLabel) {
		this.id = status;
		this.text = statusLabel;
	}

	public Long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	/**
	 * Looks the id up in the map and returns that constant's label. For example, 3L returns
	 * "Select Users". An unknown id or null gives a null map result, so null is returned.
	 */
	public static String getStatusLabel(Long status) {
		String label = null;
		SharedWithOptsEnum val = enumMap.get(status);
		if( val != null ) {
			label = val.text;
		}
		return label;
	}
}
