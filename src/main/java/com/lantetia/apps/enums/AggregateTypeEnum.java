/*
 * Enumerates aggregation kinds, each with an integer code from 1 to 5 and a display label. A
 * static block indexes every constant by its code when the class initializes.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum AggregateTypeEnum {

    
    COUNT(1, "Count"),
    SUM(2, "Sum"),
    AVERAGE(3, "Average"),
	ALL_KR_DONE(4,"All KR done"),
	ANY_ONE_KR_DONE(5,"Any one KR done");
    
    private final Integer type;
    private final String label;
    /**
     * Keyed by the integer code. Enum constants are created before static blocks run, so the loop
     * below sees all five constants and fills five entries.
     */
    private static final Map<Integer, AggregateTypeEnum> enumMap = new HashMap<>();

    //Populate the enumMap using static constructor
    static {
        for (AggregateTypeEnum aggregateTypeEnum : AggregateTypeEnum.values()) {
            enumMap.put(aggregateTypeEnum.getType(), aggregateTypeEnum);
        }
    }

    AggregateTypeEnum(Integer type, String label) {
        this.type = type;
        this.label = label;
    }

    public Integer getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
