// Stand-in for SAL's TransactionalExecutorFactory: makes executors (implemented by JdbcTransactionalExecutorFactory).
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutorFactory {

    /** Read-write, joining the thread's transaction if there is one. */
    TransactionalExecutor createExecutor();

    TransactionalExecutor createExecutor(boolean readOnly, boolean requiresNew);

    TransactionalExecutor createReadOnly();
}
