/*
 * Enumerates progress calculation modes with Integer codes from 1 to 4, indexed by code in a
 * static map at class initialization.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum KrProgCalModeEnum {

    AUTOMATIC(1, "AUTOMATIC"),
    MANUAL(2, "MANUAL"),
    METRIC_KRS(3, "METRIC_KRS"),
    TODO_KRS(4, "TODO_KRS");

    private final Integer type;
    /**
     * Each label is spelled the same as its constant's name, so getLabel() and name() return equal
     * strings for all four modes.
     */
    private final String label;
    private static final Map<Integer, KrProgCalModeEnum> enumMap = new HashMap<>();

    //Populate the enumMap using static constructor
    static {
        for (KrProgCalModeEnum progCalModeEnum : KrProgCalModeEnum.values()) {
            enumMap.put(progCalModeEnum.getType(), progCalModeEnum);
        }
    }

    KrProgCalModeEnum(Integer type, String label) {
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
