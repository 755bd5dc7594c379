/*
 * Mirrors CustomFieldConverterConfig: it holds one reference back to that type, through a setter
 * that assigns the argument as given and a getter that returns it, null when never set.
 */
package com.lantetia.apps.converter.config;

public class CustomFieldOptionConverterConfig {
    CustomFieldConverterConfig customFieldConverterConfig;

    public CustomFieldConverterConfig getCustomFieldConverterConfig() {
        return customFieldConverterConfig;
    }

    public void setCustomFieldConverterConfig(CustomFieldConverterConfig customFieldConverterConfig) {
        this.customFieldConverterConfig = customFieldConverterConfig;
    }
}
