/*
 * Holds two objective configs, one for the source end and one for the linked end.
 * ObjectiveConverterConfig uses this type for its two contribution settings. The fields sit below
 * the accessors and have no access modifier, so same-package code can set them directly.
 */
package com.lantetia.apps.converter.config;

public class ObjectiveLinkConverterConfig {

    public ObjectiveConverterConfig getSourceObjectiveConverterConfig() {
        return sourceObjectiveConverterConfig;
    }

    public void setSourceObjectiveConverterConfig(
            ObjectiveConverterConfig sourceObjectiveConverterConfig) {
        this.sourceObjectiveConverterConfig = sourceObjectiveConverterConfig;
    }

    public ObjectiveConverterConfig getLinkObjectiveConverterConfig() {
        return linkObjectiveConverterConfig;
    }

    public void setLinkObjectiveConverterConfig(
            ObjectiveConverterConfig linkObjectiveConverterConfig) {
        this.linkObjectiveConverterConfig = linkObjectiveConverterConfig;
    }

    /**
     * Both ends share one type, so one instance may be set on each end.
     */
    ObjectiveConverterConfig sourceObjectiveConverterConfig;

    ObjectiveConverterConfig linkObjectiveConverterConfig;
}
