/*
 * Tells whether a custom field applies to objectives (1) or key results (2). Lookup by code is a
 * linear scan over the constants.
 */
package com.lantetia.apps.enums;

public enum CustomFieldApplicableToEnum {
    OBJECTIVE(1), KEY_RESULT(2);

    private int value;

    private CustomFieldApplicableToEnum(int val) {
        value = val;
    }

    public int value() {
        return value;
    }

    /**
     * Compares the boxed argument with each int code through Integer.equals. For example, 2
     * returns KEY_RESULT, and null or 5 returns null.
     */
    public static CustomFieldApplicableToEnum getByValue(Integer val) {
        if (val != null) {
            for (CustomFieldApplicableToEnum type : CustomFieldApplicableToEnum.values()) {
                if (val.equals(type.value())) {
                    return type;
                }
            }
        }
        return null;
    }
}
