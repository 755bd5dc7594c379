// Stand-in for SAL's executor factory: transactions on the host's DataSource, sharing the thread's connection with ActiveObjects.
package com.atlassian.sal.api.rdbms;

import java.sql.SQLException;

import javax.sql.DataSource;

import net.java.ao.ThreadConnection;

import org.springframework.stereotype.Component;

@Component
public class JdbcTransactionalExecutorFactory implements TransactionalExecutorFactory {

    private final DataSource dataSource;

    public JdbcTransactionalExecutorFactory(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public TransactionalExecutor createExecutor() {
        return createExecutor(false, false);
    }

    @Override
    public TransactionalExecutor createExecutor(boolean readOnly, boolean requiresNew) {
        return new TransactionalExecutor() {
            @Override
            public <T> T execute(ConnectionCallback<T> callback) {
                try {
                    return ThreadConnection.inTransaction(dataSource, readOnly, requiresNew, callback::execute);
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }

            @Override
            public TransactionalExecutor readOnly() {
                return createExecutor(true, requiresNew);
            }
        };
    }

    @Override
    public TransactionalExecutor createReadOnly() {
        return createExecutor(true, false);
    }
}
