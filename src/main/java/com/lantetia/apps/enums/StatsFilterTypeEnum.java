/*
 * Date-range filters for statistics, each with a numeric type code and a display label.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum StatsFilterTypeEnum {

  CURRENT_QUARTER(1, "Current quarter"),
  LAST_QUARTER(2, "Last quarter"),
  CURRENT_MONTH(3, "Current month"),
  LAST_30_DAYS(4, "Last 30 days"),
  ALL_TIME(5, "All time");


  private final Integer type;
  private final String label;
  private static final Map<Integer, StatsFilterTypeEnum> enumMap = new HashMap<Integer, StatsFilterTypeEnum>();

  
  static {
    // Enum constants are built before this static block runs, so values() is complete here; codes
    // 1 to 5 are distinct, so no map entry replaces another.
    for (StatsFilterTypeEnum filterTypeEnum : StatsFilterTypeEnum.values()) {
      enumMap.put(filterTypeEnum.getType(), filterTypeEnum);
    }
  }
  
  StatsFilterTypeEnum(Integer type, String label) {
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
