/*
 * Lists five feedback suggestion conditions, each bound to a fixed integer code from 1 to 5, and
 * indexes every constant by that code in a private static map.
 */
package com.lantetia.apps.persistence.entity.feedback;

import java.util.HashMap;
import java.util.Map;

public enum FeedbackSuggetionConditionEnum {
    GIVE_FEEDBACK_DIRECT_REPORTS(1),
    REQUEST_FEEDBACK_MANAGER(2),
    GIVE_FEEDBACK_TEAM_MEMBERS(3),
    REQUEST_FEEDBACK_TEAM_LEAD(4),
    GIVE_FEEDBACK_USER(5);

    private final Integer condition;
    private static final Map<Integer,FeedbackSuggetionConditionEnum> enumMap = new HashMap<Integer, FeedbackSuggetionConditionEnum>();



    static { for(FeedbackSuggetionConditionEnum objEnum: FeedbackSuggetionConditionEnum.values()) enumMap.put(objEnum.getCondition(),objEnum ); };

    FeedbackSuggetionConditionEnum(Integer condition){
        this.condition = condition;
    }

    public Integer getCondition() { return condition; }

}
