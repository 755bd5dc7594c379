/*
 * Groups the nested configs for an objective history entry: an objective config, a key result
 * config and a custom field config. Each setter stores its argument unchanged and each getter
 * returns it, null when unset, and the three fields are independent of one another.
 */
package com.lantetia.apps.converter.config;

public class ObjectiveHistoryConverterConfig {

    ObjectiveConverterConfig objectiveConverterConfig;

    KeyResultConverterConfig keyResultConverterConfig;

    /**
     * CustomFieldConverterConfig links to an option config that can point back to it, so this
     * branch can hold its own small cycle.
     */
    CustomFieldConverterConfig customFieldConverterConfig;

    public ObjectiveConverterConfig getObjectiveConverterConfig() {
        return objectiveConverterConfig;
    }

    public void setObjectiveConverterConfig(ObjectiveConverterConfig objectiveConverterConfig) {
        this.objectiveConverterConfig = objectiveConverterConfig;
    }

    public KeyResultConverterConfig getKeyResultConverterConfig() {
        return keyResultConverterConfig;
    }

    public void setKeyResultConverterConfig(KeyResultConverterConfig keyResultConverterConfig) {
        this.keyResultConverterConfig = keyResultConverterConfig;
    }

    public CustomFieldConverterConfig getCustomFieldConverterConfig() {
        return customFieldConverterConfig;
    }

    public void setCustomFieldConverterConfig(CustomFieldConverterConfig customFieldConverterConfig) {
        this.customFieldConverterConfig = customFieldConverterConfig;
    }
}
