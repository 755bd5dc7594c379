/*
 * Lists five objective types with codes 0 to 4, each with a display label and the indefinite
 * article that goes before it. It resolves a code to its constant, or to its label with the
 * article in front, through a map built when the class loads.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum ObjectiveTypeEnum
{
    OBJECTIVE_USER(0L, "Individual Objective", "an"),
    OBJECTIVE_TEAM(1L, "Team Objective", "a"),
    OBJECTIVE_COMPANY(2L, "Company Objective", "a"),
    OBJECTIVE_OKR(3L, "OKR Objectives", "a"),
    OBJECTIVE_HIERARCHICAL_VIEW(4L, "Hierarchical View", "a");

    private final Long type;
    private final String typeLabel;
    private final String article;

    private static final Map<Long, ObjectiveTypeEnum> enumMap = new HashMap<>();

    static
    {
        for (ObjectiveTypeEnum objEnum : values())
        {
            enumMap.put(objEnum.getType(), objEnum);
        }
    }

    private ObjectiveTypeEnum(Long type, String typeLabel, String article)
    {
        this.type = type;
        this.typeLabel = typeLabel;
        this.article = article;
    }

    public Long getType() {
        return type;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    /**
     * Joins the article and the label with a space. For example, 0L gives "an Individual
     * Objective" and 1L gives "a Team Objective". An unknown or null code gives null.
     */
    public static String getTypeLabelWithArticle(Long type) {
        String label = null;
        ObjectiveTypeEnum objectiveTypeEnum = enumMap.get(type);
        if (objectiveTypeEnum != null) {
            label = objectiveTypeEnum.article + " " + objectiveTypeEnum.typeLabel;
        }
        return label;
    }

    public static ObjectiveTypeEnum getEnumObject(Long type)
    {
        return enumMap.get(type);
    }
}
