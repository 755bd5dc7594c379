/*
 * Changes only the base query builder's limit rendering for MySQL; every other render step is
 * inherited.
 */
package com.lantetia.apps.server.persistence.ao.db;

import com.lantetia.apps.server.persistence.ao.JdbcQuery;

import net.java.ao.DatabaseProvider;
import net.java.ao.schema.TableNameConverter;

/**
 * MySQL takes LIMIT and OFFSET, but an OFFSET needs a LIMIT before it.
 */
public class MySQLQueryBuilder extends QueryBuilder {

    /**
     * Used as the row count when no limit is set, so that the OFFSET has a LIMIT before it.
     */
    private static final String NO_LIMIT = "18446744073709551615";

    public MySQLQueryBuilder(DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) {
        super(provider, query, converter, count);
    }

    @Override
    protected String renderQueryLimit() {
        // Only an offset with no limit takes this path: limit -1 with offset 20 renders " LIMIT "
        // + NO_LIMIT + " OFFSET 20". Count queries and every other combination use the base
        // rendering.
        if (!isCount() && query.getLimit() < 0 && query.getOffset() > 0) {
            return " LIMIT " + NO_LIMIT + " OFFSET " + query.getOffset();
        }
        return super.renderQueryLimit();
    }
}
