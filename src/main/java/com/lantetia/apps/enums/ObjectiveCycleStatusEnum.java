/*
 * Enumerates objective cycle states with Long codes from 0 to 5 and display labels. A static map
 * keyed by code backs the static getStatusLabel(Long), which sits beside the instance accessor of
 * the same name.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum ObjectiveCycleStatusEnum {
    /**
     * Several labels differ from their constant names: PENDIND_REVIEW shows "READY FOR GRADING",
     * SCHEDULE shows "SCHEDULED" and REVIEW_AND_CLOSED shows "CLOSED".
     */
    PENDIND_REVIEW(0L, "READY FOR GRADING"),
    ACTIVE(1L, "ACTIVE"),
    SCHEDULE(2L, "SCHEDULED"),
    REVIEW_AND_CLOSED(3L, "CLOSED"),
    READY_TO_CLOSE(4L, "READY TO CLOSE"),
    ARCHIVED(5L, "ARCHIVED");


    private final Long status;
    private final String statusLabel;
    private static final Map<Long, ObjectiveCycleStatusEnum> enumMap = new HashMap<>();

    //Populate the enumMap using static constructor
    static {
        for (ObjectiveCycleStatusEnum objEnum : ObjectiveCycleStatusEnum.values()) {
            enumMap.put(objEnum.getStatus(), objEnum);
        }
    }

    ObjectiveCycleStatusEnum(Long status, String statusLabel) {
        this.status = status;
        this.statusLabel = statusLabel;
    }

    public Long getStatus() {
        return status;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    /**
     * Looks up the code in the map and returns its label. For example, 3L gives "CLOSED", and null
     * or 6L finds no constant and returns null.
     */
    public static String getStatusLabel(Long status) {
        String label = null;
        ObjectiveCycleStatusEnum objectiveCycleStatusEnum = enumMap.get(status);
        if(objectiveCycleStatusEnum != null){
            label = objectiveCycleStatusEnum.getStatusLabel();
        }
        return label;
    }
}
