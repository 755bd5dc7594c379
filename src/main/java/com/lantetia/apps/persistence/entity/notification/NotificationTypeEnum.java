/*
 * Lists the notification channels, each with an integer code and a label, and fills a static map
 * from code to constant so that a stored code can be turned back into its label.
 */
package com.lantetia.apps.persistence.entity.notification;

import java.util.HashMap;
import java.util.Map;

public enum NotificationTypeEnum {
    EMAIL(1, "email"),
    SLACK(2, "slack");

    private final Integer type;
    private final String label;

    //Maps each type to its constant for lookup by type.
    private static final Map<Integer, NotificationTypeEnum> enumMap = new HashMap<>();

    static {
        // Runs once during class initialization, after every constant exists, so each code is
        // already in the map before getLabel can use it.
        for (NotificationTypeEnum objEnum : NotificationTypeEnum.values()) {
            enumMap.put(objEnum.getType(), objEnum);
        }
    }


    NotificationTypeEnum(Integer type, String label) {
        this.type = type;
        this.label = label;
    }

    public Integer getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Looks the code up in enumMap: 2 yields slack, while null or an unmapped code such as 3 finds
     * no constant and returns null.
     */
    public static String getLabel(Integer type) {
        String label = null;
        NotificationTypeEnum notificationTypeEnum = enumMap.get(type);
        if (notificationTypeEnum != null) {
            label = notificationTypeEnum.label;
        }
        return label;
    }
}
