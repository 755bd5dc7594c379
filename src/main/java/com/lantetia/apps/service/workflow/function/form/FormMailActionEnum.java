/*
 * Maps each numeric form mail action id to the message key used as that mail's subject. A static
 * table is filled once from every constant when the class loads, and it lets callers turn an id
 * taken from workflow configuration into a constant or its subject key. An unknown id yields null
 * from both lookups. Several constants share one subject key, so a key does not identify a single
 * action.
 */
package com.lantetia.apps.service.workflow.function.form;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * ENUM to set the form mail notification from which Step/Action  
 *
 */
public enum FormMailActionEnum {

    /**
     * The integer is the key in enumMap and must stay unique. The static block puts the constants
     * in declaration order, so if two shared an id the later one would replace the earlier in the
     * map.
     */
    ASSIGNED(1, "com.lantetia.apps.form.assigned.form.subject"),
    COMPLETED(2, "com.lantetia.apps.form.completed.form.subject"),
    SHARED(3, "com.lantetia.apps.form.shared.form.subject"),
    REOPENED_AND_ASSIGNED_TO_REVIEWER(4, "com.lantetia.apps.form.reopened.form.subject"),
    ASSIGNED_TO_SELF(5, "com.lantetia.apps.form.assigned.form.subject"),

    SELF_APRAISAL_SHARED(6, "com.lantetia.apps.form.shared.form.subject"),
    MANAGER_APRAISAL_SHARED(7, "com.lantetia.apps.form.shared.form.subject"),
    REVIEWEE_SIGNED_OFF(8, "com.lantetia.apps.form.signed.off.subject"),
    REVIEWER_SIGNED_OFF(9, "com.lantetia.apps.form.signed.off.subject"),
    SUBMITTED(10, "com.lantetia.apps.form.shared.form.subject"),
    REOPENED_AND_ASSIGNED_TO_SELF(11, "com.lantetia.apps.form.reopened.form.subject"),
    /**
     * Ids need not be consecutive. This one is 21, and getByAction(21) finds it through the map,
     * not by its position.
     */
    COMPLETED_SHARED(21, "com.lantetia.apps.form.shared.form.subject"),
    IMPORT_OBJECTIVES(13, "com.lantetia.apps.form.import.objectives.form.subject");

    private final Integer action;
    private final String actionLabel;

    private FormMailActionEnum(Integer action, String actionLabel) {
        this.action = action;
        this.actionLabel = actionLabel;
    }

    public Integer getAction() {
        return action;
    }

    public String getActionLabel() {
        return actionLabel;
    }

    /**
     * The static block below fills it after all constants exist, so every constant is present
     * before any lookup.
     */
    private static final Map<Integer, FormMailActionEnum> enumMap = new HashMap<Integer, FormMailActionEnum>();
    static {
        for (FormMailActionEnum objEnum : FormMailActionEnum.values()) {
            enumMap.put(objEnum.getAction(), objEnum);
        }
    }

    /**
     * Returns the mail subject label for the given mail action id
     * 
     * @param action
     *            The mail action id
     * @return The mail subject label, or null if the action is unknown
     *         (ex.{com.lantetia.apps.form.assigned.form.subject})
     */
    public static String getActionLabel(Integer action) {
        String label = null;
        FormMailActionEnum mailAction = FormMailActionEnum.enumMap.get(action);
        if (mailAction != null) {
            label = mailAction.actionLabel;
        }
        return label;
    }

    /**
     * Returns null for a null id or for an id that no constant declares, such as 12.
     */
    public static FormMailActionEnum getByAction(Integer action) {
        return FormMailActionEnum.enumMap.get(action);
    }

    /**
     * Returns the shared static table itself, so any change made through it affects every later
     * lookup.
     */
    public Map<Integer, FormMailActionEnum> getEnumMap() {
        return enumMap;
    }

}
