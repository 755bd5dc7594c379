// Stand-in for the ActiveObjects service: the Spring component over the host's PostgreSQL DataSource.
package com.atlassian.activeobjects.external;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import net.java.ao.DBParam;
import net.java.ao.DatabaseProvider;
import net.java.ao.EntityManager;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.springframework.stereotype.Component;

/**
 * A plain Spring component over a single DataSource, whereas the real ActiveObjects service is
 * supplied by the ActiveObjects plug-in to each plug-in that uses it.
 */
@Component
public class JdbcActiveObjects implements ActiveObjects {

    private final EntityManager manager;

    public JdbcActiveObjects(DataSource dataSource) {
        this.manager = new EntityManager(new DatabaseProvider(dataSource));
    }

    @Override
    @SafeVarargs
    public final void migrate(Class<? extends RawEntity<?>>... entities) {
        manager.migrate(entities);
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        return manager.get(type, key);
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DBParam param : params) {
            values.put(param.getField(), param.getValue());
        }
        return manager.create(type, values);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return manager.find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        return manager.find(type, query);
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return manager.find(type, Query.select().where(criteria, parameters));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return manager.count(type, Query.select());
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        return manager.count(type, query);
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        manager.delete(entities);
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return manager.deleteWithSQL(type, criteria, parameters);
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
        manager.stream(type, Query.select(), callback);
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        manager.stream(type, query, callback);
    }
}
