/*
 * Renders a JdbcQuery into SQL text as SELECT, joins, WHERE, GROUP BY, HAVING, ORDER BY and
 * LIMIT/OFFSET, each built by its own protected method. This base class is the one the factory
 * uses for PostgreSQL, and database-specific subclasses are picked for other products. Identifiers
 * are quoted through the DatabaseProvider, and the join, group and having clauses are rewritten
 * through SqlUtils with that provider's quoting callbacks. The count flag switches the select list
 * to COUNT(*), drops LIMIT/OFFSET and drops ORDER BY unless the query is grouped.
 */
package com.lantetia.apps.server.persistence.ao.db;

import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.SqlUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.Map;

import net.java.ao.DatabaseProvider;
import net.java.ao.RawEntity;
import net.java.ao.schema.TableNameConverter;

import org.apache.commons.lang3.StringUtils;

public class QueryBuilder {

	protected DatabaseProvider provider;
	protected JdbcQuery query;
	protected TableNameConverter converter;
	/**
	 * Changed through setCount by JdbcQuery.getSql before each render.
	 */
	protected boolean count;


	public QueryBuilder(DatabaseProvider provider, JdbcQuery query, TableNameConverter converter, boolean count) {
		this.provider = provider;
		this.query = query;
		this.converter = converter;
		this.count = count;
	}

	protected DatabaseProvider getProvider() {
		return provider;
	}

	/**
	 * Each part returns "" when its clause is absent, so they can be appended in a fixed order.
	 */
	public String renderQuery() {
		StringBuilder sql = new StringBuilder();
        sql.append(renderQuerySelect());
        sql.append(renderQueryJoins());
        sql.append(renderQueryWhere());
        sql.append(renderQueryGroupBy());
        sql.append(renderQueryHaving());
        // A plain count drops ORDER BY; a grouped count keeps it, so its rows come back in order.
        if (!isCount() || StringUtils.isNotBlank(query.getGroupClause())) {
            sql.append(renderQueryOrderBy());
        }
        sql.append(renderQueryLimit());
		
		return sql.toString();
	}

    protected String renderQuerySelect() {

        StringBuilder sql = new StringBuilder();
        // Only SELECT produces text; any other query type leaves this part empty.
        switch (query.getType()) {
            case SELECT:
                sql.append("SELECT ");
                if (query.isDistinct()) {
                    sql.append("DISTINCT ");
                }

                if (count) {
                    sql.append("COUNT(*)");

                    // A grouped count also selects the group columns, so each count row shows
                    // which group it belongs to.
                    String groupClause = query.getGroupClause();
                    if(StringUtils.isNotBlank(groupClause)) {
                        sql.append(", ");
                        sql.append(processGroupByClause(groupClause));
                    }
                } else {
                    sql.append(querySelectFields());
                }
                sql.append(" FROM ").append(queryTableName());
                break;
        }


        return sql.toString();
    }

    /**
     * Fields are joined with a bare comma, each passed through withAlias.
     */
    protected final String querySelectFields() {
        return Joiner.on(',').join(Iterables.transform(query.getFields(), new Function<String, String>() {
            @Override
            public String apply(final String fieldName) {
                return withAlias(fieldName);
            }
        }));
    }

    /**
     * Fields starting with count(, avg(, sum(, month(, year( or extract(, in any case, are left
     * untouched. A field without a dot gets the main table alias, or the quoted table name when
     * there are joins, or no prefix at all. A field with a dot keeps its prefix as written. The
     * rest is split on whitespace, and each token except "as" is quoted. For example, "u.name as
     * n" becomes "u." + processID("name") + " as " + processID("n").
     */
    private String withAlias(String field) {
        final StringBuilder withAlias = new StringBuilder();
        String fieldName=field;
        int dot = field.indexOf(".");
        if (!StringUtils.startsWithAny(field.toLowerCase(), new CharSequence[]{"count(", "avg(", "sum(", "month(", "year(", "extract("})) {
            if (dot == -1) {
                if (query.getAlias(query.getTableType()) != null) {
                    withAlias.append(query.getAlias(query.getTableType())).append(".");
                } else if (!query.getJoins().isEmpty()) {
                    String queryTable = query.getTable();
                    // An explicit table string on the query wins over the name converted from its
                    // entity type.
                    final String tableName = queryTable != null ? queryTable : converter.getName(query.getTableType());
                    withAlias.append(provider.processID(tableName)).append(".");
                }
            } else {
                withAlias.append(field.substring(0, dot + 1));
                fieldName=field.substring(dot + 1);
            }

            String[] fieldNameParts = fieldName.split("\\s+");
            for (int i = 0; i < fieldNameParts.length; i++) {
                String part = fieldNameParts[i];
                if(!part.equalsIgnoreCase("as"))
                    withAlias.append(provider.processID(part));
                else
                    withAlias.append(part);
                if (i < fieldNameParts.length - 1) {
                    withAlias.append(" ");
                }
            }
        } else {
            withAlias.append(field);
        }
        return withAlias.toString();
    }


