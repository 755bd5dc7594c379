/*
 * Enumerates key result behaviors with int codes 1 and 2, each with a dotted label key. Two
 * lookups exist: getByValue scans the constants and accepts a nullable Integer, while
 * getBehaviorLabel reads the static map filled at class initialization.
 */
package com.lantetia.apps.enums;

import java.util.HashMap;
import java.util.Map;

public enum KeyResultBehaviorEnum {
    
    INCREASE_DECREASE(1,"objective.key.results.behavior.increase.decrease"), 
    MAINTAIN(2,"objective.key.results.behavior.maintain");
    
    /**
     * These fields are not final, but only the constructor assigns them.
     */
    private int behaviorValue;
    private String behaviorLabel;
    
    private final static Map<Integer, KeyResultBehaviorEnum> enumMap = new HashMap<>();
    
    //Populate the enumMap using static constructor
    static {
        for (KeyResultBehaviorEnum behaviorEnum : KeyResultBehaviorEnum.values()) {
            enumMap.put(behaviorEnum.behaviorValue(), behaviorEnum);
        }
    }

    private KeyResultBehaviorEnum(int behaviorValue,String behaviorLabel) {
        this.behaviorValue = behaviorValue;
        this.behaviorLabel = behaviorLabel;
    }
    
    public int behaviorValue(){
        return behaviorValue;
    }
    
    public String behaviorLabel(){
        return behaviorLabel;
    }
    
    /**
     * Scans every constant and compares through Integer.equals. For example, 1 returns
     * INCREASE_DECREASE, and null or 3 returns null.
     */
    public static KeyResultBehaviorEnum getByValue(Integer val) {
        if (val != null) {
            for (KeyResultBehaviorEnum type : KeyResultBehaviorEnum.values()) {
                if (val.equals(type.behaviorValue())) {
                    return type;
                }
            }
        }
        return null;
    }
    
    /**
     * The int argument is autoboxed to an Integer key for the map lookup. For example, 2 returns
     * "objective.key.results.behavior.maintain", and 0 returns null.
     */
    public static String getBehaviorLabel(int behaviorValue){
        String label = null;
        KeyResultBehaviorEnum krBehaviorEnum = enumMap.get(behaviorValue);
        if(krBehaviorEnum != null){
            label = krBehaviorEnum.behaviorLabel();
        }
        return label;
    }
}
