/*
 * Wraps a single KeyResultConverterConfig. The field is declared after its accessors, which Java
 * allows, and has no access modifier, so same-package code may set it directly.
 */
package com.lantetia.apps.converter.config;

public class KeyResultProgConfigConverterConfig {

    public KeyResultConverterConfig getKeyResultConverterConfig() {
        return keyResultConverterConfig;
    }

    public void setKeyResultConverterConfig(KeyResultConverterConfig keyResultConverterConfig) {
        this.keyResultConverterConfig = keyResultConverterConfig;
    }

    KeyResultConverterConfig keyResultConverterConfig;
}
