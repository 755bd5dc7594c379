/*
 * Assigns ids 1 to 10 to ten pie-chart attribute constants and finds a constant by its id.
 */
package com.lantetia.apps.enums;

public enum OkrPieChartAttributesEnum {
	OWNER(1L), STATUS(2L), PROGRESS(3L), DUE_DATE(4L), OBJ_CYCLE(5L),
	LABELS(6L), TEAM(7L), CONF_SCORE(8L), CONF_STATUS(9L), KR_TYPE(10L);
	
	private Long id;

	OkrPieChartAttributesEnum(Long id) {
		this.id = id;
	}

	public long getId() {
		return this.id;
	}
	
	/**
	 * Scans the ten constants in order. An id with no match, including null, returns null, because
	 * equals(null) is false.
	 */
	public static OkrPieChartAttributesEnum getById(Long id) {
	    for(OkrPieChartAttributesEnum val : values()) {
	        if(val.id.equals(id)) {
	            return val;
	        }
	    }
	    return null;
	}
}
