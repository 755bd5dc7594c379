package com.lantetia.apps.backup.jdbc;

import com.lantetia.apps.backup.ConnectionProvider;
import com.lantetia.apps.backup.ImportExportException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Runs JDBC work on a connection and quotes names for it. SQL failures come out as
 * {@link ImportExportException}.
 */
public final class JdbcUtils {

    private JdbcUtils() {
    }

    @FunctionalInterface
    public interface JdbcCallable<T> {
        T call(Connection connection) throws SQLException;
    }

    /**
     * Quotes name (a table or column of table) with the database's identifier quote.
     */
    public static String quote(String table, Connection connection, String name) {
        try {
            String quote = connection.getMetaData().getIdentifierQuoteString();
            // A blank quote string means the database does not support quoting, so names pass
            // through unchanged. A name that already starts with the quote is taken as quoted and
            // is not wrapped again.
            if (quote == null || quote.isBlank() || name.startsWith(quote)) {
                return name;
            }
            // Embedded quotes are doubled, e.g. with quote " the name a"b becomes "a""b".
            return quote + name.replace(quote, quote + quote) + quote;
        } catch (SQLException e) {
            throw new ImportExportException("Failed to quote " + name + " of table " + table, e);
        }
    }

    /**
     * Runs the callable on a new connection and closes it afterwards.
     */
    public static <T> T withConnection(ConnectionProvider provider, JdbcCallable<T> callable) {
        try (Connection connection = provider.getConnection()) {
            return callable.call(connection);
        } catch (SQLException e) {
            throw new ImportExportException("Database access failed", e);
        }
    }

    /**
     * Runs the callable on a connection that the caller keeps open.
     */
    public static <T> T withConnectionNoClose(ConnectionProvider provider, JdbcCallable<T> callable) {
        try {
            // The connection is not closed here; whoever obtained it owns it from now on.
            return callable.call(provider.getConnection());
        } catch (SQLException e) {
            throw new ImportExportException("Database access failed", e);
        }
    }

    /**
     * Runs the callable in one transaction: committed when it returns, rolled back when it throws.
     */
    public static <T> T withNoAutoCommit(Connection connection, JdbcCallable<T> callable) {
        try {
            // The previous mode is saved so that the finally block can restore it for the next
            // user of the connection.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                T result = callable.call(connection);
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                // If the rollback itself throws, that exception replaces the original one.
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            throw new ImportExportException("Database transaction failed", e);
        }
    }
}
