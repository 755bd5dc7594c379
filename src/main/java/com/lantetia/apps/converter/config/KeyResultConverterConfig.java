/*
 * Collects the nested configs for a key result: an objective config, three user roles, action,
 * watcher and UI action configs. Each setter stores the reference it is given and each getter
 * returns it, so a part never set reads back as null. ObjectiveConverterConfig and
 * KeyResultActionConverterConfig both hold configs of this type while this type points back to
 * each, so instances can be linked into loops.
 */
package com.lantetia.apps.converter.config;

public class KeyResultConverterConfig {

    ObjectiveConverterConfig objectiveConverterConfig;

    /**
     * Owner, creator and modifier are separate fields of the same user config type, so they may
     * hold one shared instance or three different ones.
     */
    UserConverterConfig ownerConverterConfig;

    UserConverterConfig createdByUserConverterConfig;

    UserConverterConfig modifiedByUserConverterConfig;

    /**
     * Typed KeyResultActionConverterConfig, which itself holds a KeyResultConverterConfig, unlike
     * uiActionConverterConfig below, which uses a different type.
     */
    KeyResultActionConverterConfig actionConverterConfig;

    /**
     * ObjectiveConverterConfig also stores a WatcherConverterConfig, so one instance can be set on
     * both.
     */
    WatcherConverterConfig watcherConverterConfig;

    UIActionConverterConfig uiActionConverterConfig;


    public ObjectiveConverterConfig getObjectiveConverterConfig() {
        return objectiveConverterConfig;
    }

    public void setObjectiveConverterConfig(ObjectiveConverterConfig objectiveConverterConfig) {
        this.objectiveConverterConfig = objectiveConverterConfig;
    }

    public UserConverterConfig getOwnerConverterConfig() {
        return ownerConverterConfig;
    }

    public void setOwnerConverterConfig(UserConverterConfig ownerConverterConfig) {
        this.ownerConverterConfig = ownerConverterConfig;
    }

    public UserConverterConfig getCreatedByUserConverterConfig() {
        return createdByUserConverterConfig;
    }

    public void setCreatedByUserConverterConfig(UserConverterConfig createdByUserConverterConfig) {
        this.createdByUserConverterConfig = createdByUserConverterConfig;
    }

    public UserConverterConfig getModifiedByUserConverterConfig() {
        return modifiedByUserConverterConfig;
    }

    public void setModifiedByUserConverterConfig(UserConverterConfig modifiedByUserConverterConfig) {
        this.modifiedByUserConverterConfig = modifiedByUserConverterConfig;
    }

    public WatcherConverterConfig getWatcherConverterConfig() {
        return watcherConverterConfig;
    }

    public void setWatcherConverterConfig(WatcherConverterConfig watcherConverterConfig) {
        this.watcherConverterConfig = watcherConverterConfig;
    }

    public KeyResultActionConverterConfig getActionConverterConfig() {
        return actionConverterConfig;
    }

    public void setActionConverterConfig(KeyResultActionConverterConfig actionConverterConfig) {
        this.actionConverterConfig = actionConverterConfig;
    }

    public UIActionConverterConfig getUiActionConverterConfig() {
        return uiActionConverterConfig;
    }

    public void setUiActionConverterConfig(UIActionConverterConfig uiActionConverterConfig) {
        this.uiActionConverterConfig = uiActionConverterConfig;
    }
}
