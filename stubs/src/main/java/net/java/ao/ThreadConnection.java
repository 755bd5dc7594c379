// Stand-in helper for ActiveObjects and SAL: one JDBC connection per thread and transaction, shared by both.
package net.java.ao;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public final class ThreadConnection {

    private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();

    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private ThreadConnection() {
    }

    /**
     * Runs the work on this thread's transaction connection, or else (also inside a read-only one, which
     * ActiveObjects does not share) on a fresh auto-commit one.
     */
    public static <T> T use(DataSource dataSource, Work<T> work) throws SQLException {
        Connection current = CURRENT.get();
        if (current != null && !current.isReadOnly()) {
            return work.run(current);
        }
        try (Connection connection = dataSource.getConnection()) {
            return work.run(connection);
        }
    }

    /**
     * Runs the work in a transaction: joins the one this thread is in, or (always when requiresNew)
     * opens its own, commits it at the end and rolls it back on any exception.
     */
    public static <T> T inTransaction(DataSource dataSource, boolean readOnly, boolean requiresNew, Work<T> work) throws SQLException {
        Connection outer = CURRENT.get();
        if (outer != null && !requiresNew) {
            return work.run(outer);
        }
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            connection.setReadOnly(readOnly);
            CURRENT.set(connection);
            try {
                T result = work.run(connection);
                connection.commit();
                return result;
            } catch (Throwable t) {
                connection.rollback();
                throw t;
            } finally {
                if (outer == null) CURRENT.remove(); else CURRENT.set(outer);
                connection.setReadOnly(false);
                connection.setAutoCommit(true);
            }
        }
    }
}
