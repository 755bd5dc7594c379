package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum OkrReminderFrequencyEnum {

	/**
	 * The second value is an amount in the unit chosen by field. WEEKLY adds 7 days and MONTHLY
	 * adds 1 month. NONE uses 0 with field 5, so it adds nothing.
	 */
	WEEKLY(1L, 7, "weekly.text", 5), 
	BIWEEKLY(2L, 14, "biweekly.text", 5), 
	MONTHLY(3L, 1, "monthly.text", 2),
	QUARTERLY(4L, 3, "quarterly.text", 2),
	NONE(0L, 0, "none.text", 5);
	
	private final Long id;
	private final Integer val;
	private final String label;
	// field is to track the field in the date we need to modify when set the date of the next trigger event.
	// field=5 modify date, field=2 modify month
	private final Integer field;
	
	/**
	 * Keyed by id, with NONE at id 0, so a lookup with 0 returns NONE rather than null.
	 */
	private static final Map<Long, OkrReminderFrequencyEnum> enumMap = new HashMap<>();

    static
    {
        for (OkrReminderFrequencyEnum periodEnum : values())
        {
            enumMap.put(periodEnum.getId(), periodEnum);
        }
    }
    
    OkrReminderFrequencyEnum(Long id, Integer val, String label, Integer field) {
		this.id = id;
		this.val = val;
		this.label = label;
		this.field = field;
	}

	public Long getId() {
		return id;
	}

	public Integer getValue() {
		return val;
	}

	public String getLabel() {
		return label;
	}
	
	public Integer getField() {
		return field;
	}	
	
	/**
	 * Returns null for an unknown or null id.
	 */
	public static OkrReminderFrequencyEnum getEnumById(Long enumId)
    {
        return enumMap.get(enumId);
    }	
}
