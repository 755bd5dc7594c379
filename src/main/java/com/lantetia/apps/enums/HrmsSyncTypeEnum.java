/*
 * Pairs each sync mode with an Integer code: AUTO is 10 and MANUAL is 20.
 */
package com.lantetia.apps.enums;

public enum HrmsSyncTypeEnum {
  AUTO(10),
  MANUAL(20);

  private final Integer type;
  HrmsSyncTypeEnum(Integer type) {
    this.type = type;
  }

  public Integer getType() {
    return type;
  }
}
