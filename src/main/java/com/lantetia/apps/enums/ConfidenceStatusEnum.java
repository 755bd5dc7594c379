/*
 * Maps integer codes from 1 to 5 to confidence statuses, each with a display label and a dotted
 * label key. A static block indexes the constants by code, and the two static lookups read that
 * map, returning the constant or its label.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum ConfidenceStatusEnum {

    ON_TRACK(1, "ON TRACK", "com.lantetia.apps.okrs.conf.status.on.track"),
    LAGGING(2, "LAGGING", "com.lantetia.apps.okrs.conf.status.lagging"),
    AT_RISK(3, "AT RISK", "com.lantetia.apps.okrs.conf.status.at.risk"),
    NOT_AVAILABLE(4, "NOT AVAILABLE", "com.lantetia.apps.okrs.conf.status.not.available"),
    NOT_APPLICABLE(5, "NOT APPLICABLE", "com.lantetia.apps.okrs.conf.status.not.applicable");

 
    private final Integer type;
    private final String label;
    /**
     * Holds the dotted key string, kept apart from the plain label that getEnumLabel returns.
     */
    private final String labelKey;
    private static final Map<Integer, ConfidenceStatusEnum> enumMap = new HashMap<Integer, ConfidenceStatusEnum>();

    //Populate the enumMap using static constructor
    static {
        for (ConfidenceStatusEnum gradeEnum : ConfidenceStatusEnum.values()) {
            enumMap.put(gradeEnum.getType(), gradeEnum);
        }
    }

    ConfidenceStatusEnum(Integer type, String label, String labelKey) {
        this.type = type;
        this.label = label;
        this.labelKey = labelKey;
    }

    public Integer getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelKey() {
        return labelKey;
    }

    /**
     * Returns the constant for a code, or null when the code is null or not in 1 to 5. The map
     * never holds a null key, so a null argument finds nothing.
     */
    public static ConfidenceStatusEnum getEnumObject(Integer type) {
        return enumMap.get(type);
    }

    /**
     * Returns the plain label, not the label key. For example, 3 gives "AT RISK", while 9 or null
     * finds no entry and returns null.
     */
    public static String getEnumLabel(Integer type) {
        String label = null;
        ConfidenceStatusEnum val = enumMap.get(type);
        if(val != null){
           label = val.getLabel();
        }
        return label;
    }
}
