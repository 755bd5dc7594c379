/*
 * Upper-cases table and column names with the English locale, so the result does not depend on the
 * server's default locale; a null name is returned unchanged.
 */
package com.lantetia.apps.server.backup;

import com.lantetia.apps.backup.EntityNameProcessor;

import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class UpperCaseEntityNameProcessor implements EntityNameProcessor {
    @Override
    public String tableName(String table) {
        return toUpperCase(table);
    }

    @Override
    public String columnName(String column) {
        return toUpperCase(column);
    }

    private String toUpperCase(String s) {
        return s == null ? s : s.toUpperCase(Locale.ENGLISH);
    }
}