	protected String renderQueryJoins() {
		Map<Class<? extends RawEntity<?>>, String> joinTypes = query.getJoinTypes();
		StringBuilder sql = new StringBuilder();
		// Join order follows the base query's join map. A join alias is preferred over a table
		// alias, and ON is added only when an on-string was given. For example: " LEFT JOIN
		// <schema table> a ON <processed clause>".
		for (Map.Entry<Class<? extends RawEntity<?>>, String> joinEntry : query.getJoins().entrySet()) {
			String type = joinTypes.get(joinEntry.getKey());
			if(type != null) sql.append(" ").append(type);
			sql.append(" JOIN ").append(provider.withSchema(converter.getName(joinEntry.getKey())));
			if (query.getJoinAlias(joinEntry.getKey()) != null) {
				sql.append(" ").append(query.getJoinAlias(joinEntry.getKey()));
			}
			else if (query.getAlias(joinEntry.getKey()) != null) {
				sql.append(" ").append(query.getAlias(joinEntry.getKey()));
			}
			if (joinEntry.getValue() != null) {
				sql.append(" ON ").append(processOnClause(joinEntry.getValue()));
			}
		}
		return sql.toString();
	}

	protected String processOnClause(String on) {
		return SqlUtils.processOnClause(on, new Function<String, String>() {
			@Override
			public String apply(String id) {
				return provider.processID(id);
			}
		});
	}

	protected String renderQueryWhere() {
		StringBuilder sql = new StringBuilder();
		String whereClause = query.getWhereClause();
		if(StringUtils.isNotBlank(whereClause)) {
			sql.append(" WHERE ");
			// The WHERE text goes to the provider as a whole rather than being rewritten through
			// SqlUtils.
			sql.append(provider.processWhereClause(whereClause));

		}
		return sql.toString();
	}

    protected String renderQueryGroupBy() {
        StringBuilder sql = new StringBuilder();
        String groupClause = query.getGroupClause();
        if (StringUtils.isNotBlank(groupClause)) {
            sql.append(" GROUP BY ");
            sql.append(processGroupByClause(groupClause));
        }
        return sql.toString();
    }

    protected String renderQueryHaving() {
        StringBuilder sql = new StringBuilder();
        String havingClause = query.getHavingClause();
        if (StringUtils.isNotBlank(havingClause)) {
            sql.append(" HAVING ");
            sql.append(processHavingClause(havingClause));
        }
        return sql.toString();
    }

    /**
     * Field names are quoted with processID and table names are mapped with processTableName.
     */
    private String processHavingClause(String having) {
        return SqlUtils.processHavingClause(having, new Function<String, String>() {
            @Override
            public String apply(String field) {
                return provider.processID(field);
            }
        }, new Function<String, String>() {
            @Override
            public String apply(String tableName) {
                return provider.processTableName(tableName);
            }
        });
    }

    protected String renderQueryOrderBy() {
		StringBuilder sql = new StringBuilder();
		String orderClause = query.getOrderClause();
		if(StringUtils.isNotBlank(orderClause)) {
			sql.append(" ORDER BY ");
			// The order clause is handed to the provider whole.
			sql.append(provider.processOrderClause(orderClause));
		}
		return sql.toString();
	}

	protected String renderQueryLimit() {
		StringBuilder sql = new StringBuilder();
		// Counts never get paging. A negative limit is left out, while a limit of 0 still renders,
		// and the offset appears only when above 0. For example, limit 10 and offset 20 give "
		// LIMIT 10 OFFSET 20".
		if (!isCount()) {
			int limit = query.getLimit();
			if (limit >= 0) {
				sql.append(" LIMIT ");
				sql.append(limit);
			}
			int offset = query.getOffset();
			if (offset > 0) {
				sql.append(" OFFSET ").append(offset);
			}
		}
		return sql.toString();
	}

	protected String processGroupByClause(String groupBy) {
		// Same two callbacks as the having clause: processID for fields, processTableName for
		// tables.
		return SqlUtils.processGroupByClause(groupBy, new Function<String, String>() {
			@Override
			public String apply(String field) {
				return provider.processID(field);
			}
		}, new Function<String, String>() {
			@Override
			public String apply(String tableName) {
				return provider.processTableName(tableName);
			}
		});
	}

	/**
	 * Final, so every subclass renders the FROM target and JdbcQuery.getQueryTableName the same
	 * way.
	 */
	public final String queryTableName() {
        String queryTable = query.getTable();
        final String tableName = queryTable != null ? queryTable : converter.getName(query.getTableType());
		StringBuilder queryTableName = new StringBuilder().append(provider.withSchema(tableName));
		if (query.getAlias(query.getTableType()) != null) {
			queryTableName.append(" ").append(query.getAlias(query.getTableType()));
		}
		return queryTableName.toString();
	}

    public boolean isCount() {
        return count;
    }

    public void setCount(boolean count) {
        this.count = count;
    }
}
