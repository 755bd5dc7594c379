/*
 * Enumerates grading types, each with a Long code and a display label, indexed by code in a static
 * map when the class initializes.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum GradingTypeEnum {

    OPINION_SCALE(1L, "OPINION SCALE"),
    RADIO_BUTTONS(2L, "RADIO BUTTONS"),
    /**
     * GRADE_NONE has code 0 but is declared last, so for every constant ordinal() and the code
     * differ: OPINION_SCALE has ordinal 0 and code 1.
     */
    GRADE_NONE(0L, "NONE");

    private final Long type;
    private final String label;
    private static final Map<Long, GradingTypeEnum> enumMap = new HashMap<>();

    //Populate the enumMap using static constructor
    static {
        for (GradingTypeEnum gradeEnum : GradingTypeEnum.values()) {
            enumMap.put(gradeEnum.getType(), gradeEnum);
        }
    }

    GradingTypeEnum(Long type, String label) {
        this.type = type;
        this.label = label;
    }

    public Long getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
