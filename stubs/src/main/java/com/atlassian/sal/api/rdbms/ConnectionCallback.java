// Stand-in for SAL's ConnectionCallback: work done on the transaction's JDBC connection.
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionCallback<T> {

    T execute(Connection connection) throws SQLException;
}
