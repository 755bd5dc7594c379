// Stand-in for ActiveObjects' Query: the parts of a SELECT (fields, joins, aliases, where with parameters, order, limit...).
package net.java.ao;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query implements Serializable {

    public enum QueryType {
        SELECT
    }

    private final QueryType type;
    private final String fields;
    private boolean distinct;
    private Class<? extends RawEntity<?>> tableType;
    private String table;
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private String orderClause;
    private String groupClause;
    private String havingClause;
    private int limit = -1;
    private int offset = -1;
    private final Map<Class<? extends RawEntity<?>>, String> joins = new LinkedHashMap<>();
    private final Map<Class<? extends RawEntity<?>>, String> aliases = new HashMap<>();

    public Query(QueryType type, String fields) {
        this.type = type;
        this.fields = fields;
    }

    public static Query select() {
        return select("*");
    }

    public static Query select(String fields) {
        return new Query(QueryType.SELECT, fields);
    }

    public Query distinct() {
        distinct = true;
        return this;
    }

    public Query from(Class<? extends RawEntity<?>> tableType) {
        this.tableType = tableType;
        this.table = null;
        return this;
    }

    public Query from(String table) {
        this.table = table;
        return this;
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params == null ? new Object[0] : params;
        return this;
    }

    public Query order(String clause) {
        this.orderClause = clause;
        return this;
    }

    public Query group(String clause) {
        this.groupClause = clause;
        return this;
    }

    public Query having(String clause) {
        this.havingClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public Query join(Class<? extends RawEntity<?>> join, String on) {
        joins.put(join, on);
        return this;
    }

    public Query alias(Class<? extends RawEntity<?>> table, String alias) {
        aliases.put(table, alias);
        return this;
    }

    /** Names a joined table; here the same as alias(). */
    public Query joinAlias(Class<? extends RawEntity<?>> table, String alias) {
        return alias(table, alias);
    }

    public String getAlias(Class<? extends RawEntity<?>> table) {
        return aliases.get(table);
    }

    public QueryType getType() {
        return type;
    }

    public boolean isDistinct() {
        return distinct;
    }

    /** The selected fields, split at the commas outside parentheses. */
    public List<String> getFields() {
        List<String> out = new ArrayList<>();
        if (fields == null || fields.isBlank()) {
            return out;
        }
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : fields.toCharArray()) {
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == ',' && depth == 0) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (!cur.toString().isBlank()) out.add(cur.toString().trim());
        return out;
    }

    public Class<? extends RawEntity<?>> getTableType() {
        return tableType;
    }

    public String getTable() {
        return table;
    }

    public Map<Class<? extends RawEntity<?>>, String> getJoins() {
        return Collections.unmodifiableMap(joins);
    }

    public String getWhereClause() {
        return whereClause;
    }

    public String getOrderClause() {
        return orderClause;
    }

    public String getGroupClause() {
        return groupClause;
    }

    public String getHavingClause() {
        return havingClause;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** Binds the where parameters from index 1 on. */
    public void setParameters(EntityManager manager, PreparedStatement stmt) throws SQLException {
        for (int i = 0; i < whereParams.length; i++) {
            EntityManager.bind(stmt, i + 1, whereParams[i]);
        }
    }
}
