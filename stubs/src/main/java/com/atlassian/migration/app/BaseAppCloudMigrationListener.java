// Stand-in for the app-migration library's listener base; its presence tells the code the migration library is there.
package com.atlassian.migration.app;

import com.atlassian.migration.app.tracker.CloudMigrationListenerV1;

public abstract class BaseAppCloudMigrationListener implements CloudMigrationListenerV1 {
}
