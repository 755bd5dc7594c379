// Stand-in for SAL's TransactionalExecutor: runs a callback in a JDBC transaction.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutor {

    <T> T execute(ConnectionCallback<T> callback);

    /** The same executor, but its transactions are read-only. */
    TransactionalExecutor readOnly();
}
