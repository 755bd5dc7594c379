/*
 * Enumerates comment event kinds with Long ids from 1 to 5 and text labels. A static map keyed by
 * id, filled at class initialization, backs getStatusLabel, which turns a stored id back into its
 * text.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum ObjectiveCommentEventEnum {
    DEFAULT(1L, "Default Comment"),
    PUNCH_IN(2L, "Punch In Comment"),
    ABANDONED(3L, "Abandoned Comment"),
    CLOSED(4L, "Closed Comment"),
    UPDATE_CONF_STATUS(5L, "Update Confidence Status Comment");


    private final Long id;
    private final String text;
    private static final Map<Long, ObjectiveCommentEventEnum> enumMap = new HashMap<>();

    //Populate the enumMap using static constructor
    static {
        for (ObjectiveCommentEventEnum objEnum : ObjectiveCommentEventEnum.values()) {
            enumMap.put(objEnum.getId(), objEnum);
        }
    }

    /**
     * The parameters named status and statusLabel are stored as id and text, so callers read them
     * back through getId and getText.
     */
    ObjectiveCommentEventEnum(Long status, String statusLabel) {
        this.id = status;
        this.text = statusLabel;
    }

    public Long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * Looks up the id and returns the text. For example, 5L gives "Update Confidence Status
     * Comment", and null or 6L returns null.
     */
    public static String getStatusLabel(Long status) {
        String label = null;
        ObjectiveCommentEventEnum objectiveCommentEventEnum = enumMap.get(status);
        if(objectiveCommentEventEnum != null){
            label = objectiveCommentEventEnum.getText();
        }
        return label;
    }
}
