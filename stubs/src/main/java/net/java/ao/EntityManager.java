// Stand-in for ActiveObjects' EntityManager: a small ORM over JDBC that backs entity interfaces with proxies.
package net.java.ao;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import net.java.ao.schema.NameConverters;
import net.java.ao.schema.TableNameConverter;

public class EntityManager {

    private final DatabaseProvider provider;
    private final Map<Class<?>, EntityInfo> infos = new ConcurrentHashMap<>();
    private final TableNameConverter tableNameConverter = type -> info(type).table;

    public EntityManager(DatabaseProvider provider) {
        this.provider = provider;
    }

    public DatabaseProvider getProvider() {
        return provider;
    }

    public TableNameConverter getTableNameConverter() {
        return tableNameConverter;
    }

    public NameConverters getNameConverters() {
        return () -> tableNameConverter;
    }

    EntityInfo info(Class<? extends RawEntity<?>> type) {
        EntityInfo info = infos.get(type);
        if (info == null) {
            info = new EntityInfo(type);
            info.columns.keySet().forEach(provider::addColumn);
            infos.put(type, info);
        }
        return info;
    }

    /**
     * In this stub every SQLException is wrapped in an unchecked IllegalStateException, so callers
     * get no checked exception, unlike ActiveObjects, whose EntityManager methods declare throws
     * SQLException.
     */
    private <T> T sql(ThreadConnection.Work<T> work) {
        try {
            return ThreadConnection.use(provider.getDataSource(), work);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private String q(String id) {
        return provider.quote(id);
    }

    // ---------------------------------------------------------------- schema

    /** Creates the missing tables, columns and indexes of the given entities (nothing is dropped). */
    @SafeVarargs
    public final synchronized void migrate(Class<? extends RawEntity<?>>... types) {
        for (Class<? extends RawEntity<?>> type : types) {
            EntityInfo info = info(type);
            sql(c -> {
                Set<String> existing = new HashSet<>();
                try (PreparedStatement ps = c.prepareStatement(
                        "SELECT column_name FROM information_schema.columns WHERE table_schema = current_schema() AND table_name = ?")) {
                    ps.setString(1, info.table);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) existing.add(rs.getString(1));
                    }
                }
                try (Statement st = c.createStatement()) {
                    if (existing.isEmpty()) {
                        StringJoiner cols = new StringJoiner(", ");
                        info.columns.keySet().forEach(col -> cols.add(info.columnDefinition(col, this, false)));
                        st.executeUpdate("CREATE TABLE " + q(info.table) + " (" + cols + ")");
                    } else {
                        for (String col : info.columns.keySet()) {
                            if (!existing.contains(col)) {
                                st.executeUpdate("ALTER TABLE " + q(info.table) + " ADD COLUMN " + info.columnDefinition(col, this, true));
                            }
                        }
                    }
                    for (String col : info.columns.keySet()) {
                        if (info.indexed(col)) {
                            String index = "IX_" + info.table.substring(EntityInfo.TABLE_PREFIX.length()) + "_" + col;
                            if (index.length() > 63) index = index.substring(0, 54) + Integer.toHexString(index.hashCode());
                            st.executeUpdate("CREATE INDEX IF NOT EXISTS " + q(index) + " ON " + q(info.table) + " (" + q(col) + ")");
                        }
                    }
                }
                return null;
            });
        }
    }

    // ---------------------------------------------------------------- reads

    /** A proxy for the row with this key, read when first needed. */
    <T extends RawEntity<K>, K> T peer(Class<T> type, Object key, Map<String, Object> values, boolean complete) {
        EntityInfo info = info(type);
        EntityProxy handler = new EntityProxy(this, info, key, values, complete);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        if (key == null) {
            return null;
        }
        Map<String, Object> row = load(info(type), key);
        return row == null ? null : peer(type, key, row, true);
    }

