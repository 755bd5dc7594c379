/*
 * Looks up a configuration value by key and returns it as a string.
 */
package com.lantetia.apps.service.common;

public interface ApplicationPropertiesProvider {
    public String getValue(String key);
}
