/*
 * Enumerates hierarchy search criteria with Long codes from 1 to 4, exposing only the code and no
 * reverse lookup.
 */
package com.lantetia.apps.enums;

public enum ObjectiveHierarchySearchByEnum {

    OBJECTIVE(1L),
    OWNER(2L),
    TEAM(3L),
    UNIT(4L);

    private final Long type;

    ObjectiveHierarchySearchByEnum(Long type) {
        this.type = type;
    }

    public Long getType() {
        return type;
    }
}
