/*
 * Enumerates the objective attributes a custom field can show, each with its attribute name, an
 * i18n label key and a type code. A static map indexes the constants by exact attribute name,
 * while getEnumObject does a case-insensitive scan instead.
 */
package com.lantetia.apps.server.jira.customfields.config;

import java.util.HashMap;
import java.util.Map;

public enum OkrAttributesEnum {
    ID("id", "com.lantetia.apps.okrs.custom.field.attr.obj.id", 1),
    TITLE("name", "com.lantetia.apps.okrs.custom.field.attr.obj.title", 1),
    LEVEL("level", "com.lantetia.apps.okrs.custom.field.attr.obj.level", 1),
    STATUS("status", "com.lantetia.apps.okrs.custom.field.attr.obj.status", 1),
    START_DATE("startDate", "com.lantetia.apps.okrs.custom.field.attr.obj.start", 1),
    DUE_DATE("endDate", "com.lantetia.apps.okrs.custom.field.attr.obj.due", 1),
    PROGRESS("progress", "com.lantetia.apps.okrs.custom.field.attr.obj.progress", 1),
    CONF_STATUS("confStatus", "com.lantetia.apps.okrs.custom.field.attr.obj.confStatus", 1),
    CONF_SCORE("confScore", "com.lantetia.apps.okrs.custom.field.attr.obj.confScore", 1),
    CYCLE_ID("cycleId", "com.lantetia.apps.okrs.custom.field.attr.obj.cycleId", 1),
    CYCLE_NAME("cycleName", "com.lantetia.apps.okrs.custom.field.attr.obj.cycleName", 1),
    CYCLE_STATUS("cycleStatus", "com.lantetia.apps.okrs.custom.field.attr.obj.cycleStatus", 1);

    private String attribute;

    private String labelKey;
    private int type;

    /**
     * Filled once in the static block after all constants exist; all twelve attribute names are
     * distinct, so no entry overwrites another.
     */
    private final static Map<String, OkrAttributesEnum> enumMap;

    static {
        enumMap = new HashMap<>();
        for (OkrAttributesEnum val : OkrAttributesEnum.values()) {
            enumMap.put(val.getAttribute(), val);
        }
    }

    OkrAttributesEnum(String attribute, String labelKey, int type) {
        this.attribute = attribute;
        this.labelKey = labelKey;
        this.type = type;
    }

    /**
     * Every constant is declared with type 1, so this is true for each of them.
     */
    public boolean isObjectiveAttribute() {
        return this.type == 1;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public static OkrAttributesEnum getEnumObject(String attribute) {
        // Unlike enumMap, matching here ignores case: "STARTDATE" yields START_DATE, while
        // enumMap.get("STARTDATE") is null; unknown or null input returns null.
        for (OkrAttributesEnum val : OkrAttributesEnum.values()) {
            if (val.getAttribute().equalsIgnoreCase(attribute)) {
                return val;
            }
        }
        return null;
    }

    public static Map<String, OkrAttributesEnum> getEnumMap() {
        return enumMap;
    }
}
