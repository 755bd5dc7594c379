/*
 * Pairs an objective config with a label config for an objective-label record; both start null and
 * are stored and returned as given. ObjectiveConverterConfig has a label setting of its own,
 * independent of this one.
 */
package com.lantetia.apps.converter.config;

public class ObjectiveLabelConverterConfig {

    ObjectiveConverterConfig objectiveConverterConfig;

    LabelConverterConfig labelConverterConfig;

    public ObjectiveConverterConfig getObjectiveConverterConfig() {
        return objectiveConverterConfig;
    }

    public void setObjectiveConverterConfig( ObjectiveConverterConfig objectiveConverterConfig) {
        this.objectiveConverterConfig = objectiveConverterConfig;
    }

    public LabelConverterConfig getLabelConverterConfig() {
        return labelConverterConfig;
    }

    public void setLabelConverterConfig(LabelConverterConfig labelConverterConfig) {
        this.labelConverterConfig = labelConverterConfig;
    }
}
