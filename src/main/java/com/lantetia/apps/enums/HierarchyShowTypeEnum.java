/*
 * Enumerates the item kinds a hierarchy view can show, with Long codes from 0 to 4 and display
 * labels. A static map indexed by code backs the static getTypeLabel(Long), which turns a stored
 * code into its label.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum HierarchyShowTypeEnum {
    KEY_RESULTS(0L, "Key Results"),
    KR_ACTIONS(1L, "KR Actions"),
    ISSUES_IN_EPIC(2L, "Issues in Epic"),
    SUB_TASKS_IN_ISSUES(3L, "Sub-tasks in Issues"),
    PROGRESS_CALCULATIONS(4L, "Progress Calculations");

    private final Long type;
    private final String typeLabel;
    private static final Map<Long, HierarchyShowTypeEnum> enumMap = new HashMap<>();

    //Populate the enumMap using static constructor
    static {
        for (HierarchyShowTypeEnum typeEnum : HierarchyShowTypeEnum.values()) {
            enumMap.put(typeEnum.getType(), typeEnum);
        }
    }

    HierarchyShowTypeEnum(Long type, String typeLabel) {
        this.type = type;
        this.typeLabel = typeLabel;
    }

    public Long getType() {
        return type;
    }

    /**
     * Instance accessor for this constant's label. The static overload of the same name below
     * resolves a code first.
     */
    public String getTypeLabel() {
        return typeLabel;
    }

    /**
     * Looks up the code in the map and returns its label. For example, 2L gives "Issues in Epic",
     * and null or 9L finds no constant and returns null.
     */
    public static String getTypeLabel(Long type) {
        String label = null;
        HierarchyShowTypeEnum hierarchyShowTypeEnum = enumMap.get(type);
        if(hierarchyShowTypeEnum != null){
            label = hierarchyShowTypeEnum.getTypeLabel();
        }
        return label;
    }
}
