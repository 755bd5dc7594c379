/*
 * Picks the QueryBuilder subclass for a JDBC connection from its lower-cased database product
 * name. postgresql, mysql, h2 and oracle must match exactly, while names that start with hsql or
 * microsoft match by prefix, such as "HSQL Database Engine" or "Microsoft SQL Server". PostgreSQL
 * gets the base QueryBuilder, and any other name throws a RuntimeException that quotes the name.
 */
package com.lantetia.apps.server.persistence.ao.db;

import com.lantetia.apps.server.persistence.ao.JdbcQuery;

import java.sql.Connection;
import java.sql.SQLException;

import net.java.ao.DatabaseProvider;
import net.java.ao.schema.TableNameConverter;

public class QueryBuilderFactory {

    public static QueryBuilder getQueryBuilder(Connection con, DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) throws SQLException {
        // Needs a live connection, since the product name is read from its metadata; a
        // SQLException from that call propagates.
        String databaseProductName = con.getMetaData().getDatabaseProductName().toLowerCase();
        if (databaseProductName.equalsIgnoreCase("postgresql")) {
            return new QueryBuilder(provider, query, converter, count);
        } else if (databaseProductName.equalsIgnoreCase("mysql")) {
            return new MySQLQueryBuilder(provider, query, converter, count);
        } else if (databaseProductName.equalsIgnoreCase("h2")) {
            return new H2QueryBuilder(provider, query, converter, count);
        } else if (databaseProductName.startsWith("hsql")) {
            return new HSQLQueryBuilder(provider, query, converter, count);
        } else if (databaseProductName.equalsIgnoreCase("oracle")) {
            return new OracleQueryBuilder(provider, query, converter, count);
        } else if (databaseProductName.startsWith("microsoft") ) {
            return new SQLServerQueryBuilder(provider, query, converter, count);
        } else
            throw new RuntimeException("Unable to map the DB connection's driver product name '" + databaseProductName + "' to a UpRaise query builder class");
    }
}
