/*
 * Groups the nested configs for an objective grade: an objective config, a key result config and a
 * user config for the creator. Accessors come before the fields, which Java allows; setters assign
 * references unchanged and getters return null for any part never set.
 */
package com.lantetia.apps.converter.config;

public class ObjectiveGradeConverterConfig {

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

    public UserConverterConfig getCreatorConverterConfig() {
        return creatorConverterConfig;
    }

    public void setCreatorConverterConfig(UserConverterConfig creatorConverterConfig) {
        this.creatorConverterConfig = creatorConverterConfig;
    }

    /**
     * The objective and key result configs each hold further nested configs, and
     * ObjectiveConverterConfig holds this type as its grades setting, so a graph through here can
     * loop.
     */
    ObjectiveConverterConfig objectiveConverterConfig;

    KeyResultConverterConfig keyResultConverterConfig;

    UserConverterConfig creatorConverterConfig;


}
