/*
 * Holds one CustomFieldOptionConverterConfig behind a getter and setter that store and return the
 * reference unchanged. CustomFieldOptionConverterConfig points back to this type, so two instances
 * can refer to each other and form a cycle.
 */
package com.lantetia.apps.converter.config;

public class CustomFieldConverterConfig {

    /**
     * Has no access modifier, so code in this package can set it without the setter.
     */
    CustomFieldOptionConverterConfig customFieldOptionConverterConfig;

    public CustomFieldOptionConverterConfig getCustomFieldOptionConverterConfig() {
        return customFieldOptionConverterConfig;
    }

    public void setCustomFieldOptionConverterConfig(CustomFieldOptionConverterConfig customFieldOptionConverterConfig) {
        this.customFieldOptionConverterConfig = customFieldOptionConverterConfig;
    }
}
