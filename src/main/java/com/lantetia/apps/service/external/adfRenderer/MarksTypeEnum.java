/*
 * Maps ADF text mark type strings to the constants that AdfhtmlRenderer's encodeText switches on.
 * A lookup map is filled from each constant's marksName when the class initializes, and getEnum
 * returns null for a name not listed.
 */
package com.lantetia.apps.service.external.adfRenderer;

import java.util.HashMap;
import java.util.Map;

public enum MarksTypeEnum {
    STRONG("strong"), EM("em"), CODE("code"), STRIKE("strike"), LINK("link"),
    UNDERLINE("underline"), SUBSUP("subsup"), TEXT_COLOR("textColor"), TYPE_AHEAD_QUERY("typeAheadQuery");

    private final String marksName;
    private static final Map<String, MarksTypeEnum> enumMap = new HashMap<>();

    static {
        for (MarksTypeEnum objEnum : values()) {
            enumMap.put(objEnum.getMarksName(), objEnum);
        }
    }

    MarksTypeEnum(String marksName) {
        this.marksName = marksName;
    }

    public String getMarksName() {
        return marksName;
    }
    public static MarksTypeEnum getEnum(String blockName) {
        return enumMap.get(blockName);
    }
}
