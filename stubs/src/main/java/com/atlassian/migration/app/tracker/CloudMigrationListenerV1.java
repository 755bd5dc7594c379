// Stand-in for the app-migration listener contract.
package com.atlassian.migration.app.tracker;

import java.util.Set;

public interface CloudMigrationListenerV1 {

    void onRegistrationAccepted();

    void onStartAppMigration(String transferId, MigrationDetailsV1 migrationDetails);

    void onRegistrarRemoved();

    String getCloudAppKey();

    String getServerAppKey();

    Set<AccessScope> getDataAccessScopes();
}
