/*
 * Places a feedback action can start from, each with a fixed numeric id, plus a lookup from id
 * back to the constant, built once at class load.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum TriggerSourceEnum {

  FEEDBACK_PAGE(1L),
  QUICK_ACTION(2L),
  SUGGESTIONS_SECTION(3L),
  USER_PROFILE_PAGE(4L),
  ISSUE_DETAILS_PAGE(5L),
  OBJECTIVE_DETAILS_PAGE(6L),
  KR_DETAILS_PAGE(7L),
  RESPONSE_TO_FEEDBACK_REQUEST(8L);


  private Long id;
  private static final Map<Long, TriggerSourceEnum> enumMap = new HashMap<Long, TriggerSourceEnum>();

  static {
    for (TriggerSourceEnum objEnum : TriggerSourceEnum.values()) {
      enumMap.put(objEnum.getId(), objEnum);
    }
  }

  TriggerSourceEnum(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
  
  public static Map<Long, TriggerSourceEnum> getEnummap() {
    return enumMap;
  }

  /**
   * Returns null for an id no constant has, including null, e.g. getForId(9L) gives null while
   * getForId(3L) gives SUGGESTIONS_SECTION.
   */
  public static TriggerSourceEnum getForId(Long id) {
    return enumMap.get(id);
  }
}
