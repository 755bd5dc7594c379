/*
 * An Active Objects SELECT query that can be rendered to raw SQL for plain JDBC use. On top of the
 * base Query it records per-join types (LEFT, INNER), keeps its own copy of table aliases and
 * holds separate join-only aliases. The constructor picks a database-specific QueryBuilder from
 * the connection's product name and passes itself in. getSql then sets the FROM type and count
 * mode and asks that builder to render. The builder reads joins, aliases and clauses back from
 * this object, so all setup calls must come before getSql.
 */
package com.lantetia.apps.server.persistence.ao;

import com.lantetia.apps.server.persistence.ao.db.QueryBuilder;
import com.lantetia.apps.server.persistence.ao.db.QueryBuilderFactory;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.TableNameConverter;

public class JdbcQuery extends Query {

	// ******************************************************************************************************************
	// * STATIC FIELDS
	// ******************************************************************************************************************
	public static final String LEFT_JOIN = "LEFT";
	public static final String INNER_JOIN = "INNER";
	private static final long serialVersionUID = 6728992545537540320L;


	// ******************************************************************************************************************
	// * FIELDS
	// ******************************************************************************************************************
	private Map<Class<? extends RawEntity<?>>, String> joinTypes;
	private QueryBuilder builder;
	private DatabaseProvider provider;
	private EntityManager entityManager;
	/**
	 * Filled alongside super.alias and read only by getAllAliasValues; the builder reads aliases
	 * through the base query.
	 */
	private Map<Class<? extends RawEntity<?>>, String> aliases = new HashMap<Class<? extends RawEntity<?>>, String>();
	/**
	 * Not passed to the base query; when rendering joins, the builder prefers these over the table
	 * alias.
	 */
	private Map<Class<? extends RawEntity<?>>, String> joinAliases = new HashMap<Class<? extends RawEntity<?>>, String>();


	public JdbcQuery(Connection con, ActiveObjects ao, String fields, boolean count) throws SQLException {
		super(QueryType.SELECT, fields);
		this.joinTypes = new HashMap<Class<? extends RawEntity<?>>, String>();

		// DaoHelper.getEntityManager must return non-null here, since the converter and provider
		// are read from it straight away.
		this.entityManager = DaoHelper.getEntityManager(ao);
		TableNameConverter converter = entityManager.getTableNameConverter();
		this.provider = entityManager.getProvider();
		this.builder = QueryBuilderFactory.getQueryBuilder(con, provider, this, converter, count);
	}

	/**
	 * A null type adds no entry, and it also leaves any type stored by an earlier call for the
	 * same class in place.
	 */
	public Query join(Class<? extends RawEntity<?>> join, String on, String type) {
		super.join(join, on);
		if (type != null)
			joinTypes.put(join, type);
		return this;
	}

	@Override
	public Query alias(Class<? extends RawEntity<?>> table, String alias) {
		super.alias(table, alias);
		aliases.put(table, alias);
		return this;
	}

	public Query joinAlias(Class<? extends RawEntity<?>> table, String alias) {
		joinAliases.put(table, alias);
		return this;
	}

	public String getJoinAlias(Class<? extends RawEntity<?>> table) {
		return joinAliases.get(table);
	}

	/**
	 * Table aliases come first, then join aliases; duplicates are kept and the order inside each
	 * group follows the HashMap.
	 */
	public Collection<String> getAllAliasValues() {
		Collection<String> values = new ArrayList<String>();
		if (!aliases.isEmpty())
			values.addAll(aliases.values());
		if (!joinAliases.isEmpty())
			values.addAll(joinAliases.values());

		return values;
	}

	public <T extends RawEntity<K>, K> String getSql(Class<T> type) throws SQLException {
		return this.getSql(type, false);
	}

	/**
	 * The count flag is stored on the shared builder and stays set for later renders; the
	 * one-argument overload resets it to false.
	 */
	public <T extends RawEntity<K>, K> String getSql(Class<T> type, boolean count) throws SQLException {
		from(type);
		builder.setCount(count);
		return builder.renderQuery();
	}

	public Map<Class<? extends RawEntity<?>>, String> getJoinTypes() {
		return joinTypes;
	}

	public void setQueryStatementProperties(Statement stmt) throws SQLException {
		provider.setQueryStatementProperties(stmt, this);
	}

	public void setQueryResultSetProperties(ResultSet res) throws SQLException {
		provider.setQueryResultSetProperties(res, this);
	}

	public String processId(String id) {
		return provider.processID(id);
	}

    public void setParameters(PreparedStatement stmt) throws SQLException {
        // Binds the query's parameters through the same EntityManager that was used to build it.
        this.setParameters(this.entityManager, stmt);
    }

    public String getQueryTableName() {
	    // Also carries the table alias, for example a schema-qualified name followed by " a".
	    return this.builder.queryTableName();
    }
}
