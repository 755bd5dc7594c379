/*
 * Enumerates how one objective relates to another, with Long codes from 0 to 2 and display labels.
 * A static map keyed by code backs getStatusLabel, which returns the label for a stored code.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum ObjectiveRelationTypeEnum {
    OKR_LINK_TYPE_OBJ_CLONED(0L, "Cloned"),
    OKR_LINK_TYPE_OBJ_MOVED(1L, "Moved"),
    OKR_LINK_TYPE_OBJ_CARRIED_FORWARD(2L, "Carry forwarded");

    private final Long type;
    private final String typeLabel;
    private static final Map<Long, ObjectiveRelationTypeEnum> enumMap = new HashMap<>();

    //Populate the enumMap using static constructor
    static {
        for (ObjectiveRelationTypeEnum objEnum : ObjectiveRelationTypeEnum.values()) {
            enumMap.put(objEnum.getType(), objEnum);
        }
    }

    ObjectiveRelationTypeEnum(Long type, String typeLabel) {
        this.type = type;
        this.typeLabel = typeLabel;
    }

    public Long getType() {
        return type;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    /**
     * The parameter is named status, but it is matched against the type code and the method
     * returns typeLabel. For example, 2L gives "Carry forwarded", and null or 3L returns null.
     */
    public static String getStatusLabel(Long status) {
        String label = null;
        ObjectiveRelationTypeEnum objectiveRelationtypeEnum = enumMap.get(status);
        if(objectiveRelationtypeEnum != null){
            label = objectiveRelationtypeEnum.getTypeLabel();
        }
        return label;
    }
}
