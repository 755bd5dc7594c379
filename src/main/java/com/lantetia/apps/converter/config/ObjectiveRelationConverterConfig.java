/*
 * Holds two objective configs, source and linked, with the same shape as
 * ObjectiveLinkConverterConfig but as a separate type. ObjectiveConverterConfig uses it for its
 * carry-forward and clone settings, so each of those four can hold its own pair or share one.
 */
package com.lantetia.apps.converter.config;

public class ObjectiveRelationConverterConfig {

    ObjectiveConverterConfig sourceObjectiveConverterConfig;

    ObjectiveConverterConfig linkObjectiveConverterConfig;

    public ObjectiveConverterConfig getSourceObjectiveConverterConfig() {
        return sourceObjectiveConverterConfig;
    }

    public void setSourceObjectiveConverterConfig(ObjectiveConverterConfig sourceObjectiveConverterConfig) {
        this.sourceObjectiveConverterConfig = sourceObjectiveConverterConfig;
    }

    public ObjectiveConverterConfig getLinkObjectiveConverterConfig() {
        return linkObjectiveConverterConfig;
    }

    public void setLinkObjectiveConverterConfig(ObjectiveConverterConfig linkObjectiveConverterConfig) {
        this.linkObjectiveConverterConfig = linkObjectiveConverterConfig;
    }
}
