/*
 * Groups four nested configs for a key result action: one KeyResultConverterConfig and three user
 * configs for owner, creator and modifier. Each field starts null and changes only through its
 * setter or through same-package code, since the fields have no access modifier.
 * KeyResultConverterConfig holds this type in turn, so the two can be wired into a loop.
 */
package com.lantetia.apps.converter.config;

public class KeyResultActionConverterConfig {

    KeyResultConverterConfig keyResultConverterConfig;

    /**
     * Owner, creator and modifier share one type but are separate fields, so each may hold its own
     * instance, a shared one, or stay null.
     */
    UserConverterConfig ownerConverterConfig;

    UserConverterConfig createdByUserConverterConfig;

    UserConverterConfig modifiedByUserConverterConfig;

    public KeyResultConverterConfig getKeyResultConverterConfig() {
        return keyResultConverterConfig;
    }

    public void setKeyResultConverterConfig(KeyResultConverterConfig keyResultConverterConfig) {
        this.keyResultConverterConfig = keyResultConverterConfig;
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
}
