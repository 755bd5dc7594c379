// Stand-in for the app-migration data scopes a listener asks for.
package com.atlassian.migration.app.tracker;

public enum AccessScope {
    APP_DATA_OTHER, PRODUCT_DATA_OTHER, MIGRATION_TRACING_IDENTITY, MIGRATION_TRACING_PRODUCT
}
