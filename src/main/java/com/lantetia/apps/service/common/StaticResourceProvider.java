/*
 * Maps a resource key to its path as a string.
 */
package com.lantetia.apps.service.common;

public interface StaticResourceProvider {
    public String getResourcePath(String key);
}
