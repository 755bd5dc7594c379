/*
 * Lists the participant roles, each with an integer code and a display label, and fills a static
 * map from code to constant so that stored codes can be resolved back to labels.
 */
package com.lantetia.apps.persistence.entity.notification;

import java.util.HashMap;
import java.util.Map;

public enum ParticipantTypeEnum {
    APPROVER(1, "Approver"),
    REQUESTED_FOR(2, "Requested for"),
    CREATOR(3, "Creator"),
    CREATORS_OF_OTHER_COMMENTS(4, "Creators of other comments"),
    USER(5, "user"),
    SHARED_USER(6, "Shared User"),
    SELECTED_SHARED_USER(7, "Selected Shared User"),
    REQUESTED_BY(8, "Requested by");

    private final Integer type;
    private final String label;

    //Maps each type to its constant for lookup by type.
    private static final Map<Integer, ParticipantTypeEnum> enumMap = new HashMap<>();

    static {
        // Codes 1 to 8 are all distinct, so no constant overwrites another in the map; a duplicate
        // code would leave only the later constant reachable.
        for (ParticipantTypeEnum objEnum : ParticipantTypeEnum.values()) {
            enumMap.put(objEnum.getType(), objEnum);
        }
    }


    ParticipantTypeEnum(Integer type, String label) {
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
     * Looks the code up in enumMap: 8 yields "Requested by", while null or an unmapped code such
     * as 9 returns null.
     */
    public static String getLabel(Integer type) {
        String label = null;
        ParticipantTypeEnum participantTypeEnum = enumMap.get(type);
        if (participantTypeEnum != null) {
            label = participantTypeEnum.label;
        }
        return label;
    }
}
