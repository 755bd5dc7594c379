/*
 * Mutable holder that pairs an ObjectiveConverterConfig with a UserConverterConfig through plain
 * getters and setters, with no validation, copying or defaults.
 */
package com.lantetia.apps.converter.config;

public class ObjectiveUserSharingConverterConfig {
    /**
     * Both fields are package-private and stay null until their setters run, so a getter called
     * before its setter returns null.
     */
    ObjectiveConverterConfig objectiveConverterConfig;
    UserConverterConfig userConverterConfig;

    public ObjectiveConverterConfig getObjectiveConverterConfig() {
        return objectiveConverterConfig;
    }

    public void setObjectiveConverterConfig(ObjectiveConverterConfig objectiveConverterConfig) {
        this.objectiveConverterConfig = objectiveConverterConfig;
    }

    public UserConverterConfig getUserConverterConfig() {
        return userConverterConfig;
    }

    public void setUserConverterConfig(UserConverterConfig userConverterConfig) {
        this.userConverterConfig = userConverterConfig;
    }
}
