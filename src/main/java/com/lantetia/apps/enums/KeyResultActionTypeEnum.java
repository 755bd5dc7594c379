/*
 * Enumerates the two ways a key result action is defined, each with a Long code of 0 or 1 and a
 * text label. A static map keyed by code backs getLabel.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum KeyResultActionTypeEnum {
    JIRA_ISSUES(0L, "Jira Issues"),
    JQL(1L, "Jql");

    private final Long type;
    private final String text;
    private static final Map<Long, KeyResultActionTypeEnum> enumMap = new HashMap<>();

    //Populate the enumMap using static constructor
    static {
        for (KeyResultActionTypeEnum objEnum : KeyResultActionTypeEnum.values()) {
            enumMap.put(objEnum.getType(), objEnum);
        }
    }

    KeyResultActionTypeEnum(Long type, String text) {
        this.type = type;
        this.text = text;
    }

    public Long getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the text for a code. For example, 0L gives "Jira Issues" and 1L gives "Jql", while
     * null or any other code returns null.
     */
    public static String getLabel(Long type) {
        String label = null;
        KeyResultActionTypeEnum enumVal = enumMap.get(type);
        if(enumVal != null){
            label = enumVal.getText();
        }
        return label;
    }
}
