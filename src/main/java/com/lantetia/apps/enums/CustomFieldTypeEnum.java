/*
 * Lists the custom field input types with codes from 1 to 8. getByValue maps a code back to its
 * constant by scanning every constant.
 */
package com.lantetia.apps.enums;

public enum CustomFieldTypeEnum {
    SINGLE_LINE_TEXT(1), MULTI_LINE_TEXT(2), SINGLE_SELECT_LIST(3), MULTI_SELECT_LIST(4),
    DATE_PICKER(5), NUMBER(6), SINGLE_USER_PICKER(7), MULTI_USER_PICKER(8);

    private int value;

    private CustomFieldTypeEnum(int val) {
        value = val;
    }

    public int value() {
        return value;
    }

    /**
     * Returns the first constant whose code equals the argument. For example, 6 gives NUMBER,
     * while null or any code outside 1 to 8 returns null.
     */
    public static CustomFieldTypeEnum getByValue(Integer val) {
        if (val != null) {
            for (CustomFieldTypeEnum type : CustomFieldTypeEnum.values()) {
                if (val.equals(type.value())) {
                    return type;
                }
            }
        }
        return null;
    }

}
