/*
 * Replaces the base limit rendering with Oracle's row-limiting clause; count queries get no paging
 * clause at all.
 */
package com.lantetia.apps.server.persistence.ao.db;

import com.lantetia.apps.server.persistence.ao.JdbcQuery;

import net.java.ao.DatabaseProvider;
import net.java.ao.schema.TableNameConverter;

/**
 * Oracle (12c and later) pages with OFFSET … ROWS FETCH NEXT … ROWS ONLY.
 */
public class OracleQueryBuilder extends QueryBuilder {

    public OracleQueryBuilder(DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) {
        super(provider, query, converter, count);
    }

    @Override
    protected String renderQueryLimit() {
        StringBuilder sql = new StringBuilder();
        if (!isCount()) {
            int limit = query.getLimit();
            int offset = query.getOffset();
            // A negative limit means no limit. The OFFSET part is written whenever there is a
            // limit or a positive offset, and a negative offset is clamped to 0. Example: limit 10
            // with offset -1 gives " OFFSET 0 ROWS FETCH NEXT 10 ROWS ONLY".
            if (offset > 0 || limit >= 0) {
                sql.append(" OFFSET ").append(Math.max(offset, 0)).append(" ROWS");
            }
            // Offset 5 with no limit gives " OFFSET 5 ROWS" alone, which skips five rows and
            // returns the rest.
            if (limit >= 0) {
                sql.append(" FETCH NEXT ").append(limit).append(" ROWS ONLY");
            }
        }
        return sql.toString();
    }
}