    Map<String, Object> load(EntityInfo info, Object key) {
        return sql(c -> {
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + q(info.table) + " WHERE " + q(info.pkColumn) + " = ?")) {
                bind(ps, 1, key);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? row(rs) : null;
                }
            }
        });
    }

    private static Map<String, Object> row(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Object> row = new HashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            row.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
        }
        return row;
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        List<T> found = new ArrayList<>();
        stream(type, query, found::add);
        @SuppressWarnings("unchecked")
        T[] array = (T[]) Array.newInstance(type, found.size());
        return found.toArray(array);
    }

    /** Reads the rows first, then hands each to the callback (which may use the database itself). */
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        EntityInfo info = info(type);
        String qual = query.getAlias(type) != null ? query.getAlias(type) : q(info.table);
        List<String> fields = query.getFields();
        boolean all = fields.isEmpty() || fields.equals(List.of("*"));
        StringJoiner select = new StringJoiner(", ");
        if (all) {
            select.add(qual + ".*");
        } else {
            boolean hasKey = false;
            for (String f : fields) {
                String bare = f.trim();
                hasKey |= bare.equalsIgnoreCase(info.pkColumn);
                select.add(bare.contains(".") || bare.contains("(") || bare.contains(" ") ? provider.quoteColumns(bare) : qual + "." + q(bare.toUpperCase()));
            }
            if (!hasKey) select.add(qual + "." + q(info.pkColumn));
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(query.isDistinct() ? "DISTINCT " : "").append(select);
        appendFrom(sql, info, query);
        if (notBlank(query.getGroupClause())) sql.append(" GROUP BY ").append(provider.quoteColumns(query.getGroupClause()));
        if (notBlank(query.getHavingClause())) sql.append(" HAVING ").append(provider.quoteColumns(query.getHavingClause()));
        if (notBlank(query.getOrderClause())) sql.append(" ORDER BY ").append(provider.processOrderClause(query.getOrderClause()));
        if (query.getLimit() >= 0) sql.append(" LIMIT ").append(query.getLimit());
        if (query.getOffset() > 0) sql.append(" OFFSET ").append(query.getOffset());
        List<Map<String, Object>> rows = sql(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                query.setParameters(this, ps);
                List<Map<String, Object>> out = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(row(rs));
                }
                return out;
            }
        });
        for (Map<String, Object> row : rows) {
            // In this stub the callback gets ordinary proxies whose setters and save() still work,
            // unlike ActiveObjects, whose stream() hands out read-only entities.
            callback.onRowRead(peer(type, row.get(info.pkColumn), row, all));
        }
    }

    private void appendFrom(StringBuilder sql, EntityInfo info, Query query) {
        sql.append(" FROM ").append(q(info.table));
        if (query.getAlias(info.type) != null) sql.append(' ').append(query.getAlias(info.type));
        for (Map.Entry<Class<? extends RawEntity<?>>, String> join : query.getJoins().entrySet()) {
            sql.append(" JOIN ").append(q(info(join.getKey()).table));
            if (query.getAlias(join.getKey()) != null) sql.append(' ').append(query.getAlias(join.getKey()));
            if (join.getValue() != null) sql.append(" ON ").append(provider.quoteColumns(join.getValue()));
        }
        if (notBlank(query.getWhereClause())) sql.append(" WHERE ").append(provider.processWhereClause(query.getWhereClause()));
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }

    public int count(Class<? extends RawEntity<?>> type, Query query) {
        EntityInfo info = info(type);
        String qual = query.getAlias(type) != null ? query.getAlias(type) : q(info.table);
        StringBuilder sql = new StringBuilder("SELECT COUNT(").append(query.isDistinct() ? "DISTINCT " + qual + "." + q(info.pkColumn) : "*").append(')');
        appendFrom(sql, info, query);
        return sql(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                query.setParameters(this, ps);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1);
                }
            }
        });
    }

    // ---------------------------------------------------------------- writes

    /** Inserts a row with the given column values (names in any case, relations as entity or key). */
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        EntityInfo info = info(type);
        Map<String, Object> values = new LinkedHashMap<>();
        params.forEach((field, value) -> values.put(EntityInfo.snake(field), value));
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(q(info.table));
        if (values.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            StringJoiner cols = new StringJoiner(", ", " (", ")");
            StringJoiner marks = new StringJoiner(", ", " VALUES (", ")");
            values.keySet().forEach(col -> {
                cols.add(q(col));
                marks.add("?");
            });
            sql.append(cols).append(marks);
        }
        // In this stub the new key comes back through an INSERT ... RETURNING clause built here,
        // unlike ActiveObjects, which leaves key retrieval to its DatabaseProvider for each
        // database.
        sql.append(" RETURNING ").append(q(info.pkColumn));
        Object key = sql(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                int i = 1;
                for (Object value : values.values()) bind(ps, i++, value);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getObject(1);
                }
            }
        });
        return peer(type, key, new HashMap<>(), false);
    }

    /** Writes the changed columns of one entity. */
    void save(EntityInfo info, Object key, Map<String, Object> changes) {
        if (changes.isEmpty()) {
            return;
        }
        StringJoiner set = new StringJoiner(", ");
        changes.keySet().forEach(col -> set.add(q(col) + " = ?"));
        String sql = "UPDATE " + q(info.table) + " SET " + set + " WHERE " + q(info.pkColumn) + " = ?";
        sql(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                int i = 1;
                for (Object value : changes.values()) bind(ps, i++, value);
                bind(ps, i, key);
                return ps.executeUpdate();
            }
        });
    }

    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            EntityProxy handler = EntityProxy.of(entity);
            sql(c -> {
                try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + q(handler.info.table) + " WHERE " + q(handler.info.pkColumn) + " = ?")) {
                    bind(ps, 1, handler.key);
                    return ps.executeUpdate();
                }
            });
        }
    }

    public int deleteWithSQL(Class<? extends RawEntity<?>> type, String criteria, Object... params) {
        String sql = "DELETE FROM " + q(info(type).table) + (notBlank(criteria) ? " WHERE " + provider.processWhereClause(criteria) : "");
        return sql(c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) bind(ps, i + 1, params[i]);
                return ps.executeUpdate();
            }
        });
    }

    /** Binds one value: entities by key, dates as timestamps, enums by name. */
    static void bind(PreparedStatement ps, int index, Object value) throws SQLException {
        if (value instanceof RawEntity) {
            value = EntityProxy.of((RawEntity<?>) value).key;
        }
        if (value == null) {
            ps.setNull(index, java.sql.Types.NULL);
        } else if (value instanceof java.util.Date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
            ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
        } else if (value instanceof Enum) {
            ps.setString(index, ((Enum<?>) value).name());
        } else if (value instanceof Character) {
            ps.setString(index, value.toString());
        } else {
            ps.setObject(index, value);
        }
    }
}
