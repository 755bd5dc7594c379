/*
 * Holds one nested UserConverterConfig, named for the created-by user, behind a plain getter and
 * setter; it stays null until it is set.
 */
package com.lantetia.apps.converter.config;

public class AttachmentConverterConfig {
    UserConverterConfig createdByUserConverterConfig;

    public UserConverterConfig getCreatedByUserConverterConfig() {
        return createdByUserConverterConfig;
    }

    public void setCreatedByUserConverterConfig(UserConverterConfig createdByUserConverterConfig) {
        this.createdByUserConverterConfig = createdByUserConverterConfig;
    }
}
