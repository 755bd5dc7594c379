/*
 * Enumerates key result configuration settings with Long codes from 1 to 3 and display labels,
 * indexed by code in a static map at class initialization.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum KrConfigurationSettingEnum {

    CONSIDER_SUBTASKS(1L, "CONSIDER SUBTASKS"),
    /**
     * The labels of this constant and the next end with a trailing space, so exact string
     * comparisons against them must include that space.
     */
    CONSIDER_ISSUE_LINKS(2L, "CONSIDER ISSUE LINKS "),
    CONSIDER_RESOLUTION(3L, "CONSIDER RESOLUTION ");

    private final Long type;
    private final String label;
    private static final Map<Long, KrConfigurationSettingEnum> enumMap = new HashMap<>();

    //Populate the enumMap using static constructor
    static {
        for (KrConfigurationSettingEnum settingEnum : KrConfigurationSettingEnum.values()) {
            enumMap.put(settingEnum.getType(), settingEnum);
        }
    }

    KrConfigurationSettingEnum(Long type, String label) {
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
