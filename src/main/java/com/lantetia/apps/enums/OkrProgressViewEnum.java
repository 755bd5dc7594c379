/*
 * Pairs four progress views, numbered 1 to 4, with their display labels: current progress, and
 * progress over time by week, month or quarter. A static map keyed by that number is filled from
 * every constant when the class loads.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum OkrProgressViewEnum
{
    CURRENT(1, "Current progress"),
    OVER_WEEK(2, "Progress over time - week over week"),
    OVER_MONTH(3, "Progress over time - month over month"),
    OVER_QUARTER(4, "Progress over time - quarter over quarter");

    private final Integer type;
    private final String label;

    private static final Map<Integer, OkrProgressViewEnum> enumMap = new HashMap<>();

    static
    {
        for (OkrProgressViewEnum progViewEnum : values())
        {
            enumMap.put(progViewEnum.getType(), progViewEnum);
        }
    }

    OkrProgressViewEnum(Integer type, String label)
    {
        this.type = type;
        this.label = label;
    }

    public Integer getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
