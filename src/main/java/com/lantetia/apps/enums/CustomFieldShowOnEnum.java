/*
 * Lists the screens a custom field can appear on, coded 1, 2, 4 and 8, which are distinct powers
 * of two.
 */
package com.lantetia.apps.enums;

public enum CustomFieldShowOnEnum {
    ADD_OBJ(1), EDIT_OBJ(2), ADD_KR(4), EDIT_KR(8);

    private int value;

    private CustomFieldShowOnEnum(int val) {
        value = val;
    }

    public int value() {
        return value;
    }

    /**
     * Matches only one exact code, so a sum of codes such as 3 matches no constant and returns
     * null, as does null.
     */
    public static CustomFieldShowOnEnum getByValue(Integer val) {
        if (val != null) {
            for (CustomFieldShowOnEnum type : CustomFieldShowOnEnum.values()) {
                if (val.equals(type.value())) {
                    return type;
                }
            }
        }
        return null;
    }

}
