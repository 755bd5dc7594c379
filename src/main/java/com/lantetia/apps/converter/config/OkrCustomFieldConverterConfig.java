/*
 * Mutable holder that groups three converter configurations, for custom fields, objectives and key
 * results, behind plain getters and setters. Each accessor reads or replaces one field directly,
 * with no checks and no links between the three.
 */
package com.lantetia.apps.converter.config;

public class OkrCustomFieldConverterConfig {

    /**
     * The fields are independent of one another, package-private and null until set, so callers
     * must set each one they later read.
     */
    CustomFieldConverterConfig custFieldConverterConfig;
    ObjectiveConverterConfig objConverterConfig;
    KeyResultConverterConfig krConverterConfig;

    public CustomFieldConverterConfig getCustFieldConverterConfig() {
        return custFieldConverterConfig;
    }

    public void setCustFieldConverterConfig(CustomFieldConverterConfig custFieldConverterConfig) {
        this.custFieldConverterConfig = custFieldConverterConfig;
    }

    public ObjectiveConverterConfig getObjConverterConfig() {
        return objConverterConfig;
    }

    public void setObjConverterConfig(ObjectiveConverterConfig objConverterConfig) {
        this.objConverterConfig = objConverterConfig;
    }

    public KeyResultConverterConfig getKrConverterConfig() {
        return krConverterConfig;
    }

    public void setKrConverterConfig(KeyResultConverterConfig krConverterConfig) {
        this.krConverterConfig = krConverterConfig;
    }
}
