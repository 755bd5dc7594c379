/*
 * Supplies JDBC connections on demand; acquiring one may throw SQLException.
 */
package com.lantetia.apps.backup;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionProvider
{
    Connection getConnection() throws SQLException;
}
