/*
 * Enumerates history entry kinds with Long codes from 1 to 11. Only the code is exposed, and there
 * is no reverse lookup from code to constant.
 */
package com.lantetia.apps.enums;

public enum HistoryTypeEnum {

    OBJECTIVE(1L),
    KEY_RESULT(2L),
    ACTION(3L),
    GRADE(4L),
    LINK(5L),
    RELATION(6L),
    ATTACHMENT(7L),
    MOVE_KEY_RESULT(8L),
    KR_PROG_CONFIG(9L),
    KR_LINK(10L),
    CUSTOM_FIELD(11L);


    private final Long type;

    HistoryTypeEnum(Long type) {
        this.type = type;
    }

    public Long getType() {
        return type;
    }
}
