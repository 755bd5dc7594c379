/*
 * Settings shared by import and export: where connections come from, how progress is reported, how
 * names are transformed and which tables to handle. Default methods return fixed table names,
 * which implementations may override.
 */
package com.lantetia.apps.backup;

import com.lantetia.apps.backup.progress.ProgressMonitor;

public interface ImportExportConfiguration
{
    ConnectionProvider getConnectionProvider();

    ProgressMonitor getProgressMonitor();

    EntityNameProcessor getEntityNameProcessor();

    Iterable<Table> getTables();

    default String getUsersTableName() {
        return "up_users";
    }

    default String getOKRTableName() {
        return "up_obj_key_results";
    }

    default String getOKRActionTableName() {
        return "up_obj_kr_actions";
    }

    default String getOKRProgressConfTableName() {
        return "up_obj_kr_prg_cnf";
    }

    default String getSettingTableName() {
        return "up_settings";
    }

    default String getTeamTableName() {
        return "up_teams";
    }
}
