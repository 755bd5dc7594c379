/*
 * Adapts the base builder to SQL Server paging by overriding two render steps. The ORDER BY gets a
 * placeholder when paging needs one, and the limit is rendered as OFFSET/FETCH. Both overrides
 * test the same paging condition, so a paged query always carries an ORDER BY.
 */
package com.lantetia.apps.server.persistence.ao.db;

import com.lantetia.apps.server.persistence.ao.JdbcQuery;

import net.java.ao.DatabaseProvider;
import net.java.ao.schema.TableNameConverter;

/**
 * SQL Server pages with OFFSET … ROWS FETCH NEXT … ROWS ONLY, which needs an ORDER BY.
 */
public class SQLServerQueryBuilder extends QueryBuilder {

    public SQLServerQueryBuilder(DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) {
        super(provider, query, converter, count);
    }

    @Override
    protected String renderQueryOrderBy() {
        String orderBy = super.renderQueryOrderBy();
        // Applies only when no ordering was given and the query pages. ORDER BY (SELECT NULL)
        // meets the syntax without imposing any order, so rows are not guaranteed to keep their
        // positions across pages.
        if (orderBy.isEmpty() && !isCount() && (query.getLimit() >= 0 || query.getOffset() > 0)) {
            return " ORDER BY (SELECT NULL)";
        }
        return orderBy;
    }

    @Override
    protected String renderQueryLimit() {
        StringBuilder sql = new StringBuilder();
        if (!isCount()) {
            int limit = query.getLimit();
            int offset = query.getOffset();
            // Example: limit 20 with offset 40 gives " OFFSET 40 ROWS FETCH NEXT 20 ROWS ONLY".
            // Limit -1 with offset 0 gives an empty string, the same case in which no placeholder
            // ORDER BY is added.
            if (offset > 0 || limit >= 0) {
                sql.append(" OFFSET ").append(Math.max(offset, 0)).append(" ROWS");
            }
            if (limit >= 0) {
                sql.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
            }
        }
        return sql.toString();
    }
}
