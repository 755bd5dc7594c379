/*
 * Transforms table and column names, one string in and one out.
 */
package com.lantetia.apps.backup;

public interface EntityNameProcessor
{
    String tableName(String tableName);
    String columnName(String columnName);
}
