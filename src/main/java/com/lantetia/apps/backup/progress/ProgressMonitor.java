package com.lantetia.apps.backup.progress;

/**
 * Told when each part of an export or import begins and ends; the arguments name the part (a
 * {@link Task}, a table name or a message).
 */
public interface ProgressMonitor {

    enum Task {
        TABLE_DEFINITIONS, TABLES_DATA, TABLE_DATA,
        JIRA_ENTITIES, JIRA_USER_KEYS, JIRA_ISSUE_IDS, JIRA_PROJECT_IDS, JIRA_CUSTOM_FIELDS, JIRA_GROUP_NAMES, JIRA_JQLS
    }

    /**
     * Takes varargs, so a call may pass no arguments at all and implementations must accept an
     * empty array.
     */
    void begin(Object... args);

    void end(Object... args);
}
