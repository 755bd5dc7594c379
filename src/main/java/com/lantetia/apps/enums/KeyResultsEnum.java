/*
 * Enumerates key result kinds with Long selection codes from 0 to 3 and dotted label keys. A
 * static map keyed by selection backs getTypeLabel.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum KeyResultsEnum {
    METRIC(0L, "objective.key.results.selection1"),
    TO_DO(1L, "objective.key.results.selection2"),
    JIRA_ISSUES(2L, "objective.key.results.selection3"),
    /**
     * Here each selection code equals the constant's ordinal, from METRIC at 0 to JQL at 3.
     */
    JQL(3L, "objective.key.results.selection4");

    private final Long selection;
    private final String selectionLabel;
    private static final Map<Long, KeyResultsEnum> enumMap = new HashMap<>();

    //Populate the enumMap using static constructor
    static {
        for (KeyResultsEnum objEnum : KeyResultsEnum.values()) {
            enumMap.put(objEnum.getSelection(), objEnum);
        }
    }

    KeyResultsEnum(Long selection, String selectionLabel) {
        this.selection = selection;
        this.selectionLabel = selectionLabel;
    }

    public Long getSelection() {
        return selection;
    }

    public String getSelectionLabel() {
        return selectionLabel;
    }

    /**
     * Returns the label key for a selection. For example, 3L gives
     * "objective.key.results.selection4", and null or 4L returns null.
     */
    public static String getTypeLabel(Long selection) {
        String label = null;
        KeyResultsEnum krStatusEnum = enumMap.get(selection);
        if(krStatusEnum != null){
            label = krStatusEnum.getSelectionLabel();
        }
        return label;
    }
}
