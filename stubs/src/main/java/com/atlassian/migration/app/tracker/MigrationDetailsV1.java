// Stand-in for the details of an app migration handed to a listener.
package com.atlassian.migration.app.tracker;

public class MigrationDetailsV1 {
}
