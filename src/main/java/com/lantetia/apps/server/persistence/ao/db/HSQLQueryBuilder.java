package com.lantetia.apps.server.persistence.ao.db;

import com.lantetia.apps.server.persistence.ao.JdbcQuery;

import net.java.ao.DatabaseProvider;
import net.java.ao.schema.TableNameConverter;

/**
 * HSQLDB takes LIMIT and OFFSET as PostgreSQL does, so the base rendering applies unchanged.
 */
public class HSQLQueryBuilder extends QueryBuilder {

    /**
     * The query and count flag are passed through unchanged. No clause rendering is overridden.
     */
    public HSQLQueryBuilder(DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) {
        super(provider, query, converter, count);
    }
}
