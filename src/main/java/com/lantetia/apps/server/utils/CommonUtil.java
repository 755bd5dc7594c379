/*
 * Clamps a requested result count: null or negative returns the default, and anything above 50
 * becomes 50.
 */
package com.lantetia.apps.server.utils;

public class CommonUtil {
    public static Integer getMaxResults(Integer defaultValue, Integer maxResults) {
        if(maxResults == null || maxResults < 0) {
            return defaultValue;
        }
        if(maxResults > 50){
            return 50;
        }
        return maxResults;
    }
}
