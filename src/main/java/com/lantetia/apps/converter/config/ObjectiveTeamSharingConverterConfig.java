/*
 * Mutable holder that pairs an ObjectiveConverterConfig with a TeamConverterConfig through plain
 * getters and setters, with no validation, copying or defaults.
 */
package com.lantetia.apps.converter.config;

public class ObjectiveTeamSharingConverterConfig {
    /**
     * Both fields are package-private and stay null until their setters run, so a getter called
     * before its setter returns null.
     */
    ObjectiveConverterConfig objectiveConverterConfig;
    TeamConverterConfig teamConverterConfig;

    public ObjectiveConverterConfig getObjectiveConverterConfig() {
        return objectiveConverterConfig;
    }

    public void setObjectiveConverterConfig(ObjectiveConverterConfig objectiveConverterConfig) {
        this.objectiveConverterConfig = objectiveConverterConfig;
    }

    public TeamConverterConfig getTeamConverterConfig() {
        return teamConverterConfig;
    }

    public void setTeamConverterConfig(TeamConverterConfig teamConverterConfig) {
        this.teamConverterConfig = teamConverterConfig;
    }
}
