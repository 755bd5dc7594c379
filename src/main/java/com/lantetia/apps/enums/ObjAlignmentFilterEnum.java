/*
 * Enumerates objective alignment filters with Integer codes from 1 to 4, and only a code is
 * stored. A static map filled at class initialization backs getEnumObject.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum ObjAlignmentFilterEnum {

    CONTRIBUTES(1),
    DOES_NOT_CONTRIBUTE(2),
    RECEIVES_CONTRIBUTION(3),
    DOES_NOT_RECEIVE_CONTRIBUTION(4);

    private final Integer type;
    private static final Map<Integer, ObjAlignmentFilterEnum> enumMap = new HashMap<>();

    //Populate the enumMap using static constructor
    static {
        for (ObjAlignmentFilterEnum gradeEnum : ObjAlignmentFilterEnum.values()) {
            enumMap.put(gradeEnum.getType(), gradeEnum);
        }
    }

    ObjAlignmentFilterEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    /**
     * Returns the constant for a code, or null when none matches. For example, 3 gives
     * RECEIVES_CONTRIBUTION, and null or 0 returns null.
     */
    public static ObjAlignmentFilterEnum getEnumObject(Integer type) {
        return enumMap.get(type);
    }
}
