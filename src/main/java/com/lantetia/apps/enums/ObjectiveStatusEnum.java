/*
 * Defines the eight objective statuses. Each has a numeric code from 10 to 80 in steps of 10, a
 * display label, a CSS lozenge class, a message key and a hex colour. A map built when the class
 * loads turns a stored code back into its constant, label or key, and gives null for an unknown
 * code.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum ObjectiveStatusEnum
{
    READY_FOR_GRADING(10L, "READY FOR GRADING", "aui-lozenge-default", "com.lantetia.apps.core.okrs.status.ready.for.grading.text", "#42526E"),
    IN_PROGRESS(20L, "IN PROGRESS", "aui-lozenge-current", "com.lantetia.apps.core.okrs.status.in.progress.text", "#FF8B00"),
    READY(30L, "READY", "aui-lozenge-moved", "com.lantetia.apps.core.okrs.status.ready.text", "#0052CC"),
    SCHEDULED(40L, "SCHEDULED", "aui-lozenge-complete", "com.lantetia.apps.core.okrs.status.scheduled.text", "#C0B6F2"),
    CLOSED(50L, "CLOSED", "aui-lozenge-success", "com.lantetia.apps.core.okrs.status.close.text", "#00875A"),
    CARRIED_FORWARD(60L, "CARRIED FORWARD", "upraise-lozenge-carried-forward", "com.lantetia.apps.core.okrs.status.carried.forward.text", "#5243AA"),
    ABANDONED(70L, "ABANDONED", "aui-lozenge-error", "com.lantetia.apps.core.okrs.status.abandoned.text", "#DE350B"),
    READY_TO_CLOSE(80L, "READY TO CLOSE", "aui-lozenge-ready-to-close", "com.lantetia.apps.core.okrs.status.ready.to.close.text", "#8777D9");

    private final Long status;
    private final String statusLabel;
    private final String labelClass;
    private final String labelKey;
    private final String color;

    /**
     * Filled once by the static block, keyed by each constant's status code. The codes are
     * distinct, so no entry overwrites another.
     */
    private static final Map<Long, ObjectiveStatusEnum> enumMap = new HashMap<>();

    static
    {
        for (ObjectiveStatusEnum objEnum : values())
        {
            enumMap.put(objEnum.getStatus(), objEnum);
        }
    }

    private ObjectiveStatusEnum(Long status, String statusLabel, String labelClass, String labelKey, String color)
    {
        this.status = status;
        this.statusLabel = statusLabel;
        this.labelClass = labelClass;
        this.labelKey = labelKey;
        this.color = color;
    }

    public Long getStatus() {
        return status;
    }

    public String getStatusLabel() {
        return statusLabel;
    }

    public String getLabelClass() {
        return labelClass;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public String getColor() { return color; }

    /**
     * Static counterpart of the instance getter. For example, 50L finds CLOSED and returns
     * "CLOSED". A null or unlisted code such as 55L finds nothing in the map, so the result is
     * null.
     */
    public static String getStatusLabel(Long status)
    {
        String label = null;
        ObjectiveStatusEnum objectiveCycleStatusEnum = enumMap.get(status);
        if (objectiveCycleStatusEnum != null)
        {
            label = objectiveCycleStatusEnum.statusLabel;
        }
        return label;
    }

    /**
     * Uses the same lookup as getStatusLabel(Long) but returns the message key, or null for an
     * unknown code.
     */
    public static String getLabelKey(Long status)
    {
        String labelKey = null;
        ObjectiveStatusEnum objectiveCycleStatusEnum = enumMap.get(status);
        if (objectiveCycleStatusEnum != null)
        {
            labelKey = objectiveCycleStatusEnum.labelKey;
        }
        return labelKey;
    }

    /**
     * Returns the constant for a code, or null if there is none, so callers must check before
     * dereferencing.
     */
    public static ObjectiveStatusEnum getEnumByStatus(Long status)
    {
        return enumMap.get(status);
    }
}
