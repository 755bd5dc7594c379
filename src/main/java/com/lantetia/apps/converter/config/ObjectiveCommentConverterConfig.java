/*
 * Groups the nested configs for an objective comment: an objective config, a key result config and
 * two user configs. Setters assign references as given and getters return them, null when unset.
 * Both the objective and key result configs can lead back to an ObjectiveConverterConfig, and
 * ObjectiveConverterConfig stores one of these as its latest comment setting, so a built graph can
 * loop.
 */
package com.lantetia.apps.converter.config;

public class ObjectiveCommentConverterConfig {

    ObjectiveConverterConfig objectiveConverterConfig;

    KeyResultConverterConfig keyResultConverterConfig;

    /**
     * userConverterConfig and sharedUsersConverterConfig have the same type but are independent
     * fields, so setting one leaves the other null.
     */
    UserConverterConfig userConverterConfig;

    UserConverterConfig sharedUsersConverterConfig;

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

    public UserConverterConfig getUserConverterConfig() {
        return userConverterConfig;
    }

    public void setUserConverterConfig(UserConverterConfig userConverterConfig) {
        this.userConverterConfig = userConverterConfig;
    }

    public UserConverterConfig getSharedUsersConverterConfig() {
        return sharedUsersConverterConfig;
    }

    public void setSharedUsersConverterConfig(UserConverterConfig sharedUsersConverterConfig) {
        this.sharedUsersConverterConfig = sharedUsersConverterConfig;
    }
}
