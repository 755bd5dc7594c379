package com.lantetia.apps.server.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * These are the columns available for download in
 * the OKR export feature.
 *
 */
public enum OkrColumnsEnum {

	/**
	 * Ids run 1 to 31 with no gaps. Each id must be unique, because enumMap is keyed by id and a
	 * duplicate would silently replace the earlier constant.
	 */
	TITLE_COLUMN			( 1, true ),
	ID_COLUMN				( 2, false),
	OWNER_COLUMN			( 3, true ),
	STATUS_COLUMN			( 4, true ),
	PROGRESS_COLUMN			( 5, true ),
	DUE_DATE_COLUMN			( 6, true ),
	START_DATE_COLUMN		( 7, false ),
	WEIGHT_COLUMN			( 8, false ),
	OBJECTIVE_CYCLE_COLUMN	( 9, false ),
	CREATED_DATE_COLUMN		(10, false ),
	MODIFIED_DATE_COLUMN	(11, false ),
	CREATED_BY_COLUMN		(12, false ),
	MODIFIED_BY_COLUMN		(13, false ),
	LABELS_COLUMN			(14, false ),
	GRADES_COLUMN			(15, false ),
	LAST_PUNCH_IN_COLUMN	(16, false ),
	CONFIDENCE_STATUS_COLUMN(17, false ),
	OWNER_TEAMS_COLUMN		(18, false ),
	TEAM_COLUMN				(19, false ),
	UNIT_COLUMN				(20, false ),
	DESCRIPTION_COLUMN		(21, false ),
	LATEST_COMMENT_COLUMN	(22, false ),
	GRADE_REMARKS_COLUMN	(23, false ),
	CONF_STATUS_SCORE_COLUMN(24, false ),
	VISIBILITY_COLUMN		(25, false ),
	LATEST_COMMENT_BY_COLUMN(26, false ),
	LATEST_COMMENT_DATE_COLUMN(27, false ),
	CONTRIBUTE_TO_OBJ_ID_COLUMN(28, false ),
	CONTRIBUTE_TO_OBJ_COLUMN(29, false ),
	/**
	 * These two names drop the _COLUMN suffix, so lookups should use the id and not the name
	 * pattern.
	 */
	GRADE_ON 				(30, false),
	GRADE_BY 				(31, false)
	;

	/**
	 * A Map with Enum id as key, Enum obj as value.
	 */
	private static final Map<Integer, OkrColumnsEnum> enumMap;

	/**
	 * Initialize static map once.
	 */
	static {
		// Filled once in the static initializer, after every constant exists. values() keeps
		// declaration order, but HashMap iteration order is not defined.
		enumMap = new HashMap<Integer, OkrColumnsEnum>();
		for(OkrColumnsEnum e: OkrColumnsEnum.values()) {
			enumMap.put(e.id, e);
		}
	}

	/**
	 * Unique enum id defined.
	 */
	private int id;

	/**
	 * Whether the column is selected by default.
	 */
	private boolean isDefault;

	/**
	 * 
	 * Constructor for each enum above.
	 * 
	 * @param id
	 * @param isDefaultString
	 */
	private OkrColumnsEnum(int id, boolean isDefaultString) {
		this.id = id;
		this.isDefault = isDefaultString;
	}

	/**
	 * @return the enumMap
	 */
	public static Map<Integer, OkrColumnsEnum> getEnummap() {
		// Returns the live mutable map, so any change a caller makes is visible to every lookup.
		return enumMap;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the isDefault
	 */
	public boolean isDefault() {
		return isDefault;
	}

}
