/*
 * Keeps watch subscriptions as rows of entity id, type and user id. startWatching inserts a row
 * and stamps audit fields from the current authentication context. stopWatching removes one row
 * matching all three columns, and the two finders return every match converted through
 * WatcherConverter with the caller's config. Each WHERE clause is built from uppercase column
 * names with ? placeholders bound in the same order.
 */
package com.lantetia.apps.server.persistence.dao.watcher;

import com.lantetia.apps.converter.config.WatcherConverterConfig;
import com.lantetia.apps.persistence.dao.watcher.WatcherDao;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.server.converter.WatcherConverter;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.watcher.WatcherEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.watcher.WatcherVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class WatcherDaoImpl implements WatcherDao<Watcher> {
    private Logger logger = LoggerFactory.getLogger(WatcherDaoImpl.class);

    private final ActiveObjects ao;
    private final AuthenticationContext authContext;

    @Inject
    public WatcherDaoImpl(@ComponentImport final ActiveObjects ao, AuthenticationContext authenticationContext) {
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
    }

    @Override
    public Watcher startWatching(Long companyId, WatcherVo watcher, WatcherConverterConfig watcherConverterConfig) {
        WatcherEntity entity = ao.create(WatcherEntity.class,
                new DBParam[] { new DBParam("entity_id".toUpperCase(), watcher.getEntityId()),
                        new DBParam("type".toUpperCase(), watcher.getType().intValue()),
                        new DBParam("user_id".toUpperCase(), watcher.getUser().getId()) });
        // Audit info is applied to the new entity before conversion, so the returned watcher is
        // built from the entity after it is set.
        AOUtils.setAuditInfoOnCreate(entity, authContext);
        return WatcherConverter.toWatcherImpl(entity, watcherConverterConfig);
    }

    @Override
    public void stopWatching(Long companyId, WatcherVo watcher) {

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("entity_id".toUpperCase())
                .append(" = ?")
                .append(" AND ")
                .append("type".toUpperCase())
                .append(" = ?")
                .append(" AND ")
                .append("user_id".toUpperCase())
                .append(" = ?");

        // The Query has no from clause; ao.find takes the table from WatcherEntity.class, and
        // parameters bind as entity id, type, then user id.
        WatcherEntity[] entity = ao.find(WatcherEntity.class,
                Query.select()
                        .where(whereClause.toString(),
                                watcher.getEntityId(),
                                watcher.getType(),
                                watcher.getUser().getId()));

        // Only the first matching row is deleted; if the same entity, type and user were stored
        // more than once, the other rows remain.
        if (entity.length > 0) {
            ao.delete(entity[0]);
        }
    }

    @Override
    public List<Watcher> findByEntityIdAndType(Long companyId, Long entityId, Integer type,
            WatcherConverterConfig watcherConverterConfig) {
        StringBuilder whereClause = new StringBuilder();

        whereClause.append("entity_id".toUpperCase())
                .append(" = ?")
                .append(" AND ")
                .append("type".toUpperCase())
                .append(" = ?");

        // Matches every user watching this entity and type, and all of them are converted and
        // returned.
        WatcherEntity[] entity = ao.find(WatcherEntity.class, Query.select().where(whereClause.toString(), entityId, type));
        return WatcherConverter.toWatcherImplCollection(entity, watcherConverterConfig);
    }

    @Override
    public List<Watcher> findWatcher(Long companyId, Long entityId, Integer type, Long userId,
            WatcherConverterConfig watcherConverterConfig) {

        StringBuilder whereClause = new StringBuilder();
        whereClause.append("entity_id".toUpperCase())
                .append(" = ? AND ")
                .append("type".toUpperCase())
                .append(" = ? AND ")
                .append("user_id".toUpperCase())
                .append(" = ?");

        // Uses the same three-column filter as stopWatching but returns every match, so callers
        // can test whether a user watches an entity by checking for an empty result.
        WatcherEntity[] entity = ao.find(WatcherEntity.class, Query.select()
                .where(whereClause.toString(), entityId, type, userId));

        return WatcherConverter.toWatcherImplCollection(entity, watcherConverterConfig);
    }
}
